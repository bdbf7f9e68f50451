// Replacement for the maker's RCI plug-in class, which cannot be had: a named RCI group of commands.
package com.pelviza.workbench.rci.groups;

import java.util.Collection;
import java.util.LinkedHashMap;

public abstract class AbstractRCICommandGroup {

	private final String name;
	private final LinkedHashMap<String, RCICommand> commands = new LinkedHashMap<String, RCICommand>();

	protected AbstractRCICommandGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public RCICommand getCommand(String name) {
		return commands.get(name);
	}

	public Collection<RCICommand> getCommands() {
		return commands.values();
	}

	public RCICommand newCommand(String name) {
		return new RCICommand(name, null);
	}

	public void addCommand(RCICommand command) {
		commands.put(command.getName(), command);
	}
}
