// Replacement for the maker's workbench class, which cannot be had: a device reached through an MCI
// session; its operations are the RCI engine's, carried on the session's RCI channel.
package com.pelviza.workbench.mci.core;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.AbstractRCISCIHandler;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.MeshElement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class MCIDevice {

	private final MCISession session;
	private String errorMessage = "";

	private final AbstractRCISCIHandler engine = new AbstractRCISCIHandler() {
		@Override
		public String sendRequest(String rciRequest, int timeout) {
			return sendRCIRequest(rciRequest, timeout);
		}
	};

	public MCIDevice(MCISession session) {
		this.session = session;
	}

	/** Transfer time (seconds) over the serial line: 30 s plus one second per 5000 bytes. */
	public static int getMaxTransferTimeout(long size) {
		return 30 + (int) (size / 5000);
	}

	/** Upgrade time (seconds): the transfer time plus two minutes to write the image. */
	public static int getMaxUpgradeTimeout(File firmware) {
		return getMaxTransferTimeout(firmware == null ? 0 : firmware.length()) + 120;
	}

	private <T> T result(T value) {
		if (value == null || Boolean.FALSE.equals(value))
			errorMessage = engine.getErrorMessage();
		return value;
	}

	public boolean isConnected() { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public boolean openConnection() { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public void closeConnection() { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public void closeConnection(boolean b) { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public void addChannelListener(IChannelListener listener) { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public void removeChannelListener(IChannelListener listener) { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public boolean startRemoteDebugDaemon() { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public void stopRemoteDebugDaemon() { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public String getMCIVersion(int timeout) { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public String sendRCIRequest(String request, int timeout) { throw new UnsupportedOperationException("MCI is not implemented yet"); }
	public boolean executePythonScript(String scriptPath, String[] args, boolean auto, int timeout) { throw new UnsupportedOperationException("MCI is not implemented yet"); }

	public String getErrorMessage() {
		return errorMessage;
	}

	public MCISession getMCISession() {
		return session;
	}

	public Hashtable<String, AbstractRCICommandGroup> getDeviceState(int timeout) { return result(engine.getDeviceState(timeout)); }
	public String getDeviceStateString(int timeout) { return result(engine.getDeviceStateString(timeout)); }
	public Hashtable<String, AbstractRCICommandGroup> getDeviceSettings(int timeout) { return result(engine.getDeviceSettings(timeout)); }
	public String getDeviceSettingsString(int timeout) { return result(engine.getDeviceSettingsString(timeout)); }
	public Hashtable<String, AbstractRCICommandGroup> getDeviceInfoRequest(int timeout) { return result(engine.getDeviceInfoRequest(timeout)); }
	public String getPythonAutostartEnabled(int index, int timeout) { return result(engine.getPythonAutostartEnabled(index, timeout)); }
	public boolean enableAutostartPythonScript(int index, boolean enable, int timeout) { return result(engine.enableAutostartPythonScript(index, enable, timeout)); }
	public String getPythonAutostartCommand(int index, int timeout) { return result(engine.getPythonAutostartCommand(index, timeout)); }
	public boolean setPythonAutostartCommand(int index, boolean enable, String command, String onExit, int timeout) { return result(engine.setAutostartPythonScript(index, enable, command, onExit, timeout)); }
	public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration(int timeout) { return result(engine.getiDigiConfiguration(timeout)); }
	public boolean setiDigiConfiguration(boolean enabled, String server, String connectionType, int reconnectTimeout, int index, int timeout) { return result(engine.setiDigiConfiguration(enabled, server, connectionType, reconnectTimeout, index, timeout)); }
	public Hashtable<String, AbstractRCICommandGroup> getNetworkConfiguration(int timeout) { return result(engine.getNetworkConfiguration(timeout)); }
	public boolean setNetworkConfiguration(boolean dhcp, String ip, String subnetMask, String gateway, int timeout) { return result(engine.setNetworkConfiguration(dhcp, ip, subnetMask, gateway, timeout)); }
	public String getDeviceType(int timeout) { return result(engine.getDeviceType(timeout)); }
	public boolean resetPersistentObjects(int timeout) { return result(engine.setFactoryDefaults(timeout)); }
	public boolean reboot(int timeout) { return result(engine.rebootDevice(timeout)); }
	public ArrayList<MeshElement> getXBeeDevices(String start, String size, String option, int timeout) { return result(engine.discoverXBeeDevices(start, size, option, timeout)); }
	public HashMap<String, DiaDevice> getDiaChannelDump(String target, int timeout) { return result(engine.channelDump(target, timeout)); }
	public HashMap<String, Object> getFileList(String directory, int timeout) { return result(engine.getFileList(directory, timeout)); }
	public boolean uploadFile(String destPath, File source, int timeout) { return result(engine.putFile(source, destPath, timeout)); }
	public boolean getFile(String filePath, File destFile, int timeout) { return result(engine.getFile(filePath, destFile, timeout)); }
	public boolean deleteFile(String filePath, int timeout) { return result(engine.removeFile(filePath, timeout)); }
	public boolean updateFirmware(File firmware, int timeout) { return result(engine.updateFirmware(firmware, timeout)); }
	public boolean updateXBeeFirmware(File firmware, int timeout) { return result(engine.updateXBeeFirmware(firmware, timeout)); }
}
