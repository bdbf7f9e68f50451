// Replacement for the maker's RCI plug-in class, which cannot be had: a folder in a device's file system.
package com.pelviza.workbench.rci.model;

import java.util.ArrayList;

public class RemoteFolder {

	private final String name;
	private final String location;
	private RemoteFolder parent;
	private ArrayList<Object> children = new ArrayList<Object>();

	public RemoteFolder(String name, String location) {
		this.name = name;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	/** Returns the path of the folder that holds this one. */
	public String getLocation() {
		return location;
	}

	public void setParent(RemoteFolder parent) {
		this.parent = parent;
	}

	public void setChildren(ArrayList<Object> children) {
		this.children = children;
	}

	public ArrayList<Object> getChildren() {
		return children;
	}
}
