package com.pelviza.device.core.model;

import com.pelviza.device.DeviceImages;
import com.pelviza.device.DevicePlugin;
import com.pelviza.device.core.DeviceException;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.groups.BootSettingsGroup;
import com.pelviza.workbench.rci.groups.ManagementGlobalSettingGroup;
import com.pelviza.workbench.rci.groups.SystemSettingGroup;

import java.net.URL;
import java.util.Hashtable;

/**
 * Base class for Digi devices.
 */
public abstract class DigiDevice implements IDevice {

	public final static String NOT_APPLICABLE = "NA";
	
	private final String HEX_PREFIX = "0x";
	
	public static final String DEFAULT_PYTHON_PATH = "/WEB/python/";

	/**
	 * Defaults to subtype 1 with no connection bit, which is an Ethernet RCI device (0x01).
	 */
	protected int type = RCI_DEVICE_SUBTYPE;
	protected String symbolicName = "";
	
	/*
	 *  To avoid sending unnecessary queries to the device this information
	 *  is stored in the next attributes so it is only retrieved once.
	 */
	protected String deviceType = null;
	protected String description = null;
	protected String deviceID = null;
	protected String firmware = null;
	protected String mac = null;
	protected String ip = null;
	protected String gateway = null;
	protected String subnetMask = null;
	protected boolean useDHCP = false;
	protected int rebootTimeout = 30;

	/**
	 * Returns the device type.
	 * 
	 * @return The device type.
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Return all available device proxies type names
	 * @return array of type names
	 */
	protected abstract String[] getTypeNames();

	/**
	 * Return all available device proxies type image keys
	 * @return array of type image keys
	 */
	protected abstract String[] getImageKeys();
	
	/**
	 * Gets the connection stack.
	 * 
	 * @return The connection stack.
	 */
	public int getConnectionType(){
		// Keeps only the connection-stack bit: 0x80 for CWC, 0x00 for Ethernet. For example, 0x82
		// gives 0x80.
		return getType() & CWC_CONNECTION;
	}
	
	/**
	 * Get a description of the type of device (subtype)
	 * @return type name 
	 */
	public String getTypeName(){
		// The low four bits select the subtype. For example, type 0x82 gives index 2, which is
		// "MCI" in CWCDevice's names. An out-of-range index returns null.
		int index = getType() & 0x0F;
		if (index > -1 && index < getTypeNames().length)
			return getTypeNames()[index];
		return null;
	}	
	
	/**
	 * Get the url to the icon image of a device (subtype)
	 * @return the image to display
	 */
	public URL getImageURL(){
		// Uses the same index as getTypeName. A subtype past the end of the image key array yields
		// null. For example, LINUX_GATEWAY (5) in EthernetDevice has only five keys, indices 0 to
		// 4.
		int index = getType() & 0x0F;
		if (index > -1 && index < getImageKeys().length)
			return  DeviceImages.getImageURL(getImageKeys()[index]);
		return null;
	}

	/**
	 * Checks whether the given object is equal to this one.
	 * 
	 * @param obj Object that will be tested.
	 * 
	 * @return {@code true} if the two objects are equal, {@code false} otherwise.
	 */
	@Override
	public boolean equals(Object obj) {
		// Objects that are not a DigiDevice fall back to Object.equals, which compares identity.
		if (!(obj instanceof DigiDevice))
			return super.equals(obj);
		DigiDevice dev = (DigiDevice) obj;
		// Equality depends only on the type value, so two distinct devices of the same kind
		// compare equal.
		if (dev.getConnectionType() == getConnectionType()
				&& dev.getType() == getType())
			return true;
		return false;
	}
	
	/**
	 * Returns the symbolic name for this device.
	 * @return name the symbolic name of the device
	 * */
	public String getSymbolicName() {
		return symbolicName;
	}

	/**
	 * Sets the symbolic name for this device.
	 * @param name the symbolic name to set to the device
	 */
	public void setSymbolicName(String name) {
		symbolicName = name;
	}
	
	/**
	 * Gets the reboot timeout of the device.
	 * 
	 * @return Reboot timeout of the device.
	 * 
	 * @see #setRebootTimeout(int)
	 */
	public int getRebootTimeout() {
		return rebootTimeout;
	}

