// Replacement for the maker's RCI plug-in class, which cannot be had: a query_state request body.
package com.pelviza.workbench.rci.requests;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.groups.RCICommand;

import java.util.ArrayList;

public class RequestQueryState {

	private final ArrayList<AbstractRCICommandGroup> groups = new ArrayList<AbstractRCICommandGroup>();

	public void addGroup(AbstractRCICommandGroup group) {
		groups.add(group);
	}

	/**
	 * Returns the query_state element asking for the added groups (and their commands).
	 * 
	 * @param deviceSubtype The device subtype; every subtype takes the same request.
	 */
	public String generateRequest(int deviceSubtype) {
		StringBuilder sb = new StringBuilder("<query_state>");
		for (AbstractRCICommandGroup group : groups) {
			sb.append("<").append(group.getName()).append(">");
			for (RCICommand command : group.getCommands())
				sb.append("<").append(command.getName()).append("/>");
			sb.append("</").append(group.getName()).append(">");
		}
		return sb.append("</query_state>").toString();
	}
}
