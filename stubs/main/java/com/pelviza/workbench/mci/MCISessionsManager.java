// Replacement for the maker's workbench class, which cannot be had: the MCI sessions of the ports
// and the processes that hold each.
package com.pelviza.workbench.mci;

import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.mci.core.MCISession;

import java.util.HashMap;
import java.util.HashSet;

public class MCISessionsManager {

	private final HashMap<String, MCISession> sessions = new HashMap<String, MCISession>();
	private final HashMap<MCISession, HashSet<String>> processes = new HashMap<MCISession, HashSet<String>>();

	/** Returns the session of the port, made anew when the settings changed (null: any settings, USB default for a new one). */
	public synchronized MCISession getMCISession(String portName, int remotePort, SerialConnectionParams params) {
		MCISession session = sessions.get(portName);
		if (params == null && session != null)
			return session;
		if (params == null)
			params = COMPortUtils.USB_SERIAL_PARAMS;
		if (session == null || !session.getSerialConfiguration().equals(params.toString())) {
			session = new MCISession(portName, remotePort, params.baudrate, params.dataBits, params.stopBits, params.parity);
			sessions.put(portName, session);
		}
		return session;
	}

	public synchronized boolean hasActiveProcess(MCISession session) {
		return session != null && processes.containsKey(session) && !processes.get(session).isEmpty();
	}

	public synchronized boolean hasProcess(MCISession session, String processKey) {
		return session != null && processes.containsKey(session) && processes.get(session).contains(processKey);
	}

	public synchronized void addProcessToSession(MCISession session, String processKey) {
		if (session != null)
			processes.computeIfAbsent(session, s -> new HashSet<String>()).add(processKey);
	}

	public synchronized void removeProcessFromSession(MCISession session, String processKey) {
		if (session != null && processes.containsKey(session))
			processes.get(session).remove(processKey);
	}
}
