// Replacement for the maker's RCI plug-in class, which cannot be had: a file in a device's file system.
package com.pelviza.workbench.rci.model;

public class RemoteFile {

	private final String name;
	private final String location;
	private final int size;
	private RemoteFolder parent;

	public RemoteFile(String name, String location, int size) {
		this.name = name;
		this.location = location;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public int getSize() {
		return size;
	}

	public void setParent(RemoteFolder parent) {
		this.parent = parent;
	}

	/** Returns the file's path: its location and its name. */
	public String getCompletePath() {
		return (location.endsWith("/") ? location : location + "/") + name;
	}
}
