// Replacement for the maker's workbench class, which cannot be had: a frame of the AT command channel.
package com.pelviza.workbench.mci.core;

public class ATMCIFrame extends MCIFrame {

	public static final int CHANNEL = 1;

	private ATMCIFrame(byte[] payload) {
		super(CHANNEL, payload);
	}

	/** An AT command for the port the session runs on. */
	public static ATMCIFrame newCurrentPortMessage(String command) {
		return new ATMCIFrame((command + "\r").getBytes());
	}
}
