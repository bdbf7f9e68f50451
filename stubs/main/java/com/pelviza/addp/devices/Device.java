// Replacement for the maker's ADDP class, which cannot be had: a device described by an ADDP
// discovery reply.
package com.pelviza.addp.devices;

import com.pelviza.addp.client.AddpException;
import com.pelviza.addp.net.message.AddpMessage;

public class Device {

	private final AddpMessage message;
	private final MacAddress mac;

	public Device(AddpMessage message) throws AddpException {
		if (message.getType() != AddpMessage.DISCOVERY_RESPONSE || message.getField(AddpMessage.FIELD_MAC) == null)
			throw new AddpException("Not an ADDP discovery reply");
		this.message = message;
		this.mac = new MacAddress(message.getField(AddpMessage.FIELD_MAC));
	}

	private IpAddress address(int field) {
		byte[] value = message.getField(field);
		return value == null ? null : new IpAddress(value);
	}

	private byte[] bytes(int field) {
		byte[] value = message.getField(field);
		return value == null ? new byte[0] : value;
	}

	public String getHardware() { return message.getText(AddpMessage.FIELD_HARDWARE_REVISION); }
	public IpAddress getIpAddress() { return address(AddpMessage.FIELD_IP); }
	public String getName() { return message.getText(AddpMessage.FIELD_DEVICE_NAME); }
	public MacAddress getMacAddress() { return mac; }
	public String getDeviceId() { return message.getText(AddpMessage.FIELD_DEVICE_ID); }
	public IpAddress getGateway() { return address(AddpMessage.FIELD_GATEWAY); }
	public IpAddress getSubnet() { return address(AddpMessage.FIELD_NETMASK); }
	public boolean usesDHCP() { return bytes(AddpMessage.FIELD_DHCP).length > 0 && bytes(AddpMessage.FIELD_DHCP)[0] != 0; }
	public String getFirmware() { return message.getText(AddpMessage.FIELD_FIRMWARE); }
	public int getPortCount() { return bytes(AddpMessage.FIELD_PORT_COUNT).length > 0 ? bytes(AddpMessage.FIELD_PORT_COUNT)[0] & 0xFF : 0; }
	public byte[] getVendorGuid() { return bytes(AddpMessage.FIELD_VENDOR_GUID); }
	public byte[] getVersion() { return bytes(AddpMessage.FIELD_VERSION); }
	public byte[] getChallenge() { return bytes(AddpMessage.FIELD_CHALLENGE); }
	public MagicCookie getMCookie() { return message.getCookie(); }
	public String getDeviceType() { return message.getText(AddpMessage.FIELD_HARDWARE_TYPE); }
}
