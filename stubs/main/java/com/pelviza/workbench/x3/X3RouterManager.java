// Replacement for the maker's workbench class, which cannot be had: the shared X3 router of each port.
package com.pelviza.workbench.x3;

import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.workbench.x3.core.X3DataRouter;

import java.util.HashMap;

public class X3RouterManager {

	private final HashMap<String, X3DataRouter> routers = new HashMap<String, X3DataRouter>();

	/** Returns the router of the port when it runs with these settings (null: any), or null. */
	public synchronized X3DataRouter getX3Router(String portName, SerialConnectionParams params) {
		X3DataRouter router = routers.get(portName);
		return router != null && (params == null || router.getConfiguration().equals(params.toString())) ? router : null;
	}

	/** Makes the router the shared one of its port (the one that has it open). */
	public synchronized void register(String portName, X3DataRouter router) {
		routers.put(portName, router);
	}
}
