// Replacement for the maker's workbench class, which cannot be had: an MCI session, frames on a serial port.
package com.pelviza.workbench.mci.core;

import java.io.InputStream;
import java.io.OutputStream;

public class MCISession {

	private final String portName;
	private int remotePort;
	private final int baudrate;
	private final int dataBits;
	private final int stopBits;
	private final int parity;
	private String errorMessage = "";

	public MCISession(String portName, int remotePort, int baudrate, int dataBits, int stopBits, int parity) {
		this.portName = portName;
		this.remotePort = remotePort;
		this.baudrate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	public boolean isRunning() { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public boolean reSynchronize() { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public boolean start() { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public void closeSessionAndStop() { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public void addChannelListener(IChannelListener listener) { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public void removeChannelListener(IChannelListener listener) { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public OutputStream getOutputStream() { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public InputStream getInputStream() { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public void writeFrame(MCIFrame frame) { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public int getMaxSendFrameSize() { throw new UnsupportedOperationException("MCI is not implemented yet"); }

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getSerialConfiguration() {
		return baudrate + "," + dataBits + "," + stopBits + "," + parity;
	}
}
