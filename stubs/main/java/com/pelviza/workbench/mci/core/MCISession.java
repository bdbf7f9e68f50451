// Replacement for the maker's workbench class, which cannot be had: an MCI session, frames on a
// serial port opened with jSerialComm. A frame is 0x7E, the channel, the payload length (2 bytes),
// the payload and a checksum (0xFF minus the low byte of the sum of the channel, length and
// payload bytes). Channel 0 carries the session's control requests (SYNC, VER?, DBG START/STOP),
// channel 1 AT commands, channel 2 standard I/O, the remote port RCI and channel 8 Python debugging.
// Starting takes the port over from the X3 router of the same port; the router opens it again when
// it is next used.
package com.pelviza.workbench.mci.core;

import com.fazecast.jSerialComm.SerialPort;
import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.x3.X3Plugin;
import com.pelviza.workbench.x3.core.X3DataRouter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MCISession {

	public static final int CONTROL_CHANNEL = 0;
	private static final int MAX_FRAME_SIZE = 256;
	private static final int SYNC_TIMEOUT = 2000;

	private final String portName;
	private int remotePort;
	private final SerialConnectionParams params;
	private String errorMessage = "";
	private SerialPort port;
	private final CopyOnWriteArrayList<IChannelListener> listeners = new CopyOnWriteArrayList<IChannelListener>();
	private PipedOutputStream stdout;
	private PipedInputStream stdoutInput;

	public MCISession(String portName, int remotePort, int baudrate, int dataBits, int stopBits, int parity) {
		this.portName = portName;
		this.remotePort = remotePort;
		this.params = new SerialConnectionParams(baudrate, dataBits, stopBits, parity);
	}

	public synchronized boolean isRunning() {
		return port != null && port.isOpen();
	}

	/** Opens the port (taking it from the X3 router) and synchronizes with the device. */
	public synchronized boolean start() {
		if (isRunning())
			return true;
		X3DataRouter router = X3Plugin.getX3RouterManager().getX3Router(portName, null);
		if (router != null)
			router.disconnect();
		SerialPort serial = COMPortUtils.open(portName, params);
		if (serial == null) {
			errorMessage = "Could not open port " + portName;
			return false;
		}
		port = serial;
		try {
			stdout = new PipedOutputStream();
			stdoutInput = new PipedInputStream(stdout, 65536);
		} catch (IOException e) {
			errorMessage = e.getMessage();
		}
		Thread reader = new Thread(() -> read(serial), "mci-session-" + portName);
		reader.setDaemon(true);
		reader.start();
		return reSynchronize();
	}

	/** Synchronizes with the device on a running session, starting it when it is not. */
	public boolean reSynchronize() {
		if (!isRunning())
			return start();
		byte[] reply = request(CONTROL_CHANNEL, "SYNC".getBytes(StandardCharsets.US_ASCII), SYNC_TIMEOUT);
		if (reply == null || !new String(reply, StandardCharsets.US_ASCII).equals("SYNC")) {
			errorMessage = "No MCI answer on port " + portName;
			closeSessionAndStop();
			return false;
		}
		errorMessage = "";
		return true;
	}

	/** Sends a frame and returns the payload of the next frame the device sends on that channel; null on timeout. */
	public byte[] request(int channel, byte[] payload, int timeoutMs) {
		BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
		IChannelListener waiter = new IChannelListener() {
			public void disconnectEvent() { }
			public void frameSent(MCIFrame frame) { }
			public void frameReceived(MCIFrame frame) { replies.add(frame.payload); }
			public int getSubscribedChannel() { return channel; }
			public void errorOnProtocol(String error) { }
		};
		listeners.add(waiter);
		try {
			writeFrame(new MCIFrame(channel, payload));
			byte[] reply = replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
			if (reply == null)
				errorMessage = "Timeout waiting for the device on channel " + channel;
			return reply;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} finally {
			listeners.remove(waiter);
		}
	}

	private void read(SerialPort serial) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = COMPortUtils.read(serial, portName, buffer)) >= 0) {
			for (int i = 0; i < n; i++) {
				if (frame.size() == 0 && buffer[i] != 0x7E)
					continue;
				frame.write(buffer[i]);
				byte[] bytes = frame.toByteArray();
				if (bytes.length >= 4 && bytes.length == 5 + ((bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF)) {
					frame.reset();
					received(bytes);
				}
			}
		}
		if (serial == port) {
			closeSessionAndStop();
			for (IChannelListener listener : listeners)
				listener.disconnectEvent();
		}
	}

	private void received(byte[] bytes) {
		byte[] payload = java.util.Arrays.copyOfRange(bytes, 4, bytes.length - 1);
		if (checksum(bytes[1] & 0xFF, payload) != bytes[bytes.length - 1]) {
			for (IChannelListener listener : listeners)
				listener.errorOnProtocol("Broken MCI frame on channel " + (bytes[1] & 0xFF));
			return;
		}
		MCIFrame frame = new MCIFrame(bytes[1] & 0xFF, payload);
		if (frame.channel == STDIOMCIFrame.CHANNEL) {
			try {
				if (stdoutInput.available() + payload.length < 65536)
					stdout.write(payload);
			} catch (IOException e) {
				// Nobody reads standard output.
			}
		}
		for (IChannelListener listener : listeners)
			if (listener.getSubscribedChannel() == -1 || listener.getSubscribedChannel() == frame.channel)
				listener.frameReceived(frame);
	}

	private static byte checksum(int channel, byte[] payload) {
		int sum = channel + (payload.length >> 8) + (payload.length & 0xFF);
		for (byte b : payload)
			sum += b & 0xFF;
		return (byte) (0xFF - (sum & 0xFF));
	}

	public synchronized void closeSessionAndStop() {
		if (port != null)
			port.closePort();
		port = null;
		try {
			if (stdout != null)
				stdout.close();
		} catch (IOException e) {
			// Already closed.
		}
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	/** The channel that carries RCI. */
	public int getRemotePort() {
		return remotePort;
	}

	public void addChannelListener(IChannelListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeChannelListener(IChannelListener listener) {
		listeners.remove(listener);
	}

	/** Writes standard input frames. */
	public OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				writeFrame(new MCIFrame(STDIOMCIFrame.CHANNEL, java.util.Arrays.copyOfRange(b, off, off + len)));
			}
		};
	}

	/** The device's standard output. */
	public InputStream getInputStream() {
		return stdoutInput;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void writeFrame(MCIFrame frame) {
		byte[] payload = frame.payload;
		byte[] bytes = new byte[payload.length + 5];
		bytes[0] = 0x7E;
		bytes[1] = (byte) frame.channel;
		bytes[2] = (byte) (payload.length >> 8);
		bytes[3] = (byte) payload.length;
		System.arraycopy(payload, 0, bytes, 4, payload.length);
		bytes[bytes.length - 1] = checksum(frame.channel, payload);
		SerialPort serial = port;
		if (serial == null || serial.writeBytes(bytes, bytes.length) != bytes.length) {
			errorMessage = "Could not write to port " + portName;
			return;
		}
		for (IChannelListener listener : listeners)
			if (listener.getSubscribedChannel() == -1 || listener.getSubscribedChannel() == frame.channel)
				listener.frameSent(frame);
	}

	public int getMaxSendFrameSize() {
		return MAX_FRAME_SIZE;
	}

	public String getSerialConfiguration() {
		return params.toString();
	}
}
