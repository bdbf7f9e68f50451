package com.pelviza.device.core.model;

import com.pelviza.device.core.DeviceException;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.MeshElement;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Operations shared by devices on either connection stack. A type is one byte: bit 0x80 selects
 * the stack and the low four bits the subtype.
 */
public interface IDevice {
	
	/**
	 * Connection-stack bit of the type. getConnectionType returns one of these two values.
	 */
	public static final int ETHERNET_CONNECTION = 0x00;
	public static final int CWC_CONNECTION = 0x80;

	/**
	 * Constant value for a RCI device of the Ethernet connection stack.
	 */
	public static final int RCI_DEVICE_SUBTYPE = 1;
	/**
	 * Constant value for a Addp device of the Ethernet connection stack.
	 */
	public static final int ADDP_DEVICE_SUBTYPE = 2;
	/**
	 * Constant value for a SCI device of the Ethernet connection stack.
	 */
	public static final int SCI_DEVICE_SUBTYPE = 3;
	/**
	 * Constant value for a transport device of the Ethernet connection stack.
	 */
	public static final int TRANSPORT_DEVICE_SUBTYPE = 4;
	/**
	 * Constant value for a Linux gateway of the Ethernet connection stack.
	 */
	public static final int LINUX_GATEWAY_DEVICE_SUBTYPE = 5;
	
	/**
	 * Constant value for an AT device of the CWC connection stack.
	 */
	public static final int AT_DEVICE_SUBTYPE = 1;

	/**
	 * Constant value for a MCI device of the CWC connection stack.
	 */
	public static final int MCI_DEVICE_SUBTYPE = 2;

	/**
	 * Full types are RCI 0x01, SCI 0x03, MCI 0x82, AT 0x81, ADDP 0x02, TRANSPORT 0x04 and
	 * LINUX_GATEWAY 0x05. ETHERNET_CONNECTION is 0, so each Ethernet type equals its subtype.
	 */
	public static final int RCI_DEVICE_TYPE = ETHERNET_CONNECTION | RCI_DEVICE_SUBTYPE;
	/**
	 * Each name matches the TYPE_NAMES entry at the same subtype index in CWCDevice or
	 * EthernetDevice.
	 */
	public static final String RCI_DEVICE_TYPE_NAME = "RCI";
	public static final int SCI_DEVICE_TYPE = ETHERNET_CONNECTION | SCI_DEVICE_SUBTYPE;
	public static final String SCI_DEVICE_TYPE_NAME = "SCI";
	public static final int MCI_DEVICE_TYPE = CWC_CONNECTION | MCI_DEVICE_SUBTYPE;
	public static final String MCI_DEVICE_TYPE_NAME = "MCI";
	public static final int AT_DEVICE_TYPE = CWC_CONNECTION | AT_DEVICE_SUBTYPE;
	public static final String AT_DEVICE_TYPE_NAME = "AT";
	public static final int ADDP_DEVICE_TYPE = ETHERNET_CONNECTION | ADDP_DEVICE_SUBTYPE;
	public static final String ADDP_DEVICE_TYPE_NAME = "ADDP";
	public static final int TRANSPORT_DEVICE_TYPE = ETHERNET_CONNECTION | TRANSPORT_DEVICE_SUBTYPE;
	public static final String TRANSPORT_DEVICE_TYPE_NAME = "TRANSPORT";
	public static final int LINUX_GATEWAY_DEVICE_TYPE = ETHERNET_CONNECTION | LINUX_GATEWAY_DEVICE_SUBTYPE;
	public static final String LINUX_GATEWAY_DEVICE_TYPE_NAME = "LINUX_GATEWAY";
	
	/**
	 * Upper bound for reboot timeouts. The defaults are 15 in CWCDevice, 30 in DigiDevice and 60
	 * in EthernetDevice.
	 */
	public static final int MAX_REBOOT_TIMEOUT = 240;

	/**
	 * The full type byte: connection bit plus subtype.
	 */
	public int getType();
	
	/**
	 * Name of the subtype alone. It is null when the subtype has no entry.
	 */
	public String getTypeName();

