// Replacement for the maker's workbench class, which cannot be had: AT commands and RCI over AT on
// a serial port; its device operations are the RCI engine's.
package com.pelviza.workbench.x3.core;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.AbstractRCISCIHandler;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.MeshElement;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class X3DataRouter {

	private final String portName;
	private final int baudrate;
	private final int dataBits;
	private final int stopBits;
	private final int parity;
	private String errorMessage = "";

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
		this.baudrate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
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
		return baudrate + "," + dataBits + "," + stopBits + "," + parity;
	}

	public boolean connect(boolean showConsoleWindowIfNeeded) { throw new UnsupportedOperationException("AT router is not implemented yet: " + portName); }
	public boolean isConnected(boolean showConsoleWindowIfNeeded) { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public String sendRAWATCommand(String command, boolean b) { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public void disconnect() { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public void disconnectIfPossible() { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public boolean checkDeviceConnected(boolean b) { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public OutputStream getOutputStream() { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public InputStream getInputStream() { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public void subscribePython(IX3PortListener listener) { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public void subscribeUSB(IX3PortListener listener) { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public void subscribeCMD(IX3PortListener listener) { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public void unsubscribePython() { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public void unsubscribeUSB() { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public void unsubscribeCMD() { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public boolean isPythonSubscribed() { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public boolean isUSBSubscribed() { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public boolean isCMDSubscribed() { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public void setPythonFilterInCMD(boolean value) { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public void setUSBFilterInCMD(boolean value) { throw new UnsupportedOperationException("AT router is not implemented yet"); }
	public String sendRCIATCommand(String rciRequest, int timeoutMs, boolean b) { throw new UnsupportedOperationException("AT router is not implemented yet"); }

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
