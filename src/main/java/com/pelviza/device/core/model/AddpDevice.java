/*
 * Represents a device found over ADDP by wrapping the library's Device record, and answers most
 * IDevice queries from that record's fields. Getters that take an update flag first call
 * refreshAddpDevice, which asks the ADDP sync client for fresh configuration and replaces the
 * wrapped Device when a reply arrives. A failed refresh is ignored and the old values are
 * returned. Configuration and reboot calls send the stored password and turn an "Authentication
 * Failure" reply, or an AddpException, into a DeviceException. The last reply is kept in
 * addpMessage, which is reset at the start of each such call.
 */
package com.pelviza.device.core.model;

import com.pelviza.addp.client.AddpException;
import com.pelviza.addp.devices.Device;
import com.pelviza.addp.devices.IpAddress;
import com.pelviza.addp.devices.MacAddress;
import com.pelviza.addp.devices.MagicCookie;
import com.pelviza.addp.net.message.AddpMessage;
import com.pelviza.device.DevicePlugin;
import com.pelviza.device.core.DeviceException;

public class AddpDevice extends RCIDevice implements IDevice {
	
	/**
	 * The device as last reported; refreshAddpDevice replaces it as a whole object rather than
	 * changing its fields.
	 */
	private Device addpDevice;
	/**
	 * The last ADDP reply, or null when the latest call got none or no call has run yet;
	 * getAddpMessage exposes it.
	 */
	private AddpMessage addpMessage = null;
	
