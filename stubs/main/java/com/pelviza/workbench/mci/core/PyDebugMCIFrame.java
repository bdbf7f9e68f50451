// Replacement for the maker's workbench class, which cannot be had: a frame of the Python debug
// channel (8). Its first byte tells the kind; the rest is the debug data.
package com.pelviza.workbench.mci.core;

import java.util.Arrays;

public class PyDebugMCIFrame extends MCIFrame {

	public static final int CHANNEL = 8;
	public static final byte DATA = 0;
	public static final byte CONNECTION_ESTABLISHED = 1;
	public static final byte APPLICATION_DISCONNECTED = 2;

	public PyDebugMCIFrame(MCIFrame frame) {
		super(frame.getChannel(), frame.getPayload());
	}

	public static PyDebugMCIFrame newDebugDataFrame(byte[] data) {
		byte[] payload = new byte[data.length + 1];
		payload[0] = DATA;
		System.arraycopy(data, 0, payload, 1, data.length);
		return new PyDebugMCIFrame(new MCIFrame(CHANNEL, payload));
	}

	private boolean isKind(byte kind) {
		return channel == CHANNEL && payload.length > 0 && payload[0] == kind;
	}

	public boolean isConnectionEstablishedFrame() {
		return isKind(CONNECTION_ESTABLISHED);
	}

	public boolean isDataReceivedFrame() {
		return isKind(DATA);
	}

	public boolean isApplicationDisconnectedFrame() {
		return isKind(APPLICATION_DISCONNECTED);
	}

	/** Returns the debug data, without the kind byte. */
	@Override
	public byte[] getPayload() {
		return payload.length == 0 ? payload : Arrays.copyOfRange(payload, 1, payload.length);
	}
}
