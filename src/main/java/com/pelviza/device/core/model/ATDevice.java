/*
 * Represents a device reached through a serial COM port, and hands nearly every IDevice operation
 * to an X3DataRouter taken from the ATPort that CWCPortManager keeps for that port name. Each
 * router-backed call first runs getDataRouter. If no ATPort is found, it removes the port
 * registered under the COM name and looks once more, so a stale entry can be rebuilt on the next
 * request. The router reports failure as a null or false result and keeps the reason in
 * getErrorMessage, which is wrapped into a DeviceException through buildErrorMessage. The three
 * folder operations answer false without contacting the device.
 */
package com.pelviza.device.core.model;

import com.pelviza.device.core.CWCFinder;
import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.model.ports.ATPort;
import com.pelviza.device.core.model.ports.CWCPortManager;
import com.pelviza.device.core.model.ports.ICWCPort;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.MeshElement;
import com.pelviza.workbench.x3.core.X3DataRouter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;

/**
 * Fields such as comPort, password, type and the cached deviceType come from the superclass chain
 * and are read and written here directly.
 */
public class ATDevice extends CWCDevice implements IDevice {

	public ATDevice(String comPort, String password) {
		super(comPort, password);
		// The type is set after super(...) so that it overrides whatever the superclass
		// constructor stored; each of the four constructors ends this way.
		type = AT_DEVICE_TYPE;
	}
	
	public ATDevice(String comPort, String connectionSettingsID, String password) {
		super(comPort, connectionSettingsID, password);
		type = AT_DEVICE_TYPE;
	}
	
	public ATDevice(ATPort atPort, String connectionSettingsID) {
		super(atPort, connectionSettingsID);
		type = AT_DEVICE_TYPE;
	}
	
