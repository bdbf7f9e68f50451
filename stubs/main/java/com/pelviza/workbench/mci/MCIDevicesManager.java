// Replacement for the maker's workbench class, which cannot be had: one MCI device per session.
package com.pelviza.workbench.mci;

import com.pelviza.workbench.mci.core.MCIDevice;
import com.pelviza.workbench.mci.core.MCISession;

import java.util.HashMap;

public class MCIDevicesManager {

	private final HashMap<MCISession, MCIDevice> devices = new HashMap<MCISession, MCIDevice>();

	public synchronized MCIDevice getMCIDevice(MCISession session) {
		if (session == null)
			return null;
		return devices.computeIfAbsent(session, MCIDevice::new);
	}
}
