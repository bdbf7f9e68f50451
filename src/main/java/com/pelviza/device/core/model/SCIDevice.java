/*
 * Represents a device that is reached only through requests sent to a remote server, rather than
 * through a direct connection. A wrapped IDigiDevice holds the server credentials and cached
 * attributes. The refresh-aware getters read that cache when refresh is false; when it is true
 * they ask the superclass and, except for the device ID, write the answer back. Every remote
 * operation gets an SCIHandler from getHandler, which reuses the current handler while server,
 * login and password still match, and passes the formatted ID from getDeviceID(false) as the
 * target. A null or false reply becomes a DeviceException carrying the handler's last error
 * message, and the Python autostart calls retry a TransPort variant before failing.
 */
package com.pelviza.device.core.model;

import com.pelviza.device.DevicePlugin;
import com.pelviza.device.core.DeviceException;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.AbstractRCISCIHandler;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.rci.model.MeshElement;
import com.pelviza.workbench.rci.sci.SCIHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class represents an iDigi device that is already connected to the iDigi
 * platform. An SCI request will be launched to interact with the device, and an
 * SCI reply will be received in return.
 */
public class SCIDevice extends EthernetDevice implements IDevice {

	/**
	 * Holds the host, user, password and cached ID, IP, description, MAC, firmware and product.
	 * The getters reload the matching inherited field from this object on every call, so values
	 * stored here win over what the fields held before.
	 */
	private IDigiDevice iDigiDevice;

	/**
	 * Constructor.
	 * <p>
	 * This constructor should be used when the {@code IDigiDevice} object is
	 * not available.
	 * 
	 * @param deviceID
	 *            The device ID of the device in iDigi.
	 * @param deviceType
	 *            The Digi name of the device.
	 * @param iDigiServer
	 *            The iDigi server where the device is connected.
	 * @param iDigiLogin
	 *            The iDigi login to authenticate the connection.
	 * @param iDigiPassword
	 *            The iDigi password to authenticate the connection.
	 */
	public SCIDevice(String deviceID, String deviceType, String iDigiServer,
			String iDigiLogin, String iDigiPassword) {
		// Only the ID, credentials and product are set on the new object; IP, description, MAC and
		// firmware stay as a new IDigiDevice leaves them until a refresh call fills them.
		this.type = SCI_DEVICE_TYPE;
		this.iDigiDevice = new IDigiDevice(deviceID);
		iDigiDevice.setHost(iDigiServer);
		iDigiDevice.setUser(iDigiLogin);
		iDigiDevice.setPassword(iDigiPassword);
		iDigiDevice.setProduct(deviceType);
		this.deviceType = deviceType;
		this.deviceID = deviceID;
	}

	/**
	 * Constructor.
	 * 
	 * <p>
	 * The device instance is created with the specified {@code IDigiDevice}
	 * object.
	 * 
	 * <p>
	 * This constructor should be used when the {@code IDigiDevice} object is
	 * available.
	 * 
	 * @param device
	 *            The {@code IDigiDevice} object obtained from the iDigi server.
	 */
	public SCIDevice(IDigiDevice device) {
		// The supplied object is kept by reference, not copied, so later changes made through it
		// are seen by this device. The inherited fields are seeded from it.
		this.type = SCI_DEVICE_TYPE;
		this.iDigiDevice = device;
		this.deviceType = iDigiDevice.getProduct();
		this.deviceID = iDigiDevice.getID();
		this.ip = iDigiDevice.getIP();
		this.description = iDigiDevice.getDescription();
		this.mac = iDigiDevice.getMacAddress();
		this.firmware = iDigiDevice.getFirmware();
	}

	@Override
	public String getDeviceID(boolean refresh) {
		// With refresh false the cached ID is formatted and returned with no request. The
		// refreshed ID is stored only in the inherited field and is not written to the wrapped
		// object, so later non-refresh calls still format the wrapped object's ID.
		String devID = iDigiDevice.getID();
		if (!refresh)
			return DevicePlugin.formatID(devID, false);

		deviceID = super.getDeviceID(true);
		return DevicePlugin.formatID(deviceID, false);
	}

	/**
	 * Returns the iDigi Server of the device.
	 * 
	 * @return The iDigi Server of the device.
	 */
	public String getDeviceIDigiServer() {
		return iDigiDevice.getHost();
	}

	/**
	 * Returns the iDigi Login of the iDigi account.
	 * 
	 * @return The iDigi Login of the iDigi account.
	 */
	public String getDeviceIDigiLogin() {
		return iDigiDevice.getUser();
	}