	/**
	 * Returns ETHERNET_CONNECTION or CWC_CONNECTION.
	 */
	public int getConnectionType();

	public String getSymbolicName();
	
	public void setSymbolicName(String name);
	
	/**
	 * DigiDevice.buildErrorMessage puts this in its "Device:" line.
	 */
	public String getDeviceInfo();

	/**
	 * Gets the reboot timeout of the device.
	 * 
	 * @return Reboot timeout of the device.
	 */
	public int getRebootTimeout();

	public boolean supportsDebug();
	
	/**
	 * In DigiDevice, false returns the stored value without a query, and true queries the device
	 * and replaces it. The same holds for the boolean getters below.
	 */
	public String getIp(boolean cached);
	
	public String getGateway(boolean cached);
	
	public String getSubnetMask(boolean cached);
	
	public boolean usesDHCP(boolean cached);
	
	public String getMacAddress(boolean cached);
	
	/**
	 * CWCDevice returns "<type>_<port>" here instead of the description setting.
	 */
	public String getDeviceDescription(boolean cached);
	
	/**
	 * DigiDevice strips a "0x" prefix and formats the ID differently for CWC devices.
	 */
	public String getDeviceID(boolean cached);
	
	public String getFirmwareVersion(boolean cached);

	/**
	 * Both CWCDevice and DigiDevice.DEFAULT_PYTHON_PATH give "/WEB/python/".
	 */
	public String getPythonPath();
	
	/**
	 * Return the image to display associated to the device
	 * @return the image to display
	 */
	public URL getImageURL();

	/**
	 * Test if the device is connected
	 * 
	 * @return if the device is connected
	 * 
	 */
	public boolean isConnected();
	
	/**
	 * Returns the state of the device.
	 * 
	 * @param timeout The timeout in seconds.
	 * 
	 * @return Hashtable containing the state of the device categorized by groups. All commands inside
	 * each group contain its value.
	 * 
	 * @throws DeviceException if an error occurs while obtaining the state.
	 * 
	 * @see #getDeviceStateString(int)
	 */
	public Hashtable<String, AbstractRCICommandGroup> getDeviceState(int timeout) throws DeviceException;

	/**
	 * Returns the state of the device.
	 * 
	 * @param timeout The timeout in seconds.
	 * 
	 * @return String containing the state of the device in xml format.
	 * 
	 * @throws DeviceException if an error occurs while obtaining the state.
	 * 
	 * @see #getDeviceState(int)
	 * @see #getDeviceSettings(int)
	 */
	public String getDeviceStateString(int timeout) throws DeviceException;

	/**
	 * Returns the settings of the device.
	 * 
	 * @param timeout The timeout in seconds.
	 * 
	 * @return Hashtable containing the settings of the device categorized by groups. All commands inside
	 * each group contain its value.
	 * 
	 * @throws DeviceException if an error occurs while obtaining the settings.
	 * 
	 * @see #getDeviceSettingsString(int)
	 * @see #getDeviceState(int)
	 */
	public Hashtable<String, AbstractRCICommandGroup> getDeviceSettings(int timeout) throws DeviceException;

	/**
	 * Returns the settings of the device.
	 * 
	 * @param timeout The timeout in seconds.
	 * 
	 * @return String containing the settings of the device in xml format.
	 * 
	 * @throws DeviceException if an error occurs while obtaining the settings.
	 * 
	 * @see #getDeviceSettings(int)
	 * @see #getDeviceStateString(int)
	 */
	public String getDeviceSettingsString(int timeout) throws DeviceException;

