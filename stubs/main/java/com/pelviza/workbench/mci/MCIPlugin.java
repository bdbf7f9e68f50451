// Replacement for the maker's MCI plug-in, which cannot be had: a plain static singleton holding
// the sessions and devices managers.
package com.pelviza.workbench.mci;

import com.pelviza.workbench.mci.core.MCIDevice;

public class MCIPlugin {

	private static final MCIDevicesManager devicesManager = new MCIDevicesManager();
	private static final MCISessionsManager sessionsManager = new MCISessionsManager();

	public static MCIDevicesManager getMCIDevicesManager() {
		return devicesManager;
	}

	public static MCISessionsManager getMCISessionsManager() {
		return sessionsManager;
	}

	/** Returns the device on the port's session (a new one has the USB default settings). */
	public static MCIDevice getMCIDevice(String comPort, int remotePort) {
		return devicesManager.getMCIDevice(sessionsManager.getMCISession(comPort, remotePort, null));
	}

	public static void addProcessToMCIDevice(MCIDevice device, String processName) {
		sessionsManager.addProcessToSession(device.getMCISession(), processName);
	}

	public static void removeProcessFromMCIDevice(MCIDevice device, String processName) {
		sessionsManager.removeProcessFromSession(device.getMCISession(), processName);
	}

	public static boolean hasMCIDeviceAnyProcess(MCIDevice device) {
		return sessionsManager.hasActiveProcess(device.getMCISession());
	}
}
