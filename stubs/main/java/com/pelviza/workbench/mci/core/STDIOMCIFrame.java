// Replacement for the maker's workbench class, which cannot be had: a frame of the standard I/O channel.
package com.pelviza.workbench.mci.core;

public class STDIOMCIFrame extends MCIFrame {

	public static final int CHANNEL = 2;

	private STDIOMCIFrame(byte[] payload) {
		super(CHANNEL, payload);
	}

	public static STDIOMCIFrame newSTDINFrame(String message) {
		return new STDIOMCIFrame(message.getBytes());
	}
}