	public AddpDevice(Device device, String password) {
		// The superclass is given the IP address as it was when this device was discovered.
		super(device.getIpAddress().toString());
		addpDevice = device;
		this.password = password;
		type = ADDP_DEVICE_TYPE;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getIp(boolean)
	 */
	@Override
	public String getIp(boolean updateDevice) {
		if (updateDevice) {
			try
			{
				// The refresh uses a fixed timeout of 4, which refreshAddpDevice multiplies to
				// 4000 for the client. The AddpException is dropped, so the getter falls back to
				// cached data; the other update-flag getters follow the same steps.
				refreshAddpDevice(4);
			}
			catch (AddpException e)
			{
			}
			
		}
		return addpDevice.getIpAddress().toString();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getGateway(boolean)
	 */
	@Override
	public String getGateway(boolean updateDevice) {
		if (updateDevice) {
			try
			{
				refreshAddpDevice(4);
			}
			catch (AddpException e)
			{
			}
			
		}
		return addpDevice.getGateway().toString();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getSubnetMask(boolean)
	 */
	@Override
	public String getSubnetMask(boolean updateDevice) {
		if (updateDevice) {
			try
			{
				refreshAddpDevice(4);
			}
			catch (AddpException e)
			{
			}
			
		}
		return addpDevice.getSubnet().toString();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#usesDHCP(boolean)
	 */
	@Override
	public boolean usesDHCP(boolean updateDevice) {
		if (updateDevice) {
			try
			{
				refreshAddpDevice(4);
			}
			catch (AddpException e)
			{
			}
			
		}
		return addpDevice.usesDHCP();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getFirmwareVersion(boolean)
	 */
	@Override
	public String getFirmwareVersion(boolean updateDevice) {
		if (updateDevice) {
			try
			{
				refreshAddpDevice(4);
			}
			catch (AddpException e)
			{
			}
			
		}
		return addpDevice.getFirmware();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#requiresLoginPassword()
	 */
	@Override
	public boolean requiresLoginPassword() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getMacAddress(boolean)
	 */
	@Override
	public String getMacAddress(boolean updateDevice) {
		if (updateDevice) {
			try
			{
				refreshAddpDevice(4);
			}
			catch (AddpException e)
			{
			}
			
		}
		return getMacAddr().toString();
	}
	
	/**
	 * Returns the device's MAC address byte representation.
	 * 
	 * @return The MAC address byte representation.
	 */
	public MacAddress getMacAddr() {
		return addpDevice.getMacAddress();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getDeviceDescription(boolean)
	 */
	@Override
	public String getDeviceDescription(boolean updateDevice) {
		if (updateDevice) {
			try
			{
				refreshAddpDevice(4);
			}
			catch (AddpException e)
			{
			}
			
		}
		return addpDevice.getName();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.device.core.model.IDevice#getDeviceID(boolean)
	 */
	@Override
	public String getDeviceID(boolean updateDevice) {
		if (updateDevice) {
			try
			{
				refreshAddpDevice(4);
			}
			catch (AddpException e)
			{
			}
			
		}
		String deviceID = addpDevice.getDeviceId();
		if (deviceID == null || deviceID.length() == 0)
			deviceID = getMacAddress(false).replace(":","");
		return DevicePlugin.formatID(deviceID, false);
	}
	
	public int getPortCount () {
		return addpDevice.getPortCount();
	}
	
	public byte[] getVendorGuid () {
		return addpDevice.getVendorGuid();
	}
	
	public byte[] getVersion () {
		return addpDevice.getVersion();
	}
	
	public byte[] getChallenge () {
		return addpDevice.getChallenge();
	}
	
	public MagicCookie getMCookie () {
		return addpDevice.getMCookie();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof AddpDevice))
		{
			return false;
		}
		AddpDevice addpDev = (AddpDevice)obj;
		// Equality depends only on the wrapped Device; the password and the last message are not
		// compared.
		return addpDev.getDevice().equals(getDevice());
	}
	
	private Device getDevice()
	{
		return addpDevice;
	}
	
	@Override
	public boolean setiDigiConfiguration(boolean enabled, String server,
			String type, int interfaceLimit, int connectionTimeout, int timeout) throws DeviceException 
	{
		addpMessage = null;
		// An empty array is sent when the password is null or empty; otherwise String.getBytes
		// encodes it with the platform default charset.
		byte[] pass = new byte[0];
		if (password != null && password.length() > 0) {
			pass = password.getBytes();
		}
		try {
			// The timeout is multiplied by 1000 for the client. Authentication failures come back
			// as reply text rather than as an exception, so the message is searched for
			// "Authentication Failure".
			addpMessage = DevicePlugin.getAddpSyncClient().ADDPConfigureiDigi(addpDevice, pass, server, enabled, timeout * 1000);
			if (addpMessage != null && addpMessage.getMessage() != null && addpMessage.getMessage().contains("Authentication Failure"))
				throw new DeviceException(buildErrorMessage("Error configuring iDigi settings > Authentication Failure"));
		} catch (AddpException e) {
			throw new DeviceException(buildErrorMessage("Error configuring iDigi settings > " + e.getMessage()));
		}
		// Any reply without that text counts as success, and so does a null reply.
		return true;
	}

	@Override
	public boolean setNetworkConfiguration(boolean dhcpEnabled,
			String ipAddress, String subnetMask, String gatewayIP, int timeout) throws DeviceException 
	{
		addpMessage = null;
		byte[] pass = new byte[0];
		if (password != null && password.length() > 0)
			pass = password.getBytes();
		
		// With DHCP on, only the DHCP flag is sent and the three address arguments are not used.
		if (dhcpEnabled) {
			try {
				addpMessage = DevicePlugin.getAddpSyncClient().ADDPSetDHCP(addpDevice, pass, dhcpEnabled, timeout * 1000);
				if (addpMessage != null && addpMessage.getMessage() != null && addpMessage.getMessage().contains("Authentication Failure"))
					throw new DeviceException(buildErrorMessage("Error configuring Network settings > Authentication Failure"));
			} catch (AddpException e) {
				throw new DeviceException(buildErrorMessage("Error configuring Network settings > " + e.getMessage()));
			}
		} else {
			try {
				// Static setup: each address string is parsed by IpAddress and passed in its raw
				// form together with the password.
				addpMessage = DevicePlugin.getAddpSyncClient().ADDPSetNetwork(addpDevice, pass, new IpAddress(ipAddress).getIpAddress(), new IpAddress(subnetMask).getIpAddress(), 
						new IpAddress(gatewayIP).getIpAddress(), timeout * 1000);
				if (addpMessage != null && addpMessage.getMessage() != null && addpMessage.getMessage().contains("Authentication Failure"))
					throw new DeviceException(buildErrorMessage("Error configuring Network settings > Authentication Failure"));
			} catch (AddpException e) {
				throw new DeviceException(buildErrorMessage("Error configuring Network settings > " + e.getMessage()));
			}
		}
		
		return true;
	}
	
	public AddpMessage refreshAddpDevice(int timeout) throws AddpException {
		addpMessage = null;

		addpMessage = DevicePlugin.getAddpSyncClient().ADDPGetConfigDevice(addpDevice, timeout * 1000);
		// With no reply, the previous Device stays in place and null is returned.
		if (addpMessage == null)
			return addpMessage;
		
		// Rebuilding the Device from the reply makes every later cached getter see the refreshed
		// values.
		addpDevice = new Device(addpMessage);
		return addpMessage;
	}

	@Override
	public String getDeviceType(boolean updateDevice, int timeout) {
		if (updateDevice) {
			try
			{
				// Uses the fixed refresh timeout of 4, not the timeout argument.
				refreshAddpDevice(4);
			}
			catch (AddpException e)
			{
			}
			
		}
		return addpDevice.getDeviceType();
	}
	
	@Override
	public boolean reboot (int timeout) throws DeviceException {
		addpMessage = null;
		byte[] pass = new byte[0];
		if (password != null && password.length() > 0)
			pass = password.getBytes();
		try {
			addpMessage = DevicePlugin.getAddpSyncClient().ADDPRebootDevice(addpDevice, pass, timeout * 1000);
			// Same password handling and reply check as the configuration calls.
			if (addpMessage != null && addpMessage.getMessage() != null && addpMessage.getMessage().contains("Authentication Failure"))
				throw new DeviceException(buildErrorMessage("Error rebooting device > Authentication Failure"));
		} catch (AddpException e) {
			throw new DeviceException(buildErrorMessage("Error rebooting device > " + e.getMessage()));
		}
		return true;
	}
	
	public boolean reboot (int timeout, boolean useRCI) throws DeviceException {
		// With useRCI true, the reboot inherited from RCIDevice is used; with false, the ADDP
		// reboot above is used.
		if (useRCI)
			return super.reboot(timeout);
		else
			return reboot(timeout);
	}
	
	public AddpMessage getAddpMessage () {
		return addpMessage;
	}
}
