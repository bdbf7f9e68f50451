// Replacement for the maker's workbench class, which cannot be had: a device reached through an MCI
// session; its operations are the RCI engine's, carried on the session's RCI channel (the remote
// port), and the session's control channel answers the MCI version and the debug daemon requests.
package com.pelviza.workbench.mci.core;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.AbstractRCISCIHandler;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.MeshElement;

import java.io.File;
import java.nio.charset.StandardCharsets;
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

	public boolean isConnected() {
		return session.isRunning();
	}

	public boolean openConnection() {
		boolean open = session.start();
		if (!open)
			errorMessage = session.getErrorMessage();
		return open;
	}

	public void closeConnection() {
		session.closeSessionAndStop();
	}

	/** Closes the session, even while processes still hold it. */
	public void closeConnection(boolean force) {
		closeConnection();
	}

	public void addChannelListener(IChannelListener listener) {
		session.addChannelListener(listener);
	}

	public void removeChannelListener(IChannelListener listener) {
		session.removeChannelListener(listener);
	}

	/** Sends a request on a channel, opening the session when needed; null with the reason otherwise. */
	private String request(int channel, String request, int timeoutMs) {
		if (!isConnected() && !openConnection())
			return null;
		byte[] reply = session.request(channel, request.getBytes(StandardCharsets.UTF_8), timeoutMs);
		if (reply == null) {
			errorMessage = session.getErrorMessage();
			return null;
		}
		return new String(reply, StandardCharsets.UTF_8);
	}

	public boolean startRemoteDebugDaemon() {
		return "DBG STARTED".equals(request(MCISession.CONTROL_CHANNEL, "DBG START", 5000));
	}

	public void stopRemoteDebugDaemon() {
		request(MCISession.CONTROL_CHANNEL, "DBG STOP", 5000);
	}

	public String getMCIVersion(int timeout) {
		String reply = request(MCISession.CONTROL_CHANNEL, "VER?", timeout * 1000);
		return reply != null && reply.startsWith("VER ") ? reply.substring(4) : null;
	}

	public String sendRCIRequest(String request, int timeout) {
		return request(session.getRemotePort(), request, timeout * 1000);
	}

	/** Runs the script now, or makes it autostart line 0. */
	public boolean executePythonScript(String scriptPath, String[] args, boolean auto, int timeout) {
		String command = scriptPath + (args.length == 0 ? "" : " " + String.join(" ", args));
		if (auto)
			return setPythonAutostartCommand(0, true, command, "none", timeout);
		return result(engine.executeCommand(command, timeout));
	}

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
