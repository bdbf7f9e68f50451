// Replacement for the maker's ADDP client, which cannot be had: synchronous ADDP requests over UDP.
package com.pelviza.addp.client;

import com.pelviza.addp.devices.Device;
import com.pelviza.addp.net.message.AddpMessage;

import java.util.List;

public class AddpSyncClient {

	public List<Device> ADDPStartSyncSearch() {
		throw new UnsupportedOperationException("ADDP is not implemented yet");
	}

	public AddpMessage ADDPConfigureiDigi(Device device, byte[] password, String server, boolean enabled, int timeoutMs) throws AddpException {
		throw new UnsupportedOperationException("ADDP is not implemented yet");
	}

	public AddpMessage ADDPSetDHCP(Device device, byte[] password, boolean dhcp, int timeoutMs) throws AddpException {
		throw new UnsupportedOperationException("ADDP is not implemented yet");
	}

	public AddpMessage ADDPSetNetwork(Device device, byte[] password, byte[] ip, byte[] subnetMask, byte[] gateway, int timeoutMs) throws AddpException {
		throw new UnsupportedOperationException("ADDP is not implemented yet");
	}

	public AddpMessage ADDPRebootDevice(Device device, byte[] password, int timeoutMs) throws AddpException {
		throw new UnsupportedOperationException("ADDP is not implemented yet");
	}

	public AddpMessage ADDPGetConfigDevice(Device device, int timeoutMs) throws AddpException {
		throw new UnsupportedOperationException("ADDP is not implemented yet");
	}
}
