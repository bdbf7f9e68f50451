// Replacement for the maker's RCI plug-in class, which cannot be had: the RCI engine through a Device
// Cloud server. Each operation wraps its RCI in an SCI send_message to the device id the call names
// and posts it to <server>/ws/sci with the account's Basic credential.
package com.pelviza.workbench.rci.sci;

import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.model.AbstractRCISCIHandler;
import com.pelviza.workbench.rci.model.DiaDevice;
import com.pelviza.workbench.rci.model.IDigiDevice;
import com.pelviza.workbench.rci.model.IDigiDeviceDiscoverer;
import com.pelviza.workbench.rci.model.MeshElement;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class SCIHandler extends AbstractRCISCIHandler {

	private final Proxy proxy;
	private String deviceId;

	/**
	 * @param defaultDeviceId The device that requests go to until a call names another (may be null).
	 * @param proxy The proxy to reach the server through (null: direct).
	 */
	public SCIHandler(String server, String login, String password, String defaultDeviceId, Proxy proxy) {
		super(server, login, password);
		this.deviceId = defaultDeviceId;
		this.proxy = proxy;
	}

	/** Posts an SCI request as it is and returns the server's reply. */
	@Override
	public String sendRequest(String xmlRequest, int timeout) throws IOException {
		errorMessage = "";
		try {
			URL url = new URL(getHostIP() + "/ws/sci");
			HttpURLConnection con = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
			if (postXml(con, xmlRequest, timeout) != HttpURLConnection.HTTP_OK)
				throw new IOException("Error " + con.getResponseCode() + " - " + con.getResponseMessage());
			return readReply(con);
		} catch (IOException e) {
			errorMessage = e.getMessage();
			throw e;
		}
	}

	/** Wraps the RCI request for the current device and unwraps its rci_reply. */
	@Override
	protected String exchange(String rciRequest, int timeout) throws Exception {
		String reply = sendRequest("<sci_request version=\"1.0\"><send_message><targets><device id=\"" + escape(deviceId)
				+ "\"/></targets>" + rciRequest + "</send_message></sci_request>", timeout);
		Element root = new SAXBuilder().build(new StringReader(reply)).getRootElement();
		Element message = root.getChild("send_message");
		Element device = message == null ? null : message.getChild("device");
		if (device == null)
			throw new IOException("Invalid SCI reply: " + reply);
		if (device.getChild("rci_reply") == null) {
			Element error = device.getChild("error");
			throw new IOException(error == null ? "Invalid SCI reply: " + reply : error.getTextTrim());
		}
		return new XMLOutputter().outputString(device.getChild("rci_reply"));
	}

	private SCIHandler to(String deviceId) {
		this.deviceId = deviceId;
		return this;
	}

	public Hashtable<String, AbstractRCICommandGroup> getDeviceState(int timeout, String deviceId) {
		return to(deviceId).getDeviceState(timeout);
	}

	public String getDeviceStateString(int timeout, String deviceId) {
		return to(deviceId).getDeviceStateString(timeout);
	}

	public Hashtable<String, AbstractRCICommandGroup> getDeviceSettings(int timeout, String deviceId) {
		return to(deviceId).getDeviceSettings(timeout);
	}

	public String getDeviceSettingsString(int timeout, String deviceId) {
		return to(deviceId).getDeviceSettingsString(timeout);
	}

	public Hashtable<String, AbstractRCICommandGroup> getDeviceInfoRequest(int timeout, String deviceId) {
		return to(deviceId).getDeviceInfoRequest(timeout);
	}

	public String getPythonAutostartEnabled(int index, int timeout, String deviceId) {
		return to(deviceId).getPythonAutostartEnabled(index, timeout);
	}

	public String getPythonAutostartTransportEnabled(int index, int timeout, String deviceId) {
		return to(deviceId).getPythonAutostartTransPortEnabled(Math.max(index, 1), timeout);
	}

	public boolean enableAutostartPythonScript(int index, boolean enable, int timeout, String deviceId) {
		return to(deviceId).enableAutostartPythonScript(index, enable, timeout);
	}

	/** Disabling clears the tunnel's command; enabling keeps the command it has. */
	public boolean enableAutostartPythonTransPortScript(int index, boolean enable, int timeout, String deviceId) {
		String command = to(deviceId).getPythonAutostartTransportCommand(Math.max(index, 1), timeout);
		return command != null && setAutostartPythonTransPortScript(Math.max(index, 1), enable, command, timeout);
	}

	public String getAutoStartScript(int index, int timeout, String deviceId) {
		return to(deviceId).getPythonAutostartCommand(index, timeout);
	}

	public String getAutoStartTransPortScript(int index, int timeout, String deviceId) {
		return to(deviceId).getPythonAutostartTransportCommand(Math.max(index, 1), timeout);
	}

	public boolean setAutoStartScript(int index, boolean enable, String filePath, String onExit, int timeout, String deviceId) {
		return to(deviceId).setAutostartPythonScript(index, enable, filePath, onExit, timeout);
	}

	public boolean setAutoStartTransPortScript(int index, boolean enable, String filePath, String onExit, int timeout, String deviceId) {
		return to(deviceId).setAutostartPythonTransPortScript(Math.max(index, 1), enable, filePath, timeout);
	}

	public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration(int timeout, String deviceId) {
		return to(deviceId).getiDigiConfiguration(timeout);
	}

	public boolean setiDigiConfiguration(boolean enable, String server, String connectionType, int reconnectTimeout, int index, int timeout, String deviceId) {
		return to(deviceId).setiDigiConfiguration(enable, server, connectionType, reconnectTimeout, index, timeout);
	}

	public boolean setNetworkConfiguration(boolean dhcp, String ip, String mask, String gateway, int timeout, String deviceId) {
		return to(deviceId).setNetworkConfiguration(dhcp, ip, mask, gateway, timeout);
	}

	public Hashtable<String, AbstractRCICommandGroup> getNetworkConfiguration(int timeout, String deviceId) {
		return to(deviceId).getNetworkConfiguration(timeout);
	}

	/** Lists the devices of the account. */
	public ArrayList<IDigiDevice> discoveriDigiDevices(int timeout) {
		IDigiDeviceDiscoverer discoverer = new IDigiDeviceDiscoverer(getHostIP(), getUser(), getPassword(), timeout);
		ArrayList<IDigiDevice> devices = discoverer.getDevices();
		if (devices == null)
			errorMessage = discoverer.getErrorMessage();
		return devices;
	}

	public String getDeviceType(int timeout, String deviceId) {
		return to(deviceId).getDeviceType(timeout);
	}

	public boolean setFactoryDefaults(int timeout, String deviceId) {
		return to(deviceId).setFactoryDefaults(timeout);
	}

	public boolean rebootDevice(int timeout, String deviceId) {
		return to(deviceId).rebootDevice(timeout);
	}

	public ArrayList<MeshElement> discoverXBeeDevices(String a, String b, String c, int timeout, String deviceId) {
		return to(deviceId).discoverXBeeDevices(a, b, c, timeout);
	}

	public HashMap<String, DiaDevice> channelDump(String elements, int timeout, String deviceId) {
		return to(deviceId).channelDump(elements, timeout);
	}

	public HashMap<String, Object> getFileList(String dir, int timeout, String deviceId) {
		return to(deviceId).getFileList(dir, timeout);
	}

	public boolean uploadFile(File file, String destPath, int timeout, String deviceId) {
		return to(deviceId).putFile(file, destPath, timeout);
	}

	public boolean getFile(String filePath, File destFile, int timeout, String deviceId) {
		return to(deviceId).getFile(filePath, destFile, timeout);
	}

	public boolean removeFile(String filePath, int timeout, String deviceId) {
		return to(deviceId).removeFile(filePath, timeout);
	}

	public boolean updateFirmware(File firmware, int timeout, String deviceId) {
		return to(deviceId).updateFirmware(firmware, timeout);
	}

	public boolean updateXBeeFirmware(File firmware, int timeout, String deviceId) {
		return to(deviceId).updateXBeeFirmware(firmware, timeout);
	}
}
