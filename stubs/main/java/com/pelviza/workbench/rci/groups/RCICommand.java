// Replacement for the maker's RCI plug-in type, which cannot be had: one named setting or state value.
package com.pelviza.workbench.rci.groups;

public class RCICommand {

	private final String name;
	private String value;

	public RCICommand(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