	/**
	 * Sets the reboot timeout of the device.
	 * 
	 * @param timeout Reboot timeout of the device.
	 * 
	 * @see #getRebootTimeout()
	 */
	public void setRebootTimeout(int timeout) {
		this.rebootTimeout = timeout;
	}

	/**
	 * Builds an error message using the general information of the device.
	 * 
	 * @param message The main message.
	 * 
	 * @return Full error message including information about the device.
	 */
	protected String buildErrorMessage(String message) {
		// Builds, for example, "msg\n\nDevice: <info>\nConnection: RCI\n". The connection line
		// shows the subtype name, or "null" when the subtype has no name.
		return message + "\n\nDevice: " + getDeviceInfo() + "\nConnection: " + getTypeName() + "\n";
	}
	
	/**
	 * Null-tolerant comparison: two nulls are equal, and exactly one null is not.
	 */
	protected boolean areEquals(String str1, String str2) {
		if (str1 == null && str2 == null)
			return true;
		if (str1 == null || str2 == null)
			return false;
		return str1.equals(str2);
	}
	
	public String getDeviceDescription(boolean force) {
		// False returns the stored description. True queries the settings with a 3 second timeout.
		// A failed query keeps the previous description, unlike firmware, MAC and network values,
		// which are cleared first.
		if (!force)
			return description;
		try {
			Hashtable<String, AbstractRCICommandGroup> deviceSettings = getDeviceSettings(3);
			if (deviceSettings == null)
				return null;
			SystemSettingGroup group = null;
			if (deviceSettings.containsKey("system")) 
				group = (SystemSettingGroup) deviceSettings.get("system");
			if (group == null)
				return null;
			description = group.getCommand("description").getValue();
		} catch (DeviceException e) {}
		return description;
	}
	
	public String getDeviceID(boolean force) {
		if (!force)
			return deviceID;
		try {
			Hashtable<String, AbstractRCICommandGroup> deviceSettings = getDeviceSettings(6);
			if (deviceSettings == null)
				return null;
			ManagementGlobalSettingGroup group = null;
			if (deviceSettings.containsKey("mgmtglobal")) 
				group = (ManagementGlobalSettingGroup) deviceSettings.get("mgmtglobal");
			if (group == null)
				return null;
			deviceID = group.getCommand("deviceId").getValue();

			// A "0x" prefix is removed before formatting, so "0x1234ABCD" becomes "1234ABCD".
			if (deviceID != null && deviceID.startsWith(HEX_PREFIX))
				deviceID = deviceID.substring(HEX_PREFIX.length());
		} catch (DeviceException e) {}
		// Also runs after a failed query, reformatting the stored value. The flag tells formatID
		// whether this is a CWC device.
		deviceID = DevicePlugin.formatID(deviceID, getConnectionType() == CWC_CONNECTION);
		return deviceID;
	}
	
	public String getFirmwareVersion(boolean cached) {
		if (cached == false)
			return firmware;
		
		firmware = null;
		Hashtable<String, AbstractRCICommandGroup> deviceInfo = null;
		try {
			deviceInfo = getDeviceInfoRequest(10);
		} catch (DeviceException e) {}
		if (deviceInfo != null 
				&& deviceInfo.containsKey("device_info")
				&& (deviceInfo.get("device_info").getCommand("firmwaresoftrevstr") != null
					|| deviceInfo.get("device_info").getCommand("firmwareversion") != null)) {
			// firmwaresoftrevstr takes precedence. firmwareversion is used only when
			// firmwaresoftrevstr is absent.
			if (deviceInfo.get("device_info").getCommand("firmwaresoftrevstr") != null)
				firmware = deviceInfo.get("device_info").getCommand("firmwaresoftrevstr").getValue();
			else
				firmware = deviceInfo.get("device_info").getCommand("firmwareversion").getValue();
		}
		return firmware;
	}

	public String getMacAddress(boolean cached) {
		if (cached == false)
			return mac;
		
		// Cleared before querying, so a failure returns null.
		mac = null;
		Hashtable<String, AbstractRCICommandGroup> deviceInfo = null;
		try {
			deviceInfo = getDeviceInfoRequest(6);
		} catch (DeviceException e) {}
		if (deviceInfo != null 
				&& deviceInfo.containsKey("device_info")
				&& deviceInfo.get("device_info").getCommand("mac") != null) {
			mac = deviceInfo.get("device_info").getCommand("mac").getValue();
		}
		return mac;
	}
	
