// Replacement for the maker's serial plug-in class, which cannot be had: lists serial ports as the
// device files of a device folder (system property com.pelviza.serial.deviceFolder, default /dev).
package com.pelviza.serial.ports.utils;

import com.fazecast.jSerialComm.SerialPort;
import com.pelviza.serial.ports.SerialConnectionParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class COMPortUtils {

	/** The setting that names the folder holding the serial device files. */
	public static final String DEVICE_FOLDER_PROPERTY = "com.pelviza.serial.deviceFolder";

	public static final SerialConnectionParams USB_SERIAL_PARAMS = new SerialConnectionParams(115200, 8, 1, 0);

	private static final int[] DEFAULT_BAUDRATES = {115200, 57600, 38400, 19200, 9600};

	/** Returns the folder that holds the serial device files. */
	public static File getDeviceFolder() {
		return new File(System.getProperty(DEVICE_FOLDER_PROPERTY, "/dev"));
	}

	public static ArrayList<SerialConnectionParams> getDefaultConnectionParamsList() {
		ArrayList<SerialConnectionParams> list = new ArrayList<SerialConnectionParams>();
		for (int baudrate : DEFAULT_BAUDRATES)
			list.add(new SerialConnectionParams(baudrate, 8, 1, 0));
		return list;
	}

	public static String[] getCOMPorts() {
		return getUARTPortsList().toArray(new String[0]);
	}

	public static String[] getUSBPorts() {
		return getUSBPortsList().toArray(new String[0]);
	}

	public static ArrayList<String> getUSBPortsList() {
		return listPorts("ttyUSB", "ttyACM");
	}

	public static ArrayList<String> getUARTPortsList() {
		return listPorts("ttyS");
	}

	public static ArrayList<String> getPortsList() {
		ArrayList<String> ports = getUSBPortsList();
		ports.addAll(getUARTPortsList());
		return ports;
	}

	public static boolean isUSBPort(String portName) {
		return portName != null && (portName.startsWith("ttyUSB") || portName.startsWith("ttyACM"));
	}

	public static boolean isUARTPort(String portName) {
		return portName != null && portName.startsWith("ttyS");
	}

	/** Opens a port of the device folder with jSerialComm; null when it is absent or will not open. */
	public static SerialPort open(String portName, SerialConnectionParams params) {
		File file = new File(getDeviceFolder(), portName);
		if (!file.exists())
			return null;
		SerialPort port = SerialPort.getCommPort(file.getPath());
		port.setComPortParameters(params.baudrate, params.dataBits, params.stopBits, params.parity);
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
		return port.openPort() ? port : null;
	}

	/** Reads what the port has (0 after a quiet while); -1 once the port is closed or its device file is gone. */
	public static int read(SerialPort port, String portName, byte[] buffer) {
		while (port.isOpen()) {
			int n = port.readBytes(buffer, buffer.length);
			if (n >= 0)
				return n;
			if (!new File(getDeviceFolder(), portName).exists())
				return -1;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return -1;
			}
		}
		return -1;
	}

	private static ArrayList<String> listPorts(String... prefixes) {
		ArrayList<String> ports = new ArrayList<String>();
		String[] names = getDeviceFolder().list();
		if (names != null)
			for (String name : names)
				for (String prefix : prefixes)
					if (name.startsWith(prefix) && name.substring(prefix.length()).matches("\\d+"))
						ports.add(name);
		Collections.sort(ports);
		return ports;
	}
}