	public ATDevice(ATPort atPort, String connectionSettingsID, String password) {
		super(atPort, connectionSettingsID, password);
		type = AT_DEVICE_TYPE;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.CWCDevice#getCWCPort(java.lang.String)
	 */
	@Override
	public ICWCPort getCWCPort(String comPort) {
		// Looks up the port by the name given, not this device's comPort, and can return null when
		// CWCPortManager has no ATPort for it.
		return CWCPortManager.getATPort(comPort, null);
	}
	
	/**
	 * Retrieves the AT port for the device's COM port.
	 * 
	 * @return The {@code ATPort} for the device's COM port.
	 */
	private ATPort getATPort() {
		// Same lookup as getCWCPort, but bound to this device's comPort; a null result is handled
		// by the retry in getDataRouter.
		return CWCPortManager.getATPort(comPort, null);
	}
	
	/**
	 * Retrieves the data router for the device.
	 * 
	 * @return The {@code X3DataRouter} for the device.
	 * 
	 * @throws DeviceException If the data router could not be retrieved.
	 */
	private X3DataRouter getDataRouter() throws DeviceException {
		// Get the ATPort.
		ATPort atPort = getATPort();
		// Fast path: a registered ATPort already exists, so its router is used as is.
		if (atPort != null)
			return atPort.getDataRouter();
		
		// Try removing the CWCPort with the associate COM port and create it again.
		CWCPortManager.removeCWCPort(CWCPortManager.getCWCPort(comPort, null, ICWCPort.NO_TYPE));
		
		// Second and last lookup, made after the registered port for the name has been removed so
		// that CWCPortManager can build it again; there is no further retry.
		atPort = getATPort();
		if (atPort != null)
			return atPort.getDataRouter();
		
		// Reached only when both lookups returned null; the message includes the COM port name so
		// the failing device can be identified.
		throw new DeviceException(buildErrorMessage("Could not get AT port " + comPort));
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getComPort()
	 */
	@Override
	public String getComPort() {
		return comPort;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getSerialConfiguration()
	 */
	@Override
	public String getSerialConfiguration() {
		X3DataRouter dataRouter = null;
		
		try {
			// Any DeviceException is swallowed, so this method never throws; the router stays null
			// and selects the fallback below.
			dataRouter = getDataRouter();
		} catch (DeviceException e) {}
		
		// If data router cannot be retrieved, return CWC default configuration.
		if (dataRouter == null)
			return CWCFinder.getConnectionParams(getComPort()).toString();
		
		// With a live router, the configuration it reports is returned in place of the connection
		// parameters stored in CWCFinder.
		return dataRouter.getConfiguration();
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.CWCDevice#getDeviceInfo()
	 */
	@Override
	public String getDeviceInfo() {
		// The COM port name serves as the device info string for this device kind.
		return getComPort();
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#supportsDebug()
	 */
	@Override
	public boolean supportsDebug() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// The superclass comparison runs first, so two ATDevices must also match on every property
		// compared there before the checks below are reached.
		boolean sharedProperties = super.equals(obj);
		if (!sharedProperties)
			return false;
		
		if (!(obj instanceof ATDevice))
			return false;
		
		ATDevice atDev = (ATDevice)obj;
		
		// Check COM port parameters.
		if (!atDev.getComPort().equals(getComPort()))
			return false;
		
		// Check same device type.
		try {
			// With false, getDeviceType returns the cached deviceType field and sends nothing to
			// the device, so this compares whatever type each object last fetched; the timeout of
			// 3 is unused on that path.
			if (!areEquals(atDev.getDeviceType(false, 3), getDeviceType(false, 3)))
				return false;
		} catch (DeviceException e) {
			// A failure while reading the type counts as not equal instead of propagating out of
			// equals.
			return false;
		}
		
		return true;
	}
	
	// ---------------------------------------------------------------------------------------- //
	// ------------------------------- AT-specific functionality ------------------------------ //
	// ---------------------------------------------------------------------------------------- //
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getDeviceState(int)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Hashtable<String, AbstractRCICommandGroup> getDeviceState(int timeout) throws DeviceException {
		// This is the pattern that the router-backed getters below share. The router is fetched,
		// which may throw, and then called. A null result counts as failure and turns the router's
		// last error message into a DeviceException, while a non-null result is returned
		// unchanged.
		X3DataRouter dataRouter = getDataRouter();
		Hashtable<String, AbstractRCICommandGroup> deviceState = dataRouter.getDeviceState(timeout);
		if (deviceState == null)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return deviceState;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getDeviceStateString(int)
	 */
	@Override
	public String getDeviceStateString(int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		String deviceState = dataRouter.getDeviceStateString(timeout);
		if (deviceState == null)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return deviceState;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getDeviceSettings(int)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Hashtable<String, AbstractRCICommandGroup> getDeviceSettings(int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		Hashtable<String, AbstractRCICommandGroup> deviceSettings = dataRouter.getDeviceSettings(timeout);
		if (deviceSettings == null)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return deviceSettings;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getDeviceSettingsString(int)
	 */
	@Override
	public String getDeviceSettingsString(int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		String deviceSettings = dataRouter.getDeviceSettingsString(timeout);
		if (deviceSettings == null)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return deviceSettings;
	}
	
	/**
	 * Returns the device information elements.
	 * 
	 * @param timeout The timeout to get the requested information.
	 * @return The device information groups, keyed by name.
	 * 
	 * @throws DeviceException If the requested information could not be retrieved.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Hashtable<String, AbstractRCICommandGroup> getDeviceInfoRequest(int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		Hashtable<String, AbstractRCICommandGroup> deviceInfo = dataRouter.getDeviceInfoRequest(timeout);
		if (deviceInfo == null)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return deviceInfo;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#isPythonAutostartEnabled(int, int)
	 */
	@Override
	public String isPythonAutostartEnabled(int line, int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		// The line argument picks the autostart entry that is queried, and the router's string
		// answer is returned as given rather than turned into a boolean.
		String enabled = dataRouter.getPythonAutostartEnabled(line, timeout);
		if (enabled == null)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return enabled;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#enableAutostartPythonScript(int, boolean, int)
	 */
	@Override
	public boolean enableAutostartPythonScript(int line, boolean enable, int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		// Boolean router calls signal failure with false, and false always throws here, so a
		// normal return from this method is always true.
		boolean success = dataRouter.enableAutostartPythonScript(line, enable, timeout);
		if (!success)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return success;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getPythonAutostartCommand(int, int)
	 */
	@Override
	public String getPythonAutostartCommand(int line, int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		String command = dataRouter.getPythonAutostartCommand(line, timeout);
		if (command == null)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return command;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#setAutoStartScript(int, boolean, java.lang.String, java.lang.String, int)
	 */
	@Override
	public boolean setAutoStartScript(int line, boolean enable, String command, String restartCommand, int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		boolean success = dataRouter.setPythonAutostartCommand(line, enable, command, restartCommand, timeout);
		if (!success)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return success;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getiDigiConfiguration(int)
	 */
	@Override
	public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration(int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		Hashtable<String, AbstractRCICommandGroup> iDigiSettings = dataRouter.getiDigiConfiguration(timeout);
		if (iDigiSettings == null)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return iDigiSettings;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#setiDigiConfiguration(boolean, java.lang.String, java.lang.String, int, int, int)
	 */
	@Override
	public boolean setiDigiConfiguration(boolean enabled, String server, String connectionType, int reconnectTimeout, int index, int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		boolean success = dataRouter.setiDigiConfiguration(enabled, server, connectionType, reconnectTimeout, index, timeout);
		if (!success)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return success;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getNetworkConfiguration(int)
	 */
	@Override
	public Hashtable<String, AbstractRCICommandGroup> getNetworkConfiguration(int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		Hashtable<String, AbstractRCICommandGroup> networkSettings = dataRouter.getNetworkConfiguration(timeout);
		if (networkSettings == null)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return networkSettings;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#setNetworkConfiguration(boolean, java.lang.String, java.lang.String, java.lang.String, int)
	 */
	@Override
	public boolean setNetworkConfiguration(boolean dhcp, String ipAddress, String mask, String gatewayIP, int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		// All four network arguments are forwarded even when dhcp is true; how the router treats
		// the address fields in that case is up to it.
		boolean success = dataRouter.setNetworkConfiguration(dhcp, ipAddress, mask, gatewayIP, timeout);
		if (!success)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return success;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#validateConnection(int)
	 */
	@Override
	public boolean validateConnection(int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		// connect(false) must succeed before the connection check. If it does, the connection is
		// released through disconnectIfPossible whether the check returns true or false, and that
		// boolean is returned. A failed connect throws instead.
		if (dataRouter.connect(false)) {
			boolean success = dataRouter.checkDeviceConnected(false);
			dataRouter.disconnectIfPossible();
			return success;
		}
		else
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getDeviceType(boolean, int)
	 */
	@Override
	public String getDeviceType(boolean refreshFromDevice, int timeout) throws DeviceException {
		// With refreshFromDevice false, only the cached field is returned and the device is not
		// contacted; equals depends on this.
		if (!refreshFromDevice)
			return deviceType;
	
		X3DataRouter dataRouter = getDataRouter();
		// The field is assigned before the null check, so a failed refresh also clears the cached
		// type that later calls with false will read.
		deviceType = dataRouter.getDeviceType(timeout);
		if (deviceType == null)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));	
		return deviceType;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#restoreFactoryDefaults(int)
	 */
	@Override
	public boolean restoreFactoryDefaults(int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		boolean success = dataRouter.setFactoryDefaults(timeout);
		if (!success)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return success;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#reboot(int)
	 */
	@Override
	public boolean reboot(int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		// Same failure handling as the other boolean calls; the timeout is passed through without
		// scaling.
		boolean success = dataRouter.reboot(timeout);
		if (!success)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return success;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#executePythonScript(java.lang.String, java.lang.String[], boolean, int)
	 */
	@Override
	public boolean executePythonScript(String scriptFilePath, String[] args, boolean autostart, int timeout) throws DeviceException {
		// Build the final command to execute.
		String command = scriptFilePath;
		// Arguments are appended with one space each and no quoting. For scriptFilePath "main.py"
		// and args {"-v", "5"} the command becomes "main.py -v 5", and an empty array leaves just
		// the path.
		for (int i = 0; i < args.length; i++)
			command += " " + args[i];
		
		// In the autostart branch this router is not used directly, because setAutoStartScript
		// fetches its own; getDataRouter still runs first, so a missing port fails either way.
		X3DataRouter dataRouter = getDataRouter();
		
		// Execute the script or set it up to be auto-started.
		if (!autostart) {
			// Immediate execution: a false from the router throws, otherwise control falls through
			// to return true.
			if (!dataRouter.sendExecuteScriptCommand(command, timeout))
				throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		}
		else
			return setAutoStartScript(0, true, command, "none", timeout);
		// Reached only by the immediate path. The autostart path instead returns the result of
		// setAutoStartScript for entry 0, with the restart command "none", and that call throws on
		// its own failure.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#discoverXBeeDevices(java.lang.String, java.lang.String, java.lang.String, int)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList<MeshElement> discoverXBeeDevices(String searchTime, String scanTimeout, String retries, int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		// The three search parameters stay strings and are passed to the router unparsed.
		ArrayList<MeshElement> elements = dataRouter.getXBeeDevices(searchTime, scanTimeout, retries, timeout);
		if (elements == null)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return elements;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#channelDump(java.lang.String, int)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public HashMap<String, DiaDevice> channelDump(String channelType, int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		// channelType is forwarded as given; the map's keys are whatever the router produces.
		HashMap<String, DiaDevice> diaElements = dataRouter.getChannelInformation(channelType, timeout);
		if (diaElements == null)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return diaElements;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#sendRCIRequest(java.lang.String, int)
	 */
	@Override
	public String sendRCIRequest(String rci, int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		
		// Unlike the other calls here, the timeout is multiplied by 1000 before it reaches the
		// router, so 5 becomes 5000. The trailing true flag is passed to sendRCIATCommand as is.
		String reply = dataRouter.sendRCIATCommand(rci, timeout * 1000, true);
		if (reply == null)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return reply;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getFileList(java.lang.String, int)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getFileList(String directoryPath, int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		HashMap<String, Object> files = dataRouter.getFileList(directoryPath, timeout);
		if (files == null)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return files;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#uploadFile(java.io.File, java.lang.String, int)
	 */
	@Override
	public boolean uploadFile(File srcFile, String destFilePath, int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		
		// The source is a local File and the destination is a path on the device; the router
		// performs the transfer and reports failure as false.
		boolean success = dataRouter.sendFile(srcFile, destFilePath, timeout);
		if (!success)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return success;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#downloadFile(java.lang.String, java.io.File, int)
	 */
	@Override
	public boolean downloadFile(String srcFilePath, File destFile, int timeout) throws DeviceException {
		// The device path is split with java.io.File: for "WEB/python/main.py" the name is
		// "main.py" and the parent is "WEB/python". A bare name such as "main.py" has no parent
		// and is rejected before any router call.
		File file = new File(srcFilePath);
		if (file.getParent() == null)
			throw new DeviceException(buildErrorMessage("No directory in file path " + srcFilePath));
		// On Windows, File turns forward slashes into backslashes, so they are changed back to
		// '/'. Matcher.quoteReplacement("\\") yields a regex that matches one literal backslash.
		String downloadPath = file.getParent().replaceAll(Matcher.quoteReplacement("\\"), "/");
		
		X3DataRouter dataRouter = getDataRouter();
		
		// The router receives the file name and its directory separately, plus the local file that
		// receives the data.
		boolean success = dataRouter.getFile(file.getName(), downloadPath, destFile, timeout);
		if (!success)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return success;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#deleteFile(java.lang.String, int)
	 */
	@Override
	public boolean deleteFile(String filePath, int timeout) throws DeviceException {
		File file = new File(filePath);
		if (file.getParent() == null)
			throw new DeviceException(buildErrorMessage("No directory in file path " + filePath));
		// Same parent check and separator normalisation as downloadFile, here applied to the file
		// that is deleted.
		String fPath = file.getParent().replaceAll(Matcher.quoteReplacement("\\"), "/");
		
		X3DataRouter dataRouter = getDataRouter();
		
		boolean success = dataRouter.sendDeleteFileCommand(file.getName(), fPath, timeout);
		if (!success)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return success;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#downloadFolder(java.lang.Object, java.io.File, int)
	 */
	@Override
	public boolean downloadFolder(Object folder, File destinationFolder, int timeout) {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#deleteFolder(java.lang.String, int)
	 */
	@Override
	public boolean deleteFolder(String folderPath, int timeout) {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#createFolder(java.lang.String, int)
	 */
	@Override
	public boolean createFolder(String path, int timeout) {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#uploadFirmware(java.io.File, int)
	 */
	@Override
	public boolean uploadFirmware(File firmware, int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		// Firmware upload goes through the same router, and a false result throws with the
		// router's error message.
		boolean success = dataRouter.uploadFirmware(firmware, timeout);
		if (!success)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return success;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#uploadXBeeFirmware(java.io.File, int)
	 */
	@Override
	public boolean uploadXBeeFirmware(File firmware, int timeout) throws DeviceException {
		X3DataRouter dataRouter = getDataRouter();
		// Uses updateXBeeFirmware rather than uploadFirmware; the failure handling is identical.
		boolean success = dataRouter.updateXBeeFirmware(firmware, timeout);
		if (!success)
			throw new DeviceException(buildErrorMessage(dataRouter.getErrorMessage()));
		return success;
	}

}