	/**
	 * Returns the iDigi Password of the iDigi account.
	 * 
	 * @return The iDigi Password of the iDigi account.
	 */
	public String getDeviceIDigiPassword() {
		return iDigiDevice.getPassword();
	}

	@Override
	public String getIp(boolean refresh) {
		// Retrieve the already obtained IP if available.
		ip = iDigiDevice.getIP();

		if (!refresh)
			return ip;

		ip = super.getIp(true);
		iDigiDevice.setIP(ip);
		return ip;
	}

	@Override
	public String getDeviceDescription(boolean refresh) {
		// Retrieve the already obtained description if available.
		description = iDigiDevice.getDescription();

		if (!refresh)
			return description;

		description = super.getDeviceDescription(true);
		iDigiDevice.setDescription(description);
		return description;
	}

	@Override
	public String getMacAddress(boolean refresh) {
		// Retrieve the already obtained mac if available.
		mac = iDigiDevice.getMacAddress();

		if (!refresh)
			return mac;

		mac = super.getMacAddress(true);
		iDigiDevice.setMacAddress(mac);
		return mac;
	}

	@Override
	public boolean isConnected() {
		// Reports the flag cached in the wrapped object without sending any request;
		// validateConnection is the method that asks the server.
		return iDigiDevice.isConnected();
	}

	@Override
	public String getFirmwareVersion(boolean refresh) {
		// Retrieve the already obtained firmware if available.
		firmware = iDigiDevice.getFirmware();

		if (!refresh)
			return firmware;

		firmware = super.getFirmwareVersion(true);
		iDigiDevice.setFirmware(firmware);
		return firmware;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality needs, in order, superclass equality, the same class, the same cached device
		// type, then the same formatted ID, server, login and password.
		boolean superCheck = super.equals(obj);

		if (!superCheck) {
			// Super class is not equal, so devices are different.
			return false;
		}
		if (!(obj instanceof SCIDevice)) {
			// Object is not an SCI device.
			return false;
		}

		SCIDevice dev = (SCIDevice) obj;
		try {
			// With refresh false, getDeviceType returns the cached product without a request; the
			// catch exists because the method declares DeviceException, and any such exception
			// counts as not equal.
			if (!areEquals(dev.getDeviceType(false, 3),
					this.getDeviceType(false, 3))) {
				return false;
			}
		} catch (DeviceException e) {
			return false;
		}

		if (!dev.getDeviceID(false).equals(this.getDeviceID(false)))
			return false;
		if (!dev.getDeviceIDigiServer().equals(this.getDeviceIDigiServer()))
			return false;
		if (!dev.getDeviceIDigiLogin().equals(this.getDeviceIDigiLogin()))
			return false;
		if (!dev.getDeviceIDigiPassword().equals(this.getDeviceIDigiPassword()))
			return false;

		return true;
	}

	@Override
	public boolean supportsDebug() {
		// SCI Devices do not support debugging.
		return false;
	}

	/**
	 * Returns the corresponding SCI Handler for this device depending on the
	 * current values.
	 * 
	 * <p>
	 * If the current handler does not match this device values, a new handler
	 * is created and returned.
	 * 
	 * @return The handler for this SCI device.
	 */
	@Override
	protected AbstractRCISCIHandler getHandler() {
		// A handler is reused only if it is an SCIHandler whose host, user and password all match
		// the wrapped object's current values through areEquals. Changing any credential on the
		// wrapped object makes the next call build and store a new handler in place of the old
		// one.
		if (handler != null && handler instanceof SCIHandler) {
			// Check correctness of current handler.
			SCIHandler h = (SCIHandler) handler;

			if (areEquals(h.getHostIP(), getDeviceIDigiServer())
					&& areEquals(h.getUser(), getDeviceIDigiLogin())
					&& areEquals(h.getPassword(), getDeviceIDigiPassword())) {
				return h;
			}
		}

		handler = new SCIHandler(getDeviceIDigiServer(),
				getDeviceIDigiLogin(), getDeviceIDigiPassword(), null, null);
		return handler;
	}

	/**
	 * Returns the SCI Handler that will be used to handle the device requests.
	 * 
	 * @return The SCI handler for the device connection.
	 */
	private SCIHandler getSCIHandler() {
		// The cast cannot fail, because getHandler in this class returns either the checked
		// SCIHandler or a newly built one.
		return (SCIHandler) getHandler();
	}
	
