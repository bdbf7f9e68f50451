// Replacement for the maker's RCI plug-in class, which cannot be had: lists the devices of a Device
// Cloud account from <server>/ws/DeviceCore.
package com.pelviza.workbench.rci.model;

import com.pelviza.workbench.rci.utils.Base64Utils;

import java.io.InputStream;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class IDigiDeviceDiscoverer {

	private final String server;
	private final String login;
	private final String password;
	private final int timeout;
	private String errorMessage = "";

	public IDigiDeviceDiscoverer(String server, String login, String password, int timeout) {
		this.server = server;
		this.login = login;
		this.password = password;
		this.timeout = timeout;
	}

	public ArrayList<IDigiDevice> getDevices() {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(server + "/ws/DeviceCore").openConnection();
			con.setConnectTimeout(timeout * 1000);
			con.setReadTimeout(timeout * 1000);
			// Only this account's credential is sent, never the JVM-wide default authenticator's.
			con.setAuthenticator(new Authenticator() {});
			con.setRequestProperty("Authorization", "Basic " + Base64Utils.encodeString(login + ":" + password));
			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				errorMessage = "Error " + code + " - " + con.getResponseMessage();
				return null;
			}
			try (InputStream in = con.getInputStream()) {
				return parseDevicesFromResponse(new String(in.readAllBytes(), "UTF-8"));
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
			return null;
		}
	}

	/** Builds a device of this account from each DeviceCore element of the response. */
	@SuppressWarnings("unchecked")
	public ArrayList<IDigiDevice> parseDevicesFromResponse(String response) {
		try {
			Element root = new SAXBuilder().build(new StringReader(response)).getRootElement();
			ArrayList<IDigiDevice> devices = new ArrayList<IDigiDevice>();
			for (Element core : (List<Element>) root.getChildren("DeviceCore")) {
				IDigiDevice device = new IDigiDevice(core.getChildTextTrim("devConnectwareId"));
				device.setProduct(core.getChildTextTrim("dpDeviceType"));
				device.setIP(core.getChildTextTrim("dpLastKnownIp"));
				device.setDescription(core.getChildTextTrim("dpDescription"));
				device.setMacAddress(core.getChildTextTrim("devMac"));
				device.setFirmware(core.getChildTextTrim("dpFirmwareLevelDesc"));
				device.setConnected("1".equals(core.getChildTextTrim("dpConnectionStatus")));
				device.setHost(server);
				device.setUser(login);
				device.setPassword(password);
				devices.add(device);
			}
			errorMessage = "";
			return devices;
		} catch (Exception e) {
			errorMessage = "Invalid DeviceCore response: " + e.getMessage();
			return null;
		}
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
