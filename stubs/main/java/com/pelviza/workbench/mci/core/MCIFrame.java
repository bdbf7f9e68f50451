// Replacement for the maker's workbench class, which cannot be had: one MCI frame, a channel and its payload.
package com.pelviza.workbench.mci.core;

public class MCIFrame {

	protected final int channel;
	protected final byte[] payload;

	public MCIFrame(int channel, byte[] payload) {
		this.channel = channel;
		this.payload = payload;
	}

	public boolean isValid() {
		return channel >= 0 && channel < 256 && payload != null;
	}

	public byte[] getPayload() {
		return payload;
	}

	public int getChannel() {
		return channel;
	}
}
