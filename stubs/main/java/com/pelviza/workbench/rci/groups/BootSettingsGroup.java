// Replacement for the maker's RCI plug-in class, which cannot be had: the "boot" group.
package com.pelviza.workbench.rci.groups;

public class BootSettingsGroup extends AbstractRCICommandGroup {

	public BootSettingsGroup() {
		super("boot");
	}
}