	@Override
	public String getDeviceInfo() {
		return this.getDeviceID(false);
	}
	
	@Override
	public String getPythonPath() {
		// A fixed path, returned whatever the device type or state.
		return "/WEB/python/";
	}

	@Override
	public Hashtable<String, AbstractRCICommandGroup> getDeviceState(int timeout) throws DeviceException {
		// The null-means-failure pattern used by most operations below: the handler returns null
		// on failure, and its last error message is passed through buildErrorMessage into the
		// thrown exception.
		SCIHandler sciHandler = getSCIHandler();
		Hashtable<String, AbstractRCICommandGroup> state = null;

		state = sciHandler.getDeviceState(timeout, this.getDeviceID(false));
		if (state != null) {
			return state;
		} else {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
	}
	
	@Override
	public String getDeviceStateString(int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		String state = null;

		state = sciHandler.getDeviceStateString(timeout, this.getDeviceID(false));
		if (state != null) {
			return state;
		} else {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
	}

	@Override
	public Hashtable<String, AbstractRCICommandGroup> getDeviceSettings(int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		Hashtable<String, AbstractRCICommandGroup> settings = null;

		settings = sciHandler.getDeviceSettings(timeout, this.getDeviceID(false));
		if (settings != null) {
			return settings;
		} else {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
	}
	
	@Override
	public String getDeviceSettingsString(int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		String settings = null;

		settings = sciHandler.getDeviceSettingsString(timeout, this.getDeviceID(false));
		if (settings != null) {
			return settings;
		} else {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
	}
	
	@Override
	public Hashtable<String, AbstractRCICommandGroup> getDeviceInfoRequest(
			int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		Hashtable<String, AbstractRCICommandGroup> info = null;

		info = sciHandler.getDeviceInfoRequest(timeout, this.getDeviceID(false));
		if (info != null) {
			return info;
		} else {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
	}

	@Override
	public String isPythonAutostartEnabled(int index, int timeout) throws DeviceException {

		SCIHandler sciHandler = getSCIHandler();
		String enabled = null;

		// The standard query is tried first; a null reply means it failed and the TransPort query
		// is attempted.
		enabled = sciHandler.getPythonAutostartEnabled(index, timeout, this.getDeviceID(false));
		
		// Fall back to the TransPort variant.
		if (enabled == null) {
			// The TransPort query never uses index 0: index 0 becomes 1, while any other index
			// passes through, so 2 stays 2.
			int indexTransPort = index;
			if (index == 0)
				indexTransPort = 1;
			enabled = sciHandler.getPythonAutostartTransportEnabled(indexTransPort, timeout, this.getDeviceID(false));
			// When both queries fail, the handler's reason is thrown. Otherwise the TransPort reply
			// is reduced to a flag: an empty reply means "off" and any other text means "on".
			if (enabled == null)
				throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
			if (enabled.length() == 0)
				enabled = "off";
			else enabled = "on";
			// After the reduction, enabled is always "on" or "off" here.
			if (enabled != null) {
				return enabled;
			}
			else throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
		
		return enabled;
	}

	@Override
	public boolean enableAutostartPythonScript(int index, boolean status, int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		boolean enabled = false;

		// A false reply from the standard command triggers a retry with the TransPort command
		// using the same index, with no remapping unlike the autostart query.
		enabled = sciHandler.enableAutostartPythonScript(index, status, timeout, this.getDeviceID(false));
		
		// Fall back to the TransPort variant.
		if (!enabled) {
			enabled = sciHandler.enableAutostartPythonTransPortScript(index, status, timeout, this.getDeviceID(false));
			if (enabled) {
				return enabled;
			}
			else throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
		
		// Reaching here means the first call succeeded, so true is always returned; on failure of
		// both calls an exception is thrown instead.
		return enabled;
	}

	@Override
	public String getPythonAutostartCommand(int index, int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		String command = null;

		// A null script from the standard query leads to the TransPort query; the exception is
		// thrown only when both return null.
		command = sciHandler.getAutoStartScript(index, timeout, this.getDeviceID(false));
		
		if (command == null) {
			command = sciHandler.getAutoStartTransPortScript(index, timeout, this.getDeviceID(false));
			if (command != null) {
				return command;
			}
			else throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
		
		return command;
	}

	@Override
	public boolean setAutoStartScript(int index, boolean enable, String filePath, String args, int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		boolean result = false;

		// A false result from the standard command leads to the TransPort command with the same
		// arguments; only a double failure throws.
		result  = sciHandler.setAutoStartScript(index, enable, filePath, args, timeout, this.getDeviceID(false));
		
		if (!result) {
			result = sciHandler.setAutoStartTransPortScript(index, enable, filePath, args,timeout, this.getDeviceID(false));
			if (result) {
				return result;
			}
			else throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
		
		return result;
	}

	@Override
	public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration(int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		Hashtable<String, AbstractRCICommandGroup> idigi = null;

		idigi = sciHandler.getiDigiConfiguration(timeout, this.getDeviceID(false));
		if (idigi != null) {
			return idigi;
		} else {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}

	}

	@Override
	public boolean setiDigiConfiguration(boolean enable, String server, String connectionType, int reconnectTimeout, int index, int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		boolean result = false;

		// Unlike the autostart calls, there is no TransPort fallback here; a false result throws
		// at once, so a normal return is always true.
		result = sciHandler.setiDigiConfiguration(enable, server, connectionType, reconnectTimeout, index, timeout, this.getDeviceID(false));
		
		if (!result) {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
		
		return result;
	}

	@Override
	public boolean setNetworkConfiguration(boolean dhcp, String ip, String mask, String gateway, int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		boolean result = false;

		result = sciHandler.setNetworkConfiguration(dhcp, ip, mask, gateway, timeout, this.getDeviceID(false));
		
		if (!result) {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
		
		return result;
	}

	@Override
	public Hashtable<String, AbstractRCICommandGroup> getNetworkConfiguration(int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		Hashtable<String, AbstractRCICommandGroup> network = null;

		network = sciHandler.getNetworkConfiguration(timeout, this.getDeviceID(false));
		if (network != null) {
			return network;
		} else {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
	}

	@Override
	public boolean validateConnection(int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		ArrayList<IDigiDevice> list = null;

		// Lists every device the account can see on the server; a null list means the listing
		// itself failed.
		list = sciHandler.discoveriDigiDevices(timeout);
		if (list == null)
			throw new DeviceException(buildErrorMessage(
					sciHandler.getErrorMessage()));
		
		IDigiDevice listDevice = null;
		// Linear search comparing each listed ID with the formatted ID from getDeviceID(false).
		// The connection flag of the listed entry is returned, and the wrapped object's cached
		// flag read by isConnected is left unchanged.
		for (Iterator<IDigiDevice> iterator = list.iterator(); iterator.hasNext();) {
			listDevice = iterator.next();
			if (listDevice.getID().equals(this.getDeviceID(false))) {
				return listDevice.isConnected();
			}
		}
		
		// A device missing from the list throws rather than returning false, so false only ever
		// means the server reports the device as present but disconnected.
		throw new DeviceException(buildErrorMessage("Device "+this.getDeviceID(false)+" was not found in iDigi server "+this.getDeviceIDigiServer()));
	}
	
	@Override
	public String getDeviceType(boolean refresh, int timeout) throws DeviceException {
		// Retrieve the already obtained device type if available.
		deviceType = iDigiDevice.getProduct();

		if (!refresh)
			return deviceType;

		SCIHandler sciHandler = getSCIHandler();
		// On failure the inherited field is left null before the throw, but the wrapped product is
		// untouched, so the next non-refresh call recovers the cached value.
		deviceType = sciHandler.getDeviceType(timeout, this.getDeviceID(false));
		if (deviceType == null)
			throw new DeviceException(buildErrorMessage(
					sciHandler.getErrorMessage()));

		// Only a successful refresh updates the cache read by later non-refresh calls and by
		// equals.
		iDigiDevice.setProduct(deviceType);
		return deviceType;
	}
	
	@Override
	public boolean restoreFactoryDefaults(int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		boolean result = false;

		// Boolean operations follow the same pattern: false throws with the handler's message, so
		// a normal return is always true.
		result = sciHandler.setFactoryDefaults(timeout, this.getDeviceID(false));
		
		if (!result) {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
		
		return result;
	}
	
	@Override
	public boolean reboot(int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		boolean result = false;

		result = sciHandler.rebootDevice(timeout, this.getDeviceID(false));
		
		if (!result) {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
		
		return result;
	}
	
	@Override
	public boolean executePythonScript(String script, String args[],boolean waitForFinish, int timeout) throws DeviceException {
		// Runs the script through the superclass unchanged; no SCI-specific handling is added
		// here.
		return super.executePythonScript(script, args, waitForFinish, timeout);
	}
	
	@Override
	public ArrayList<MeshElement> discoverXBeeDevices(String startIndex,
			String increase,
			String notifications,
			int timeout) throws DeviceException {
		
		SCIHandler sciHandler = getSCIHandler();
		ArrayList<MeshElement> elements = null;

		// A null element list, not an empty one, signals failure; an empty list is returned as a
		// valid result.
		elements = sciHandler.discoverXBeeDevices(startIndex, increase, notifications, timeout, this.getDeviceID(false));
		
		if (elements == null) {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
		
		return elements;
	}
	
	@Override
	public HashMap<String, DiaDevice> channelDump(String elements, int timeout)
			throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		HashMap<String, DiaDevice> diaElements = null;
		
		diaElements = sciHandler.channelDump(elements, timeout, this.getDeviceID(false));
		
		if (diaElements == null) {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
		
		return diaElements;
	}

	@Override
	public String sendRCIRequest(String xmlRequest, int timeout) throws DeviceException {
		// No device ID is passed with this request; only the XML text and timeout reach the
		// handler.
		SCIHandler sciHandler = getSCIHandler();
		String reply = null;
		
		String errorMessage = null;
		try {
			reply = sciHandler.sendRequest(xmlRequest, timeout);
		} catch (Exception e) {
			// The message prefers the handler's error text and falls back to the exception's own
			// message, e.g. an empty handler message and an exception saying "timeout" give "Error
			// sending SCI request > timeout".
			errorMessage = sciHandler.getErrorMessage();
			if(errorMessage == null || errorMessage.length() == 0)
				errorMessage = e.getMessage();
			errorMessage = "Error sending SCI request > " + errorMessage; 
		}
		
		// A null reply without an exception uses the handler's error message unprefixed; a null
		// reply after an exception keeps the prefixed message built above.
		if (reply == null) {
			if(errorMessage == null || errorMessage.length() == 0)
				errorMessage = sciHandler.getErrorMessage();
			throw new DeviceException(buildErrorMessage(errorMessage));
		}
		
		return reply;
	}
	
	@Override
	public HashMap<String, Object> getFileList(String dir, int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		HashMap<String, Object> files = null;

		files = sciHandler.getFileList(dir, timeout, this.getDeviceID(false));
		
		if (files == null) {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
		
		return files;
	}
	
	@Override
	public boolean uploadFile(File f, String destPath, int timeout) throws DeviceException {
		// Prepend a leading slash to the destination path if missing.
		if (!destPath.startsWith("/"))
			destPath = "/" + destPath;

		SCIHandler sciHandler = getSCIHandler();
		boolean result = false;

		result = sciHandler.uploadFile(f, destPath, timeout, this.getDeviceID(false));
		
		if (!result) {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
		
		return result;
	}

	@Override
	public boolean downloadFile(String filePath, File destFile, int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		boolean result = false;

		// A false result from the handler means the remote file was not written to destFile, and
		// it is turned into an exception.
		result = sciHandler.getFile(filePath, destFile, timeout, this.getDeviceID(false));
		
		if (!result) {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
		
		return result;
	}
	
	@Override
	public boolean deleteFile(String filePath, int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		boolean result = false;

		result = sciHandler.removeFile(filePath, timeout, this.getDeviceID(false));
		
		if (!result) {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
		
		return result;
	}
	
	@Override
	public boolean downloadFolder(Object folder, File destFolder, int timeout) {
		// The folder operations here send no request and return false without throwing, so callers
		// must treat false as unsupported rather than as a failed request.
		return false;
	}
	
	@Override
	public boolean deleteFolder(String folderPath, int timeout) {
		return false;
	}

	@Override
	public boolean createFolder(String folderPath, int timeout) {
		return false;
	}

	@Override
	public boolean uploadFirmware(File f, int timeout) throws DeviceException {
		SCIHandler sciHandler = getSCIHandler();
		boolean result = false;

		// The firmware file is sent to the device named by getDeviceID(false); a false result
		// throws with the handler's message.
		result = sciHandler.updateFirmware(f, timeout, this.getDeviceID(false));
		
		if (!result) {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
		
		return result;
	}

	@Override
	public boolean uploadXBeeFirmware(File f, int timeout) throws DeviceException {

		SCIHandler sciHandler = getSCIHandler();
		boolean result = false;

		// Same pattern as uploadFirmware, but through the handler's XBee update call.
		result = sciHandler.updateXBeeFirmware(f, timeout, this.getDeviceID(false));
		
		if (!result) {
			throw new DeviceException(buildErrorMessage(sciHandler.getErrorMessage()));
		}
		
		return result;
	}
}
