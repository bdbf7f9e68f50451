// Replacement for the maker's RCI plug-in class, which cannot be had: one device of a Dia channel dump and its channels.
package com.pelviza.workbench.rci.model;

import java.util.Map;

public class DiaDevice {

	private final String name;
	private final Map<String, String> channels;

	public DiaDevice(String name, Map<String, String> channels) {
		this.name = name;
		this.channels = channels;
	}

	@Override
	public String toString() {
		return name + channels;
	}
}