	/**
	 * Sends a query_state and query_setting requests to the device to get its information.
	 * 
	 * @param timeout The timeout for the request in seconds.
	 * 
	 * @return Hashtable containing the information of the device categorized by groups. All 
	 * commands inside each group contain its value.
	 * 
	 * @throws DeviceException if an error occurs while obtaining the device information.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getDeviceInfoRequest(int timeout) throws DeviceException;

	/**
	 * Determines whether the autoStartScript of the specified line is enabled or not, and its associated command.
	 * 
	 * @param line The line of the settings to consult.
	 * @param timeout The timeout in seconds to get the enabled state.
	 * 
	 * @return The line value of autoStartScript. Null if there is no operation.
	 * 
	 * @throws DeviceException if there is an error retrieving the autoStart group.
	 * 
	 * @see #getPythonAutostartCommand(int, int)
	 * @see #enableAutostartPythonScript(int, boolean, int)
	 * @see #setAutoStartScript(int, boolean, String, String, int)
	 * @see #executePythonScript(String, String[], boolean, int)
	 */
	public String isPythonAutostartEnabled(int line, int timeout) throws DeviceException;

	/**
	 * Enables or disables the specified line of the autoStartScript of the device.
	 * 
	 * @param line The line of the autoStart group to set into the device.
	 * @param enable {@code true} to enable the autoStart group, {@code false} otherwise.
	 * @param timeout The timeout in seconds to enable/disable the autoStart group.
	 * 
	 * @return {@code true} if the autoStart group of the device has been modified. {@code false} if there is an error
	 * while modifying the autoStart group.
	 * 
	 * @throws DeviceException if there is an error modifying the autoStart group.
	 * 
	 * @see #getPythonAutostartCommand(int, int)
	 * @see #isPythonAutostartEnabled(int, int)
	 * @see #setAutoStartScript(int, boolean, String, String, int)
	 * @see #executePythonScript(String, String[], boolean, int)
	 */
	public boolean enableAutostartPythonScript(int line, boolean enable, int timeout) throws DeviceException;

	/**
	 * Returns the associated command of the line of the autoStartScript of the device.
	 * 
	 * @param line The line of the settings to consult.
	 * @param timeout The timeout in seconds to get the command of the autoStartScript of the device.
	 * 
	 * @return The command of the autoStartScript of the device. {@code null} if there is no operation.
	 * 
	 * @throws DeviceException if there is an error retrieving the autoStart group.
	 * 
	 * @see #enableAutostartPythonScript(int, boolean, int)
	 * @see #isPythonAutostartEnabled(int, int)
	 * @see #setAutoStartScript(int, boolean, String, String, int)
	 * @see #executePythonScript(String, String[], boolean, int)
	 */
	public String getPythonAutostartCommand(int line, int timeout) throws DeviceException;

	/**
	 * Configures the auto start script group of the device.
	 * 
	 * @param line The line of the auto start group to set into the device.
	 * @param enable {@code true} to enable the auto start group, {@code false} otherwise.
	 * @param command The command of the auto start group to set into the device.
	 * @param monitor The progress monitor.
	 * @param timeout The timeout in seconds to set the auto start group into the device.
	 * 
	 * @return {@code true} if the command has been successfully set into the device, {@code false} otherwise.
	 * 
	 * @throws DeviceException if there is an error modifying the auto start group.
	 * 
	 * @see #enableAutostartPythonScript(int, boolean, int)
	 * @see #getPythonAutostartCommand(int, int)
	 * @see #isPythonAutostartEnabled(int, int)
	 * @see #executePythonScript(String, String[], boolean, int)
	 * 
	 */
	public boolean setAutoStartScript(int line, boolean enable, String command, String monitor, int timeout) throws DeviceException;

	public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration(int timeout) throws DeviceException;
	
	public boolean setiDigiConfiguration(boolean enable, String server, String passwd, int keepAlive, int connTimeout, int timeout) throws DeviceException;

	/**
	 * DigiDevice reads ip, gateway, subnet and dhcp from the "boot" group of this result, so the
	 * group must be returned under that key.
	 */
	public Hashtable<String, AbstractRCICommandGroup> getNetworkConfiguration(int timeout) throws DeviceException;

	public boolean setNetworkConfiguration(boolean useDHCP, String ip, String subnetMask, String gateway, int timeout) throws DeviceException;

	/**
	 * Get the device supported descriptors list
	 * @param timeout
	 *            The timeout in seconds to get the descriptors list
	 * @return the device descriptors list
	 * @throws DeviceException
	 */
	public String getDescriptorsList(int timeout) throws DeviceException;

