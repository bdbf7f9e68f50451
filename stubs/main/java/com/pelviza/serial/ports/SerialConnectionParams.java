// Replacement for the maker's serial plug-in class, which cannot be had: the settings of a serial line.
package com.pelviza.serial.ports;

public class SerialConnectionParams {

	public int baudrate;
	public int dataBits;
	public int stopBits;
	public int parity;

	public SerialConnectionParams(int baudrate, int dataBits, int stopBits, int parity) {
		this.baudrate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SerialConnectionParams && obj.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return baudrate + "," + dataBits + "," + stopBits + "," + parity;
	}
}
