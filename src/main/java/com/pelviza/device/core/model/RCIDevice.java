/*
 * Models a networked device that is driven by RCI requests and HTTP transfers. It keeps its
 * address, optional credentials, Telnet port and timeouts. Most operations get an RCIHandler from
 * getHandler, call one handler method, and turn a null or false result into a DeviceException
 * built from that handler's error message. getHandler reuses the cached handler only while its
 * host, user and password still match this device. File and firmware uploads go through
 * TransferHttpPostFile with retries, while downloads read the file from a plain HTTP URL, adding
 * Basic authorization when credentials apply.
 */
package com.pelviza.device.core.model;

import com.pelviza.device.core.DeviceException;
import com.pelviza.device.core.TransferHttpPostFile;
import com.pelviza.workbench.rci.RCIHandler;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.AbstractRCISCIHandler;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.MeshElement;
import com.pelviza.workbench.rci.utils.Base64Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;

/**
 * RCI devices.
 */
public class RCIDevice extends EthernetDevice implements IDevice {

	public static final String DEFAULT_USER = "root";
	public static final String DEFAULT_PASSWORD = "dbps";

	/**
	 * Set only by the constructors and never changed afterwards in this class; it counts only when
	 * both login and password are also non-null.
	 */
	private boolean requiresLoginPassword;
	protected String login;
	protected String password;
	/**
	 * Stored and compared in equals, but not read by any of the transfers in this class.
	 */
	protected int telnetPort;
	/**
	 * Used as the fallback when validateConnection receives -1, and as the source of the
	 * reachability wait there whatever timeout is passed.
	 */
	protected int tcpTimeout;

