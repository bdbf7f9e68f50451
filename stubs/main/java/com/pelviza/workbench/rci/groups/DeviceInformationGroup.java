// Replacement for the maker's RCI plug-in class, which cannot be had: the "device_info" group.
package com.pelviza.workbench.rci.groups;

public class DeviceInformationGroup extends AbstractRCICommandGroup {

	public DeviceInformationGroup() {
		super("device_info");
	}
}
