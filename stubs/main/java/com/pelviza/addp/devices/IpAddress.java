// Replacement for the maker's ADDP class, which cannot be had: a four-byte IPv4 address.
package com.pelviza.addp.devices;

import com.pelviza.addp.client.AddpException;

public class IpAddress {

	private final byte[] address = new byte[4];

	public IpAddress(String address) throws AddpException {
		String[] parts = address == null ? new String[0] : address.trim().split("\\.");
		if (parts.length != 4)
			throw new AddpException("Invalid IP address: " + address);
		try {
			for (int i = 0; i < 4; i++) {
				int part = Integer.parseInt(parts[i]);
				if (part < 0 || part > 255)
					throw new NumberFormatException();
				this.address[i] = (byte) part;
			}
		} catch (NumberFormatException e) {
			throw new AddpException("Invalid IP address: " + address);
		}
	}

	public IpAddress(byte[] address) {
		System.arraycopy(address, 0, this.address, 0, 4);
	}

	public byte[] getIpAddress() {
		return address.clone();
	}

	@Override
	public String toString() {
		return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
	}
}