	/**
	 * Returns the supported query_settings descriptor
	 * @param timeout
	 *            The timeout in seconds to get the query setting descriptor
	 * @throws DeviceException
	 * */
	public String getQuerySettingDescriptor(int timeout) throws DeviceException;
	
	/**
	 * Returns the supported query_state descriptor
	 * @param timeout
	 *            The timeout in seconds to get the query state descriptor
	 * @return the query state descriptor
	 * @throws DeviceException
	 * */
	public String getQueryStateDescriptor(int timeout) throws DeviceException;

	/**
	 * Tests the device connection. 
	 * 
	 * @param timeout The timeout in seconds for the test connection.
	 * 
	 * @throws DeviceException if the test connection fails. 
	 */
	public boolean validateConnection(int timeout) throws DeviceException;

	/** 
	 * Returns the type of device based on its product and platform 
	 * numbers like ConnectPort X2, Wi9C, Connect ME, etc.
	 * 
	 * @param force Boolean to force the 'get' operation even if the information 
	 * 		has been already gotten before.
	 * @param timeout The timeout in seconds to read the product type.
	 * 
	 * @return The type of device based on its product and platform 
	 * numbers like ConnectPort X2, Wi9C, Connect ME, etc.
	 * 
	 * @throws DeviceException if an error occurs while consulting the product type.
	 */
	public String getDeviceType(boolean force, int timeout) throws DeviceException;

	/**
	 * Restores the device to its factory settings.
	 * 
	 * @param timeout The timeout in seconds for the operation.
	 * 
	 * @return {@code true} if the operation is successful, {@code false} otherwise.
	 * 
	 * @throws DeviceException if there is an timeout or error obtaining the device response.
	 */
	public boolean restoreFactoryDefaults(int timeout) throws DeviceException;
	
	/**
	 * EthernetDevice.executePythonScript calls this with the same timeout, after writing the auto
	 * start line, and returns its result.
	 */
	public boolean reboot(int timeout) throws DeviceException ;

	/**
	 * The path comes first, then the arguments, which are appended with spaces. The flag decides
	 * whether to reboot. EthernetDevice writes the command to auto start line 0.
	 */
	public boolean executePythonScript(String scriptPath, String[] args, boolean auto, int timeout) throws DeviceException;

	/**
	 * Discovers the XBee devices of the given XBee network controller.
	 * 
	 * <p>This operation consults the <b>'xbee_discovery_result'</b> setting to obtain the resultant list.</p>
	 * 
	 * <p>Important to consider that the 'NI' property of every discovered device must be set in order to create 
	 * their configurations and display all information properly.</p>
	 * 
	 * @return The list of the discovered devices of the network. {@code null} if 
	 * 	there is an error getting the discovered devices.
	 * 
	 * @throws DeviceException
	 * 			if there is a timeout waiting for the discovered XBee devices or an
	 * 			error parsing the request’s answer.
	 * 
	 * @see DiaDevice
	 * @see MeshElement
	 */
	public ArrayList<MeshElement> discoverXBeeDevices(String channel, String panID, String discoveryMethod,
			int timeout) throws DeviceException;
	
	/**
	 * Requests the neighbors of a device in an existing channel.
	 * 
	 * <p>This operation consults the <b>'channel_dump_result'</b> setting to obtain the resultant list.</p>
	 * 
	 * <p>Important to consider that the 'NI' property of every discovered device must be set in order to create 
	 * their configurations and display all information properly.</p>
	 * 
	 * @param channel The name of the inspected channel.
	 * 
	 * @return A map with the neighbor devices. {@code null} in case of error.
	 * 
	 * @throws DeviceException
	 * 			if there is a timeout waiting for the discovered XBee devices or an
	 * 			error parsing the request’s answer.
	 * 
	 * @see DiaDevice
	 * @see MeshElement
	 */
	public HashMap<String, DiaDevice> channelDump(String channel, int timeout) throws DeviceException;

