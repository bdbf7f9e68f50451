// Replacement for the maker's RCI plug-in class, which cannot be had: the "mgmtglobal" group.
package com.pelviza.workbench.rci.groups;

public class ManagementGlobalSettingGroup extends AbstractRCICommandGroup {

	public ManagementGlobalSettingGroup() {
		super("mgmtglobal");
	}
}