	/**
	 * Constructor.
	 * 
	 * @param ip IP address
	 */
	public RCIDevice(String ip) {
		// Passes a null model, null credentials and a false flag, so requiresLoginPassword() stays
		// false even if setLogin and setPassword are called later.
		this(ip, null, false, null, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param ip IP address
	 * @param model Model name
	 * @param requiresLoginPassword Indicates if devices require login/password
	 * @param login Login value
	 * @param password Password value
	 */
	public RCIDevice(String ip, String model, boolean requiresLoginPassword, String login, String password) {
		// Fills the port and timeouts with the inherited default constants.
		this(ip, model, requiresLoginPassword, login, password, DEFAULT_TELNET_PORT, DEFAULT_TCP_TIMEOUT, DEFAULT_REBOOT_TIMEOUT);
	}

	/**
	 * Constructor.
	 * 
	 * @param ip IP address
	 * @param model Model name
	 * @param requiresLoginPassword Indicates if device requires a login/password
	 * @param login Login value
	 * @param password Password value
	 * @param telnetPort Telnet port
	 * @param tcpTimeout Telnet TCP timeout
	 * @param rebootTimeout 	Reboot timeout
	 */
	public RCIDevice(String ip, String model, boolean requiresLoginPassword, String login, String password, int telnetPort, int tcpTimeout, int rebootTimeout) {
		// deviceType holds the model, and getDeviceType(false, ...) hands it back unchanged, so a
		// null model stays null until a forced lookup.
		this.type = RCI_DEVICE_TYPE;
		this.deviceType = model;
		this.ip = ip;
		this.requiresLoginPassword = requiresLoginPassword;
		this.login = login;
		this.password = password;
		this.telnetPort = telnetPort;
		this.tcpTimeout = tcpTimeout;
		this.rebootTimeout = rebootTimeout;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getIp(boolean)
	 */
	@Override
	public String getIp(boolean async) {
		return ip;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.EthernetDevice#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// The superclass check runs first, and then every field here must match, credentials and
		// timeouts included.
		boolean areEqual = super.equals(obj);
		if (!areEqual)
			return false;

		if (!(obj instanceof RCIDevice))
			return false;

		RCIDevice rciDev = (RCIDevice)obj;
		try {
			// With forced false, getDeviceType only returns the cached field and never queries the
			// device, so the catch is a formality and the 3 is ignored.
			if (!areEquals(rciDev.getDeviceType(false,3), getDeviceType(false,3)))
				return false;
		} catch (DeviceException e) {
			return false;
		}
		if (!rciDev.getIp(false).equals(getIp(false)))
			return false;

		if (rciDev.requiresLoginPassword() != requiresLoginPassword())
			return false;

		if (!areEquals(rciDev.getLogin(), getLogin()))
			return false;

		if (!areEquals(rciDev.getPassword(), getPassword()))
			return false;

		if (rciDev.getTelnetPort() != getTelnetPort())
			return false;

		if (rciDev.getTCPTimeout() != getTCPTimeout())
			return false;

		if (rciDev.getRebootTimeout() != getRebootTimeout())
			return false;

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#isConnected()
	 */
	@Override
	public boolean isConnected() {
		// Since RCI does not have a keep-alive system, there is no way to validate the connection
		// without sending an RCI request. Returning true by default.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#supportsDebug()
	 */
	@Override
	public boolean supportsDebug() {
		return true;
	}

	/**
	 * Returns whether or not this device requires login and password.
	 * 
	 * @return true if the device requires login and password, false otherwise.
	 */
	public boolean requiresLoginPassword() {

		// All three conditions must hold; for example, the flag true with login "root" and a null
		// password gives false, so no Authorization header is sent on download.
		if (!requiresLoginPassword || (login == null) || (password == null))
			return false;
		else
			return true;
	}

	/**
	 * Returns the login of the device for log into the device.
	 * 
	 * @return The login of the device.
	 */
	public String getLogin() {
		return login;
	}

	/**
	 * Sets the login of the device for log into the device.
	 * 
	 * @param login Login to set.
	 */
	public void setLogin(String login) {
		this.login = login;
	}

	/**
	 * Returns the password of the device for log into the device.
	 * 
	 * @return The password of the device.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the password of the device for log into the device.
	 * 
	 * @param password Password to set.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the port for the Telnet protocol of this device
	 * 
	 * @return the Telnet port of this device
	 */
	public int getTelnetPort() {
		return telnetPort;
	}

	/**
	 * Returns the TCP timeout of this device.
	 * 
	 * @return the TCP timeout of this device
	 */
	public int getTCPTimeout() {
		return tcpTimeout;
	}

	/**
	 * Returns the RCI handler associated with this device.
	 * 
	 * @return The RCI handler associated with this device
	 */
	@Override
	protected AbstractRCISCIHandler getHandler() {

		// The cached handler is rebuilt whenever the IP, login or password differs from the one it
		// was built with, so a setPassword call takes effect on the next request. A rebuilt
		// handler starts fresh, so any error message held by the old one is lost.
		if (handler != null && handler instanceof RCIHandler) {
			RCIHandler hndl = (RCIHandler)handler;
			if (!areEquals(hndl.getHostIP(), getIp(false)) || !areEquals(hndl.getUser(), getLogin()) || !areEquals(hndl.getPassword(), getPassword()))
				handler = new RCIHandler(getIp(false), getLogin(), getPassword());
		} else
			handler = new RCIHandler(getIp(false), getLogin(), getPassword());

		return handler;
	}

	/**
	 * Gets the RCI handler associated with this device.
	 * 
	 * @return The RCI handler associated with this device
	 */
	private RCIHandler getRCIHandler() {
		// getHandler in this class only ever stores and returns an RCIHandler, so this cast holds
		// unless a subclass overrides getHandler.
		return (RCIHandler)getHandler();
	}

	@Override
	public String getDeviceInfo() {
		// The IP doubles as the device label in the validateConnection messages.
		return getIp(false);
	}

	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getPythonPath()
	 */
	@Override
	public String getPythonPath() {
		// Fixed folder on the device, returned without contacting it.
		return "/WEB/python/";
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getDeviceState(int)
	 */
	@Override
	public Hashtable<String, AbstractRCICommandGroup> getDeviceState(int timeout) throws DeviceException {

		// The handler is fetched once and kept in a local, so the error message read after a null
		// result comes from the same handler that made the request. The methods below follow the
		// same pattern.
		RCIHandler rciHandler = getRCIHandler();
		Hashtable<String, AbstractRCICommandGroup> deviceState = rciHandler.getDeviceState(timeout);
		if (deviceState == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return deviceState;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getDeviceStateString(int)
	 */
	@Override
	public String getDeviceStateString(int timeout) throws DeviceException {

		RCIHandler rciHandler = getRCIHandler();
		String deviceState = rciHandler.getDeviceStateString(timeout);
		if (deviceState == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return deviceState;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getDeviceSettings(int)
	 */
	@Override
	public Hashtable<String, AbstractRCICommandGroup> getDeviceSettings(int timeout) throws DeviceException {

		RCIHandler rciHandler = getRCIHandler();
		Hashtable<String, AbstractRCICommandGroup> deviceSettings = rciHandler.getDeviceSettings(timeout);
		if (deviceSettings == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return deviceSettings;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getDeviceSettingsString(int)
	 */
	@Override
	public String getDeviceSettingsString(int timeout) throws DeviceException {

		RCIHandler rciHandler = getRCIHandler();
		String deviceSettings = rciHandler.getDeviceSettingsString(timeout);
		if (deviceSettings == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return deviceSettings;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getDeviceInfoRequest(int)
	 */
	@Override
	public Hashtable<String, AbstractRCICommandGroup> getDeviceInfoRequest(int timeout) throws DeviceException {

		RCIHandler rciHandler = getRCIHandler();
		Hashtable<String, AbstractRCICommandGroup> deviceInfo = rciHandler.getDeviceInfoRequest(timeout);
		if (deviceInfo == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return deviceInfo;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#isPythonAutostartEnabled(int, int)
	 */
	@Override
	public String isPythonAutostartEnabled(int scriptId, int timeout) throws DeviceException {

		RCIHandler rciHandler = getRCIHandler();
		// The result is a string, not a boolean; only null is treated as failure.
		String isEnabled = rciHandler.getPythonAutostartEnabled(scriptId, timeout);
		if (isEnabled == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return isEnabled;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#enableAutostartPythonScript(int, boolean, int)
	 */
	@Override
	public boolean enableAutostartPythonScript(int scriptId, boolean enable, int timeout) throws DeviceException {

		RCIHandler rciHandler = getRCIHandler();
		// Because a false result throws, this method only ever returns true.
		boolean enabled = rciHandler.enableAutostartPythonScript(scriptId, enable, timeout);
		if (!enabled)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return enabled;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getPythonAutostartCommand(int, int)
	 */
	@Override
	public String getPythonAutostartCommand(int scriptId, int timeout) throws DeviceException {

		RCIHandler rciHandler = getRCIHandler();
		String command = rciHandler.getPythonAutostartCommand(scriptId, timeout);
		if (command == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return command;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#setAutoStartScript(int, boolean, java.lang.String, java.lang.String, int)
	 */
	@Override
	public boolean setAutoStartScript(int scriptId, boolean enabled, String command, String onExit, int timeout) throws DeviceException {

		RCIHandler rciHandler = getRCIHandler();
		boolean responseOK = rciHandler.setAutostartPythonScript(scriptId, enabled, command, onExit, timeout);
		if (!responseOK)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return responseOK;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getiDigiConfiguration(int)
	 */
	@Override
	public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration(int timeout) throws DeviceException {
		RCIHandler rciHandler = getRCIHandler();
		Hashtable<String, AbstractRCICommandGroup> iDigiSettings = rciHandler.getiDigiConfiguration(timeout);
		if (iDigiSettings == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return iDigiSettings;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#setiDigiConfiguration(boolean, java.lang.String, java.lang.String, int, int, int)
	 */
	@Override
	public boolean setiDigiConfiguration(boolean enabled, String server, String connectionType,
			int reconnectTimeout, int index, int timeout) throws DeviceException {
		RCIHandler rciHandler = getRCIHandler();
		boolean responseOK = rciHandler.setiDigiConfiguration(enabled, server, connectionType, reconnectTimeout, index, timeout);
		if (!responseOK)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return responseOK;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#setNetworkConfiguration(boolean, java.lang.String, java.lang.String, java.lang.String, int)
	 */
	@Override
	public boolean setNetworkConfiguration(boolean dhcpConfiguration, String ipAddress, String subnetMask, String gatewayIp, int timeout) throws DeviceException {
		RCIHandler rciHandler = getRCIHandler();
		boolean responseOK = rciHandler.setNetworkConfiguration(dhcpConfiguration, ipAddress, subnetMask, gatewayIp, timeout);
		if (!responseOK)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return responseOK;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getNetworkConfiguration(int)
	 */
	@Override
	public Hashtable<String, AbstractRCICommandGroup> getNetworkConfiguration(int timeout) throws DeviceException {
		RCIHandler rciHandler = getRCIHandler();
		Hashtable<String, AbstractRCICommandGroup> networkSettings = rciHandler.getNetworkConfiguration(timeout);
		if (networkSettings == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return networkSettings;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#validateConnection(int)
	 */
	@Override
	public boolean validateConnection(int timeout) throws DeviceException {
		// -1 means use this device's own TCP timeout.
		if (timeout == -1)
			timeout = tcpTimeout;

		InetAddress in = null;
		String msg = "";
		boolean reachable = false;
		try {
			in = InetAddress.getByName(getIp(false));
			// For example, tcpTimeout 10 gives a 5000 ms ping wait, while the RCI test below uses
			// the timeout argument.
			reachable = in.isReachable(tcpTimeout * 500); //it is multiplied by 1000 to convert timeout seconds to ms and divided by 2 to set half the socket timeout
			// Both checks must pass. If the host is reachable but the test request fails,
			// sendRCITest throws and the DeviceException branch builds the message.
			if (reachable && sendRCITest(timeout) != null)
				return true;
			msg = buildErrorMessage("Error while trying to connect.");
		} catch (UnknownHostException e) {
			reachable = false;
			msg = buildErrorMessage(e.getMessage());
		} catch (IOException e) {
			reachable = false;
			msg = buildErrorMessage(e.getMessage());
		} catch (DeviceException e) {
			reachable = false;
			// Authentication failures are recognised only by text in the message, and the reply
			// depends on whether credentials were configured.
			if (e.getMessage().contains("Connection requires authentication") || (e.getMessage().contains("401"))) {
				if (requiresLoginPassword())
					msg = "'" + getDeviceInfo() + "' login/password incorrect.";
				else
					msg = "'" + getDeviceInfo() + "' needs login/password.";
			} else
				msg = e.getMessage();
		}
		// Reached on every failure path, so this method either returns true or throws; it never
		// returns false.
		throw new DeviceException(msg);
	}

	/**
	 * Sends an empty RCI "test" request.
	 * 
	 * @param timeout Timeout for the test
	 * 
	 * @return The reply to the test request
	 * 
	 * @throws DeviceException If the request fails
	 */
	private String sendRCITest(int timeout) throws DeviceException {
		// An empty request body generated with argument 0 serves only to prove that the device
		// answers RCI.
		return sendRCIRequest(AbstractRCISCIHandler.generateRCIRequest("", 0), timeout);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getDeviceType(boolean, int)
	 */
	@Override
	public String getDeviceType(boolean forced, int timeout) throws DeviceException {

		// Unforced calls return the cached model, which may be null. A forced call overwrites the
		// cache with the handler's answer, even when that answer is null and an exception follows.
		if (!forced)
			return deviceType;
		RCIHandler rciHandler = getRCIHandler();
		deviceType = rciHandler.getDeviceType(timeout);
		if (deviceType == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return deviceType;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#restoreFactoryDefaults(int)
	 */
	@Override
	public boolean restoreFactoryDefaults(int timeout) throws DeviceException {

		RCIHandler rciHandler = getRCIHandler();
		boolean success = rciHandler.setFactoryDefaults(timeout);
		if (!success)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return success;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#reboot(int)
	 */
	@Override
	public boolean reboot(int timeout) throws DeviceException {

		RCIHandler rciHandler = getRCIHandler();
		boolean success = rciHandler.rebootDevice(timeout);
		if (!success)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return success;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#executePythonScript(java.lang.String, java.lang.String[], boolean, int)
	 */
	@Override
	public boolean executePythonScript(String path, String[] args, boolean waitToFinish, int launchTimeout) throws DeviceException {
		// Delegates unchanged to EthernetDevice.
		return super.executePythonScript(path, args, waitToFinish, launchTimeout);
	}

	@Override
	public ArrayList<MeshElement> discoverXBeeDevices(String module, String channel, String pan, int timeout) throws DeviceException {
		RCIHandler rciHandler = getRCIHandler();
		ArrayList<MeshElement> elements = rciHandler.discoverXBeeDevices(module, channel, pan, timeout);
		if (elements == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return elements;
	}

	@Override
	public HashMap<String, DiaDevice> channelDump(String discoverModuleID, int timeout) throws DeviceException {

		RCIHandler rciHandler = getRCIHandler();
		HashMap<String, DiaDevice> diaElements = rciHandler.channelDump(discoverModuleID, timeout);
		if (diaElements == null) 
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return diaElements;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#sendRCIRequest(java.lang.String, int)
	 */
	@Override
	public String sendRCIRequest(String rciRequest, int timeout) throws DeviceException {

		RCIHandler rciHandler = getRCIHandler();
		String reply = null;
		String errorMsg = null;
		try {
			// Any exception is caught so the handler's message can be preferred. For example, an
			// empty handler message and an exception message "timeout" give "Error sending RCI
			// request > timeout".
			reply = rciHandler.sendRequest(rciRequest, timeout);
		} catch (Exception e) {
			errorMsg = rciHandler.getErrorMessage();
			if (errorMsg == null || errorMsg.length() == 0) 
				errorMsg = e.getMessage();
			errorMsg = "Error sending RCI request" + " > " + errorMsg;
		}
		// With no exception but a null reply, errorMsg is still null, so the handler's message is
		// used instead.
		if (reply == null) {
			if (errorMsg == null || errorMsg.length() == 0)
				errorMsg = rciHandler.getErrorMessage();
			throw new DeviceException(buildErrorMessage(errorMsg));
		}
		return reply;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getFileList(java.lang.String, int)
	 */
	@Override
	public HashMap<String, Object> getFileList(String path, int timeout) throws DeviceException {

		RCIHandler rciHandler = getRCIHandler();
		HashMap<String, Object> response = rciHandler.getFileList(path, timeout);
		if (response == null)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));

		return response;

	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#uploadFile(java.io.File, java.lang.String, int)
	 */
	@Override
	public boolean uploadFile(File file, String destination, int timeout) throws DeviceException {
		// The destination's parent becomes the upload folder; for example, "/WEB/python/app.py"
		// gives "/WEB/python", then "/WEB/python/". A bare file name has no parent and is
		// rejected.
		String path = new File(destination).getParent();
		if (path == null)
			throw new DeviceException(buildErrorMessage("No directory in file path " + destination));
		// quoteReplacement turns the backslash into an escaped regex, so every single backslash
		// becomes a forward slash.
		path = path.replaceAll(Matcher.quoteReplacement("\\"), "/");
		if (path != null && !path.endsWith("/"))
			path = path + "/";
		try {
			boolean responseOK = false;
			// Each attempt builds a fresh transfer, and the loop ends on the first success or
			// after RETRIES_PER_FILE attempts.
			int retries = TransferHttpPostFile.RETRIES_PER_FILE;
			while (!responseOK && retries > 0) {
				TransferHttpPostFile transfer = new TransferHttpPostFile(this,
						path, timeout);
				responseOK = transfer.startTransfer(file, false, timeout);

				try {
					// A short pause between attempts; an interrupt only cuts the pause short.
					Thread.sleep(100);
				} catch (InterruptedException e) {}

				boolean hasError = transfer.getErrorMessage() != null && transfer.getErrorMessage().length() > 0;
				// A success that comes with an error message is confirmed by checking that the
				// file exists in the folder that downloadMap maps this path to. An error without
				// success throws at once, with no further retries.
				if (responseOK && hasError) // post was reported, check the file really is there
					responseOK = TransferHttpPostFile.fileExists(getIp(false),
							TransferHttpPostFile.downloadMap.get(path), file.getName());
				else if (hasError)
					throw new DeviceException(buildErrorMessage("Error uploading file " + file.getName() +
							" > " + transfer.getErrorMessage()));
				transfer = null;
				retries--;
			}
			// Every attempt ran without a confirmed success.
			if (!responseOK)
				throw new DeviceException(buildErrorMessage("Error uploading file " + file.getName()));
			return true;
		} catch (MalformedURLException e) {
			throw new DeviceException(buildErrorMessage("Error uploading file " + file.getName() +
					" > " + e.getMessage()));
		} catch (IOException e) {
			throw new DeviceException(buildErrorMessage("Error uploading file " + file.getName() +
					" > " + e.getMessage()));
		}
	}

	@Override
	public boolean downloadFile(String fromFilePath, File toFile, int timeout) throws DeviceException {

		// The source's parent folder is normalised to forward slashes with a trailing slash,
		// swapped for its downloadMap entry if one exists, and joined back to the file name. For
		// example, "/WEB/python/a.py" with no mapping stays "/WEB/python/a.py".
		File sourceFile = new File(fromFilePath);
		String path = sourceFile.getParent();
		if (path == null)
			throw new DeviceException(buildErrorMessage("No directory in file path " + fromFilePath));

		path = path.replaceAll(Matcher.quoteReplacement("\\"), "/");
		if (!path.endsWith("/"))
			path = path + "/";
		String mappedFolder = TransferHttpPostFile.downloadMap.get(path);
		if (mappedFolder != null)
			path = mappedFolder;

		path = new File(path, sourceFile.getName()).toString();
		path = path.replaceAll(Matcher.quoteReplacement("\\"), "/");

		try {
			// The URL is built before the IP check, so a null IP yields a URL containing "null",
			// but the check below throws before any connection is opened.
			URL targetUrl = new URL("http://"+getIp(false)+path);
			if (getIp(false) == null || getIp(false).length() == 0)
				throw new DeviceException(buildErrorMessage("Error downloading file " + fromFilePath +
						". Invalid URL"));

			URLConnection urlc = targetUrl.openConnection();
			// Sends Basic credentials only when requiresLoginPassword() holds.
			if (requiresLoginPassword())
				urlc.setRequestProperty("Authorization", "Basic " + Base64Utils.encodeString(getLogin() + ":" + getPassword()));
			// The timeout is taken as seconds and applied to connecting only; no read timeout is
			// set here.
			urlc.setConnectTimeout(timeout * 1000);
			InputStream is = urlc.getInputStream();
			BufferedInputStream inputStream = new BufferedInputStream(is);
			FileOutputStream fos = new FileOutputStream(toFile);
			BufferedOutputStream outputStream = new BufferedOutputStream(fos);

			urlc.getContentLength();

			byte[] buffer = new byte[10240];
			int length;

			int b = 0;
			// Each pass copies one byte and then up to 10240 more. The loop stops when either read
			// reports the end of the stream.
			while ((b = inputStream.read()) != -1) {
				outputStream.write(b);
				if ((length = inputStream.read(buffer)) < 0)
					break;
				outputStream.write(buffer, 0, length);
			}
			// The flush pushes buffered bytes into fos before fos is closed.
			outputStream.flush();
			inputStream.close();
			fos.close();
			is.close();
			return true;
		} catch (MalformedURLException e) {
			throw new DeviceException(buildErrorMessage("Error downloading file " + fromFilePath +
					" > " + e.getMessage()));
		} catch (IOException e) {
			String errMsg;
			// A redirect loop is reported as an authentication failure.
			if (e.getMessage() != null && e.getMessage().contains("redirected too many"))
				errMsg = "Connection requires authentication. User or password not valid.";
			else
				errMsg = e.getMessage();
			throw new DeviceException(buildErrorMessage("Error downloading file " + fromFilePath +
					" > " + errMsg));
		}
	}

	@Override
	public boolean deleteFile(String filePath, int timeout) throws DeviceException {

		RCIHandler rciHandler = getRCIHandler();
		boolean response = rciHandler.removeFile(filePath, timeout);
		if (!response)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return response;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#downloadFolder(java.lang.Object, java.io.File, int)
	 */
	@Override
	public boolean downloadFolder(Object folder, File toFile, int timeout) {
		// Not supported for this device; returns false without contacting it.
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

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#uploadFirmware(java.io.File, int)
	 */
	@Override
	public boolean uploadFirmware(File firmwareFile, int timeout) throws DeviceException {
		try {
			boolean responseOK = false;
			// A fixed five attempts, independent of the TransferHttpPostFile retry constant used
			// for files.
			int retries = 5;
			TransferHttpPostFile transfer = null;
			while (!responseOK && retries > 0) {
				// Fixed form, field, page and folder paths for the firmware post.
				transfer = new TransferHttpPostFile(this,
						"/Forms/upgrade_firmware_new_1", "firmware", 
						"/admin/upgrade_firmware_new.htm", "/FS/WEB/python/", timeout);
				// Unlike uploadFile, no error message is checked between attempts; only the
				// boolean result decides whether to retry.
				responseOK = transfer.startFirmwareTransfer(firmwareFile, timeout);

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					;
				}
				retries--;
			}
			// The loop runs at least once, so transfer is set here and the message comes from the
			// last attempt.
			if (!responseOK)
				throw new DeviceException(buildErrorMessage("Error uploading firmware " + firmwareFile.getName() +
						" > " + transfer.getErrorMessage()));
			return true;
		} catch (MalformedURLException e) {
			throw new DeviceException(buildErrorMessage("Error uploading firmware " + firmwareFile.getName() +
					" > " + e.getMessage()));
		} catch (IOException e) {
			throw new DeviceException(buildErrorMessage("Error uploading firmware " + firmwareFile.getName() +
					" > " + e.getMessage()));
		}
	}

	@Override
	public boolean uploadXBeeFirmware(File firmwareFile, int timeout) throws DeviceException {
		RCIHandler rciHandler = getRCIHandler();
		// Delegates to the handler; false becomes a DeviceException carrying the handler's
		// message.
		boolean response = rciHandler.updateXBeeFirmware(firmwareFile, timeout);
		if (!response)
			throw new DeviceException(buildErrorMessage(rciHandler.getErrorMessage()));
		return response;
	}
}
