package com.pelviza.device.core.model;

import com.pelviza.device.core.DeviceException;
import com.pelviza.workbench.rci.model.AbstractRCISCIHandler;

public abstract class EthernetDevice extends DigiDevice implements IDevice {

	/**
	 * Standard Telnet port.
	 */
	public static final int DEFAULT_TELNET_PORT = 23;

	/**
	 * Standard SSH port, which SCP runs over.
	 */
	public static final int DEFAULT_SCP_PORT = 22;

	public static final int DEFAULT_TCP_TIMEOUT = 5;

	public static final int DEFAULT_SCP_TIMEOUT = 5;

	public static final int DEFAULT_REBOOT_TIMEOUT = 60;

	/**
	 * Indexed by the low four bits of the type, matching IDevice subtypes 1 to 5.
	 */
	public static final String[] TYPE_NAMES = {"", "RCI", "ADDP", "SCI", "TRANSPORT", "LINUX_GATEWAY"};
	
	/**
	 * Has no entry for index 5, so a LINUX_GATEWAY device gets a null URL from getImageURL.
	 */
	public static final String[] TYPE_IMAGE_KEYS = 
		{null, "IMG_OBJ_DIGI_DEVICE" ,
			 "IMG_OBJ_DIGI_DEVICE" ,
			 "IMG_OBJ_IDIGI_DEVICE" ,
			 "IMG_OBJ_DIGI_DEVICE" };
	
	protected AbstractRCISCIHandler handler = null;

	protected EthernetDevice() {
	}
	
	public String[] getTypeNames(){
		return TYPE_NAMES;
	}

	public String[] getImageKeys() {
		return TYPE_IMAGE_KEYS;
	}
	
	protected abstract AbstractRCISCIHandler getHandler();

	/**
	 * Sets the given script, with its arguments, as the command of the first
	 * auto start line of the device and optionally reboots the device.
	 *
	 * @param scriptPath The path of the script to be executed
	 * @param args The arguments to be passed to the script.
	 * @param auto If {@code true} the device is rebooted after setting the script, 
	 *     if {@code false} it is not.
	 * @param timeout The timeout in seconds for each operation.
	 * 
	 * @return {@code true} if the script is successfully set (and the device rebooted 
	 *     when requested), {@code false} otherwise.
	 * 
	 * @see EthernetDevice#isPythonAutostartEnabled(int, int)
	 * @see EthernetDevice#enableAutostartPythonScript(int, boolean, int)
	 * @see EthernetDevice#getPythonAutostartCommand(int, int)
	 * @see EthernetDevice#setAutoStartScript(int, boolean, String, String, int)
	 */
	@Override
	public boolean executePythonScript(String scriptPath, String[] args, boolean auto, int timeout) throws DeviceException {
		String command = scriptPath;
		// Arguments are joined with single spaces. For example, "a.py" with {"1", "x"} gives "a.py
		// 1 x".
		for (int i = 0; i < args.length; i++) {
			command += " " + args[i];
		}
		// Always writes auto start line 0, enabled, with monitor "none".
		boolean success = setAutoStartScript(0, true, command, "none", timeout);
		if (success) {
			// Reboots only after a successful write, and the reboot result becomes the return
			// value.
			if (auto)
				success = reboot(timeout);
		}
		return success;
	}
}
