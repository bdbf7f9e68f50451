// Replacement for the maker's workbench class, which cannot be had: AT commands and RCI over AT on
// a serial port (a device file that COMPortUtils lists), opened with jSerialComm. A command is sent
// as a line ending in CR; the device answers with lines ending in OK or ERROR. RCI goes as
// "AT&RCI=<length>" and the request's bytes; the reply comes as one line before OK. Lines the
// device sends by itself are its data streams: "+PY:" (Python output), "+USB:" and "+CMD:". Device
// operations are the RCI engine's, carried by sendRCIATCommand.
package com.pelviza.workbench.x3.core;

import com.fazecast.jSerialComm.SerialPort;
import com.pelviza.serial.ports.SerialConnectionParams;
import com.pelviza.serial.ports.utils.COMPortUtils;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.AbstractRCISCIHandler;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.MeshElement;
import com.pelviza.workbench.x3.X3Plugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class X3DataRouter {

	/** The data stream types handed to listeners. */
	public static final int CMD_DATA = 1;
	public static final int PYTHON_DATA = 2;
	public static final int USB_DATA = 3;

	/** How long a plain AT command waits for its answer (ms). */
	private static final int AT_TIMEOUT = 2000;

	private final String portName;
	private final SerialConnectionParams params;
	private String errorMessage = "";
	private SerialPort port;
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
	private IX3PortListener pythonListener;
	private IX3PortListener usbListener;
	private IX3PortListener cmdListener;
	private boolean pythonFilterInCMD;
	private boolean usbFilterInCMD;
	private PipedOutputStream cmdData;
	private PipedInputStream cmdInput;

	private final AbstractRCISCIHandler engine = new AbstractRCISCIHandler() {
		@Override
		public String sendRequest(String rciRequest, int timeout) {
			String reply = sendRCIATCommand(rciRequest, timeout * 1000, true);
			if (reply == null)
				errorMessage = X3DataRouter.this.errorMessage;
			return reply;
		}
	};

	public X3DataRouter(String portName, int baudrate, int dataBits, int stopBits, int parity) {
		this.portName = portName;
		this.params = new SerialConnectionParams(baudrate, dataBits, stopBits, parity);
	}

	private <T> T result(T value) {
		if (value == null || Boolean.FALSE.equals(value))
			errorMessage = engine.getErrorMessage();
		return value;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getConfiguration() {
		return params.toString();
	}

	/** Opens the port and checks that a device answers AT; false with the reason otherwise. */
	public synchronized boolean connect(boolean showConsoleWindowIfNeeded) {
		if (port != null && port.isOpen())
			return true;
		// A port is open in one router at a time: this one becomes the port's shared router.
		X3DataRouter previous = X3Plugin.getX3RouterManager().getX3Router(portName, null);
		if (previous != null && previous != this)
			previous.disconnect();
		X3Plugin.getX3RouterManager().register(portName, this);
		port = COMPortUtils.open(portName, params);
		if (port == null) {
			errorMessage = "Could not open port " + portName;
			return false;
		}
		try {
			cmdData = new PipedOutputStream();
			cmdInput = new PipedInputStream(cmdData, 65536);
		} catch (IOException e) {
			errorMessage = e.getMessage();
		}
		Thread reader = new Thread(() -> read(port), "x3-router-" + portName);
		reader.setDaemon(true);
		reader.start();
		if (sendRAWATCommand("AT", false) == null) {
			disconnect();
			return false;
		}
		return true;
	}

	/** Reads the device's lines: answers go to the pending command, stream lines to the listeners. */
	private void read(SerialPort serial) {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = COMPortUtils.read(serial, portName, buffer)) >= 0) {
			for (int i = 0; i < n; i++) {
				if (buffer[i] == '\n') {
					dispatch(line.toString(StandardCharsets.UTF_8).replace("\r", ""));
					line.reset();
				} else
					line.write(buffer[i]);
			}
		}
		if (serial == port) {
			IX3PortListener[] listeners = {cmdListener, pythonListener, usbListener};
			disconnect();
			for (IX3PortListener listener : listeners)
				if (listener != null)
					listener.disconnectEvent();
		}
	}

	private void dispatch(String line) {
		if (line.startsWith("+PY:"))
			stream(line.substring(4), PYTHON_DATA, pythonListener, pythonFilterInCMD);
		else if (line.startsWith("+USB:"))
			stream(line.substring(5), USB_DATA, usbListener, usbFilterInCMD);
		else if (line.startsWith("+CMD:"))
			stream(line.substring(5), CMD_DATA, null, false);
		else if (!line.isEmpty())
			answers.add(line);
	}

	private void stream(String data, int type, IX3PortListener listener, boolean filteredFromCMD) {
		if (listener != null)
			listener.dataReceived(data, type);
		if (type == CMD_DATA || !filteredFromCMD) {
			if (cmdListener != null)
				cmdListener.dataReceived(data, CMD_DATA);
			byte[] bytes = (data + "\n").getBytes(StandardCharsets.UTF_8);
			try {
				// Like a full UART buffer, data that finds the stream full is dropped.
				if (cmdInput.available() + bytes.length < 65536)
					cmdData.write(bytes);
			} catch (IOException e) {
				// Nobody reads the command stream.
			}
		}
	}

	public synchronized boolean isConnected(boolean showConsoleWindowIfNeeded) {
		return port != null && port.isOpen();
	}

	/** Sends a command and returns the lines before OK; null on ERROR or timeout, with the reason. */
	public String sendRAWATCommand(String command, boolean b) {
		return exchange((command + "\r").getBytes(StandardCharsets.UTF_8), command, AT_TIMEOUT);
	}

	private synchronized String exchange(byte[] request, String command, int timeoutMs) {
		if (!isConnected(false)) {
			errorMessage = "Port " + portName + " is not connected";
			return null;
		}
		answers.clear();
		if (port.writeBytes(request, request.length) != request.length) {
			errorMessage = "Error writing to port " + portName;
			return null;
		}
		StringBuilder lines = new StringBuilder();
		long deadline = System.currentTimeMillis() + timeoutMs;
		try {
			String line;
			while ((line = answers.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				if (line.equals("OK")) {
					errorMessage = "";
					return lines.toString();
				}
				if (line.startsWith("ERROR")) {
					errorMessage = line + " executing command " + command;
					return null;
				}
				lines.append(lines.length() == 0 ? "" : "\n").append(line);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		errorMessage = "Timeout while executing command " + command;
		return null;
	}

	public synchronized void disconnect() {
		if (port != null)
			port.closePort();
		port = null;
		try {
			if (cmdData != null)
				cmdData.close();
		} catch (IOException e) {
			// Already closed.
		}
	}

	/** Closes the port unless a data stream is subscribed. */
	public void disconnectIfPossible() {
		if (pythonListener == null && usbListener == null && cmdListener == null)
			disconnect();
	}

	public boolean checkDeviceConnected(boolean b) {
		return sendRAWATCommand("AT", b) != null;
	}

	/** Writes straight to the device. */
	public OutputStream getOutputStream() {
		return port == null ? null : port.getOutputStream();
	}

	/** The command stream's data. */
	public InputStream getInputStream() {
		return cmdInput;
	}

	public void subscribePython(IX3PortListener listener) { pythonListener = listener; }
	public void subscribeUSB(IX3PortListener listener) { usbListener = listener; }
	public void subscribeCMD(IX3PortListener listener) { cmdListener = listener; }
	public void unsubscribePython() { pythonListener = null; }
	public void unsubscribeUSB() { usbListener = null; }
	public void unsubscribeCMD() { cmdListener = null; }
	public boolean isPythonSubscribed() { return pythonListener != null; }
	public boolean isUSBSubscribed() { return usbListener != null; }
	public boolean isCMDSubscribed() { return cmdListener != null; }
	/** Whether Python output stays out of the command stream. */
	public void setPythonFilterInCMD(boolean value) { pythonFilterInCMD = value; }
	/** Whether USB data stays out of the command stream. */
	public void setUSBFilterInCMD(boolean value) { usbFilterInCMD = value; }

	/** Sends an RCI request (AT&RCI=<length> and its bytes) and returns the reply. */
	public String sendRCIATCommand(String rciRequest, int timeoutMs, boolean b) {
		if (!isConnected(false) && !connect(false))
			return null;
		byte[] request = rciRequest.getBytes(StandardCharsets.UTF_8);
		byte[] header = ("AT&RCI=" + request.length + "\r").getBytes(StandardCharsets.UTF_8);
		byte[] all = new byte[header.length + request.length];
		System.arraycopy(header, 0, all, 0, header.length);
		System.arraycopy(request, 0, all, header.length, request.length);
		return exchange(all, "AT&RCI", timeoutMs);
	}

	public String getDeviceType(int timeout) { return result(engine.getDeviceType(timeout)); }
	public Hashtable<String, AbstractRCICommandGroup> getDeviceInfoRequest(int timeout) { return result(engine.getDeviceInfoRequest(timeout)); }
	public Hashtable<String, AbstractRCICommandGroup> getDeviceState(int timeout) { return result(engine.getDeviceState(timeout)); }
	public String getDeviceStateString(int timeout) { return result(engine.getDeviceStateString(timeout)); }
	public Hashtable<String, AbstractRCICommandGroup> getDeviceSettings(int timeout) { return result(engine.getDeviceSettings(timeout)); }
	public String getDeviceSettingsString(int timeout) { return result(engine.getDeviceSettingsString(timeout)); }
	public String getPythonAutostartEnabled(int line, int timeout) { return result(engine.getPythonAutostartEnabled(line, timeout)); }
	public boolean enableAutostartPythonScript(int line, boolean enable, int timeout) { return result(engine.enableAutostartPythonScript(line, enable, timeout)); }
	public String getPythonAutostartCommand(int line, int timeout) { return result(engine.getPythonAutostartCommand(line, timeout)); }
	public boolean setPythonAutostartCommand(int line, boolean enable, String command, String restartCommand, int timeout) { return result(engine.setAutostartPythonScript(line, enable, command, restartCommand, timeout)); }
	public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration(int timeout) { return result(engine.getiDigiConfiguration(timeout)); }
	public boolean setiDigiConfiguration(boolean enabled, String server, String connectionType, int reconnectTimeout, int index, int timeout) { return result(engine.setiDigiConfiguration(enabled, server, connectionType, reconnectTimeout, index, timeout)); }
	public Hashtable<String, AbstractRCICommandGroup> getNetworkConfiguration(int timeout) { return result(engine.getNetworkConfiguration(timeout)); }
	public boolean setNetworkConfiguration(boolean dhcp, String ip, String mask, String gateway, int timeout) { return result(engine.setNetworkConfiguration(dhcp, ip, mask, gateway, timeout)); }
	public boolean setFactoryDefaults(int timeout) { return result(engine.setFactoryDefaults(timeout)); }
	public boolean reboot(int timeout) { return result(engine.rebootDevice(timeout)); }
	public boolean sendExecuteScriptCommand(String command, int timeout) { return result(engine.executeCommand(command, timeout)); }
	public ArrayList<MeshElement> getXBeeDevices(String searchTime, String scanTimeout, String c, int timeout) { return result(engine.discoverXBeeDevices(searchTime, scanTimeout, c, timeout)); }
	public HashMap<String, DiaDevice> getChannelInformation(String channelType, int timeout) { return result(engine.channelDump(channelType, timeout)); }
	public HashMap<String, Object> getFileList(String directoryPath, int timeout) { return result(engine.getFileList(directoryPath, timeout)); }
	public boolean sendFile(File source, String destFilePath, int timeout) { return result(engine.putFile(source, destFilePath, timeout)); }
	public boolean getFile(String fileName, String directoryPath, File destFile, int timeout) { return result(engine.getFile(directoryPath + "/" + fileName, destFile, timeout)); }
	public boolean sendDeleteFileCommand(String fileName, String directoryPath, int timeout) { return result(engine.removeFile(directoryPath + "/" + fileName, timeout)); }
	public boolean uploadFirmware(File firmware, int timeout) { return result(engine.updateFirmware(firmware, timeout)); }
	public boolean updateXBeeFirmware(File firmware, int timeout) { return result(engine.updateXBeeFirmware(firmware, timeout)); }
}