	public String getIp(boolean cached) {
		if (cached == false)
			return ip;
		
		ip = null;
		Hashtable<String, AbstractRCICommandGroup> networkSettings = null;
		try {
			networkSettings = getNetworkConfiguration(3);
		} catch (DeviceException e) {}
		// Missing settings return null, and ip has already been cleared.
		if (networkSettings == null)
			return null;
		if (networkSettings != null 
				&& networkSettings.containsKey("boot")
				&& networkSettings.get("boot").getCommand("ip") != null) {
			ip = networkSettings.get("boot").getCommand("ip").getValue();
		}
		return ip;
	}
	
	public String getGateway(boolean cached) {
		if (cached == false)
			return gateway;
		
		gateway = null;
		try {
			Hashtable<String, AbstractRCICommandGroup> networkSettings = getNetworkConfiguration(3);
			gateway = getBootParameter(networkSettings, "gateway");
			
		} catch (DeviceException e) {}
		return gateway;
	}
	
	public String getSubnetMask(boolean cached) {
		if (cached == false)
			return subnetMask;
		
		subnetMask = null;
		try {
			Hashtable<String, AbstractRCICommandGroup> networkSettings = getNetworkConfiguration(3);
			subnetMask = getBootParameter(networkSettings, "subnet");
		} catch (DeviceException e) {}
		return subnetMask;
	}
	
	public boolean usesDHCP(boolean cached) {
		if (cached == false)
			return useDHCP;
		
		// useDHCP is not cleared first, so a DeviceException keeps the last value.
		try {
			Hashtable<String, AbstractRCICommandGroup> networkSettings = getNetworkConfiguration(3);
			String usesDHCPString = getBootParameter(networkSettings, "dhcp");
			if (usesDHCPString == null)
				useDHCP = false;
			else 
				useDHCP = Boolean.parseBoolean(usesDHCPString);
		} catch (DeviceException e) {}
		return useDHCP;
	}
	
	/**
	 * Returns null when the settings are null, have no "boot" group or the group lacks the setting.
	 * Otherwise the setting's value is returned.
	 */
	protected String getBootParameter(Hashtable<String, AbstractRCICommandGroup> networkSettings, String setting) {
		String value = null;
		if (networkSettings == null)
			return value;
		BootSettingsGroup group = null;
		if (networkSettings.containsKey("boot")) 
			group = (BootSettingsGroup) networkSettings.get("boot");
		if (group == null || group.getCommand(setting) == null)
			return null;
		value = group.getCommand(setting).getValue();
		return value;
	}
	
	/**
	 * Get the device supported descriptors list
	 * @param timeout
	 *            The timeout in seconds to get the descriptors list
	 * @return the device descriptors list
	 * @throws DeviceException
	 */
	public String getDescriptorsList(int timeout) throws DeviceException {
		try {
			return sendRCIRequest("<rci_request version=\"1.1\"><query_descriptor/></rci_request>", timeout);
		} catch (DeviceException e) {
			// Only the message is carried over, prefixed with which request failed. The two
			// descriptor methods below do the same.
			String errorMessage = "Error getting root descriptor > " + e.getMessage();
			throw new DeviceException(errorMessage);
		}
	}
	
	/**
	 * Returns the supported query_settings descriptor
	 * @param timeout
	 *            The timeout in seconds to get the query setting descriptor
	 * @throws DeviceException
	 * */
	public String getQuerySettingDescriptor(int timeout) throws DeviceException {
		try {
			return sendRCIRequest("<rci_request version=\"1.1\"><query_descriptor><query_setting/></query_descriptor></rci_request>", timeout);
		} catch (DeviceException e) {
			String errorMessage = "Error reading 'query_setting' descriptor > " + e.getMessage();
			throw new DeviceException(errorMessage);
		}
	}
	
	/**
	 * Returns the supported query_state descriptor
	 * 
	 * @param timeout
	 *            The timeout in seconds to get the query state descriptor
	 * @return the query state descriptor
	 * @throws DeviceException
	 */
	public String getQueryStateDescriptor(int timeout) throws DeviceException {
		try {
			return sendRCIRequest("<rci_request version=\"1.1\"><query_descriptor><query_state/></query_descriptor></rci_request>", timeout);
		} catch (DeviceException e) {
			String errorMessage = "Error reading 'query_state' descriptor > " + e.getMessage();			
			throw new DeviceException(errorMessage);
		}
	}
}
