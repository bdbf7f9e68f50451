// Replacement for the maker's RCI plug-in class, which cannot be had: one node of an XBee network.
package com.pelviza.workbench.rci.model;

import java.util.Map;

public class MeshElement {

	private final Map<String, String> values;

	public MeshElement(Map<String, String> values) {
		this.values = values;
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
