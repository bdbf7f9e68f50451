// Replacement for the maker's RCI plug-in class, which cannot be had: the "system" group.
package com.pelviza.workbench.rci.groups;

public class SystemSettingGroup extends AbstractRCICommandGroup {

	public SystemSettingGroup() {
		super("system");
	}
}
