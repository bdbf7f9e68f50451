// Replacement for the maker's RCI plug-in class, which cannot be had: makes the group class for a group name.
package com.pelviza.workbench.rci.model;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.groups.BootSettingsGroup;
import com.pelviza.workbench.rci.groups.DeviceInformationGroup;
import com.pelviza.workbench.rci.groups.ManagementGlobalSettingGroup;
import com.pelviza.workbench.rci.groups.SystemSettingGroup;

public class RCIModels {

	public static AbstractRCICommandGroup cloneGroup(String groupName) {
		switch (groupName) {
			case "boot": return new BootSettingsGroup();
			case "device_info": return new DeviceInformationGroup();
			case "mgmtglobal": return new ManagementGlobalSettingGroup();
			case "system": return new SystemSettingGroup();
			default: return new AbstractRCICommandGroup(groupName) {};
		}
	}
}