	/**
	 * Callers pass a complete <rci_request version="1.1"> document and get the raw reply text
	 * back. DigiDevice callers use timeouts of 3, 6 or 10 seconds.
	 */
	public String sendRCIRequest(String message, int timeout) throws DeviceException;

	/**
	 * Gets a list of files of a folder in the device's file system.
	 * 
	 * @param folderName The path of the folder.
	 * 
	 * @param timeout The timeout in seconds to get the file list of the specified folder.
	 * 
	 * @return Map of the files within the specified folder.
	 * 
	 * @throws DeviceException if there is a timeout or error while obtaining the folder.
	 */
	public HashMap<String, Object> getFileList(String folderName, int timeout) throws DeviceException;
	
	/**
	 * Uploads a file to the device.
	 *
	 * @param fileToUpload The file to be uploaded.
	 * @param targetPath The path in the device file system where the file will be uploaded.
	 * @param timeout The timeout in seconds to upload the file to the device.
	 *
	 * @return {@code true} if the file is successfully uploaded to the device,
	 * {@code false} otherwise.
	 */
	public boolean uploadFile(File fileToUpload, String targetPath, int timeout) throws DeviceException;

	/**
	 * Downloads a file from the device file system.
	 *
	 * @param targetPath The path of the file to download.
	 * @param targetFile The local file to download to.
	 * @param timeout The timeout in seconds to download the file from the device.
	 *
	 * @return {@code true} if the file was successfully download, {@code false} otherwise.
	 */
	public boolean downloadFile(String targetPath, File targetFile, int timeout) throws DeviceException;

	/**
	 * Downloads a folder from the device file system.
	 *
	 * @param targetPath The folder to download.
	 * @param targerDir The local directory to download to.
	 * @param timeout The timeout in seconds to download the folder from the device.
	 *
	 * @return {@code true} if the folder was successfully download, {@code false} otherwise.
	 */
	public boolean downloadFolder(Object targetPath, File targerDir, int timeout);

	/**
	 * Deletes a file from the device file system.
	 *
	 * @param targetPath The path of the file to delete.
	 * @param timeout The timeout in seconds to delete the file from the device.
	 *
	 * @return {@code true} if the file was successfully deleted, {@code false} otherwise.
	 */
	public boolean deleteFile(String targetPath, int timeout) throws DeviceException;

	/**
	 * Deletes a folder from the device file system.
	 *
	 * @param path The path of the folder to delete.
	 * @param timeout The timeout in seconds to delete the folder from the device.
	 *
	 * @return {@code true} if the folder was successfully deleted, {@code false} otherwise.
	 */
	public boolean deleteFolder(String path, int timeout);

	/**
	 * Creates a folder in the device file system.
	 *
	 * @param path The path of the folder to create.
	 * @param timeout The timeout in seconds to create the folder in the device.
	 *
	 * @return {@code true} if the folder was successfully created, {@code false} otherwise.
	 */
	public boolean createFolder(String path, int timeout);

	/**
	 * Uploads the given file to the device in order to update its firmware immediately.
	 * 
	 * @param file The firmware image file.
	 * @param timeout The timeout in seconds to upload the firmware to the device.
	 * 
	 * @return {@code true} if the firmware is successfully uploaded to the device, 
	 * {@code false} otherwise.
	 * 
	 * @throws DeviceException if an error occurs during the upload process or there is a timeout.
	 */
	public boolean uploadFirmware(File file, int timeout) throws DeviceException;
	
	/**
	 * Uploads the given file to the device in order to update its XBee device firmware immediately.
	 * 
	 * @param firmwareFile The XBee firmware file.
	 * @param timeout The timeout in seconds to upload the firmware to the XBee device.
	 * 
	 * @return {@code true} if the firmware is successfully uploaded to the XBee device, 
	 * {@code false} otherwise.
	 * 
	 * @throws DeviceException if an error occurs during the upload process or there is a timeout.
	 */
	public boolean uploadXBeeFirmware(File firmwareFile, int timeout) throws DeviceException;
}
