// Replacement for the maker's ADDP class, which cannot be had: a device described by an ADDP reply.
package com.pelviza.addp.devices;

import com.pelviza.addp.client.AddpException;
import com.pelviza.addp.net.message.AddpMessage;

public class Device {

	public Device(AddpMessage message) throws AddpException {
		throw new UnsupportedOperationException("ADDP is not implemented yet");
	}

	public String getHardware() { throw new UnsupportedOperationException(); }
	public IpAddress getIpAddress() { throw new UnsupportedOperationException(); }
	public String getName() { throw new UnsupportedOperationException(); }
	public MacAddress getMacAddress() { throw new UnsupportedOperationException(); }
	public String getDeviceId() { throw new UnsupportedOperationException(); }
	public IpAddress getGateway() { throw new UnsupportedOperationException(); }
	public IpAddress getSubnet() { throw new UnsupportedOperationException(); }
	public boolean usesDHCP() { throw new UnsupportedOperationException(); }
	public String getFirmware() { throw new UnsupportedOperationException(); }
	public int getPortCount() { throw new UnsupportedOperationException(); }
	public byte[] getVendorGuid() { throw new UnsupportedOperationException(); }
	public byte[] getVersion() { throw new UnsupportedOperationException(); }
	public byte[] getChallenge() { throw new UnsupportedOperationException(); }
	public MagicCookie getMCookie() { throw new UnsupportedOperationException(); }
	public String getDeviceType() { throw new UnsupportedOperationException(); }
}
