// Replacement for the maker's ADDP class, which cannot be had: a six-byte MAC address.
package com.pelviza.addp.devices;

import java.util.Arrays;

public class MacAddress {

	private final byte[] address;

	public MacAddress(byte[] address) {
		this.address = address.clone();
	}

	public byte[] getAddress() {
		return address.clone();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MacAddress && Arrays.equals(address, ((MacAddress) obj).address);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(address);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (byte b : address)
			sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}
}
