// Replacement for the maker's RCI plug-in class, which cannot be had: the RCI engine. Each RCI
// operation is written once here: it builds the <rci_request version="1.1"> document, sends it
// through the transport of the subclass (exchange, by default sendRequest) and parses the reply with
// RCIResponseParser. On failure the reason is kept for getErrorMessage() and null/false is returned.
package com.pelviza.workbench.rci.model;

import com.pelviza.workbench.rci.RCIResponseParser;
import com.pelviza.workbench.rci.groups.AbstractRCICommandGroup;
import com.pelviza.workbench.rci.utils.Base64Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

import org.jdom.Element;

public abstract class AbstractRCISCIHandler {

	/** Authenticator answering with one user and password. */
	public static class HttpAuthenticator extends Authenticator {

		private final String user;
		private final String password;

		public HttpAuthenticator(String user, String password) {
			this.user = user == null ? "" : user;
			this.password = password == null ? "" : password;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(user, password.toCharArray());
		}
	}

	private final String hostIp;
	private final String user;
	private final String password;

	protected String errorMessage = "";

	/** The raw text of the last reply. */
	private String lastReply;

	/** The groups of the last parsed reply. */
	private Hashtable<String, AbstractRCICommandGroup> lastGroups;

	/** A handler whose transport needs no address or credentials. */
	protected AbstractRCISCIHandler() {
		this(null, null, null);
	}

	/** A handler for a host (or server) and its credentials. */
	protected AbstractRCISCIHandler(String hostIp, String user, String password) {
		this.hostIp = hostIp;
		this.user = user;
		this.password = password;
	}

	public String getHostIP() {
		return hostIp;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Wraps a request body in an rci_request document.
	 * 
	 * @param body The request body.
	 * @param indent The number of tabs put before the body on its own line; 0 keeps the document on one line.
	 */
	public static String generateRCIRequest(String body, int indent) {
		if (indent <= 0)
			return "<rci_request version=\"1.1\">" + body + "</rci_request>";
		return "<rci_request version=\"1.1\">\n" + "\t".repeat(indent) + body + "\n</rci_request>";
	}

	/**
	 * Posts an XML request on the connection and returns the response code. The handler's Basic
	 * credential goes with it when it has a user and password, and never the JVM-wide default
	 * authenticator's.
	 */
	protected int postXml(HttpURLConnection con, String xml, int timeout) throws IOException {
		con.setConnectTimeout(timeout * 1000);
		con.setReadTimeout(timeout * 1000);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "text/xml");
		con.setAuthenticator(new Authenticator() {});
		if (user != null && password != null && user.length() > 0)
			con.setRequestProperty("Authorization", "Basic " + Base64Utils.encodeString(user + ":" + password));
		try (OutputStream out = con.getOutputStream()) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		return con.getResponseCode();
	}

	protected static String readReply(HttpURLConnection con) throws IOException {
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Sends a whole RCI request and returns the reply document; null on failure. */
	public abstract String sendRequest(String rciRequest, int timeout) throws Exception;

	/** Carries one request of the engine; transports that wrap requests override it. */
	protected String exchange(String rciRequest, int timeout) throws Exception {
		return sendRequest(rciRequest, timeout);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Sends the body and parses the reply. Returns the element of the reply's first command
	 * (query_state, set_setting, do_command...), or null with the reason kept.
	 */
	protected Element request(String body, int timeout) {
		lastReply = null;
		lastGroups = null;
		try {
			String reply = exchange(generateRCIRequest(body, 0), timeout);
			if (reply == null) {
				if (errorMessage == null || errorMessage.length() == 0)
					errorMessage = "No reply from the device";
				return null;
			}
			RCIResponseParser parser = new RCIResponseParser(reply);
			if (!parser.startParsing()) {
				errorMessage = parser.getErrorMessage();
				return null;
			}
			Element command = parser.getReply().getChild(firstElementName(body));
			if (command == null) {
				errorMessage = "Invalid RCI reply: " + reply;
				return null;
			}
			errorMessage = "";
			lastReply = reply;
			lastGroups = parser.getGroups();
			return command;
		} catch (Exception e) {
			errorMessage = e.getMessage() == null ? e.toString() : e.getMessage();
			return null;
		}
	}

	private static String firstElementName(String body) {
		return body.substring(1).split("[ />]", 2)[0];
	}

	private Hashtable<String, AbstractRCICommandGroup> groups(String body, int timeout) {
		return request(body, timeout) == null ? null : lastGroups;
	}

	private String replyText(String body, int timeout) {
		return request(body, timeout) == null ? null : lastReply;
	}

	/** Reads one value of a settings group; null with the reason when it is absent. */
	private String settingValue(String group, int index, String name, int timeout) {
		Element reply = request("<query_setting><" + group + " index=\"" + index + "\"/></query_setting>", timeout);
		if (reply == null)
			return null;
		Element groupElement = reply.getChild(group);
		String value = groupElement == null ? null : groupElement.getChildText(name);
		if (value == null)
			errorMessage = "The device did not return " + group + "/" + name;
		return value;
	}

	private boolean setSetting(String group, int index, String values, int timeout) {
		String indexAttribute = index > 0 ? " index=\"" + index + "\"" : "";
		return request("<set_setting><" + group + indexAttribute + ">" + values + "</" + group + "></set_setting>", timeout) != null;
	}

	private Element doCommand(String target, String command, int timeout) {
		Element reply = request("<do_command target=\"" + target + "\">" + command + "</do_command>", timeout);
		return reply == null ? null : reply.getChild(firstElementName(command));
	}

	protected static String value(String name, Object value) {
		return "<" + name + ">" + escape(String.valueOf(value)) + "</" + name + ">";
	}

	protected static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public Hashtable<String, AbstractRCICommandGroup> getDeviceState(int timeout) {
		return groups("<query_state/>", timeout);
	}

	public String getDeviceStateString(int timeout) {
		return replyText("<query_state/>", timeout);
	}

	public Hashtable<String, AbstractRCICommandGroup> getDeviceSettings(int timeout) {
		return groups("<query_setting/>", timeout);
	}

	public String getDeviceSettingsString(int timeout) {
		return replyText("<query_setting/>", timeout);
	}

	public Hashtable<String, AbstractRCICommandGroup> getDeviceInfoRequest(int timeout) {
		return groups("<query_state><device_info/></query_state>", timeout);
	}

	public String getDeviceType(int timeout) {
		Element reply = request("<query_state><device_info/></query_state>", timeout);
		if (reply == null)
			return null;
		String product = reply.getChild("device_info") == null ? null : reply.getChild("device_info").getChildText("product");
		if (product == null)
			errorMessage = "The device did not return its product";
		return product;
	}

	/** Python autostart lines are 0-based here and 1-based ("python" group index) on the device. */
	public String getPythonAutostartEnabled(int scriptId, int timeout) {
		return settingValue("python", scriptId + 1, "state", timeout);
	}

	public boolean enableAutostartPythonScript(int scriptId, boolean enable, int timeout) {
		return setSetting("python", scriptId + 1, value("state", enable ? "on" : "off"), timeout);
	}

	public String getPythonAutostartCommand(int scriptId, int timeout) {
		return settingValue("python", scriptId + 1, "command", timeout);
	}

	public boolean setAutostartPythonScript(int scriptId, boolean enabled, String command, String onExit, int timeout) {
		return setSetting("python", scriptId + 1, value("state", enabled ? "on" : "off") + value("command", command)
				+ value("onexit", onExit), timeout);
	}

	/** TransPort autostart: the "autostart" group of a tunnel holds the command; empty is off. */
	public String getPythonAutostartTransPortEnabled(int tunnel, int timeout) {
		return settingValue("autostart", tunnel, "cmd", timeout);
	}

	public boolean setAutostartPythonTransPortScript(int tunnel, boolean enable, String command, int timeout) {
		return setSetting("autostart", tunnel, value("cmd", enable ? command : ""), timeout);
	}

	public String getPythonAutostartTransportCommand(int tunnel, int timeout) {
		return settingValue("autostart", tunnel, "cmd", timeout);
	}

	public Hashtable<String, AbstractRCICommandGroup> getiDigiConfiguration(int timeout) {
		return groups("<query_setting><mgmtconnection/><mgmtglobal/></query_setting>", timeout);
	}

	public boolean setiDigiConfiguration(boolean enabled, String server, String connectionType, int reconnectTimeout, int index, int timeout) {
		return setSetting("mgmtconnection", index, value("connectionEnabled", enabled ? "on" : "off")
				+ value("serverAddress", server) + value("connectionType", connectionType)
				+ value("reconnectTime", reconnectTimeout), timeout);
	}

	public Hashtable<String, AbstractRCICommandGroup> getNetworkConfiguration(int timeout) {
		return groups("<query_setting><boot/></query_setting>", timeout);
	}

	public boolean setNetworkConfiguration(boolean dhcp, String ip, String subnetMask, String gateway, int timeout) {
		String values = value("dhcp", dhcp);
		if (!dhcp)
			values += value("ip", ip) + value("subnet", subnetMask) + value("gateway", gateway);
		return setSetting("boot", 0, values, timeout);
	}

	public boolean setFactoryDefaults(int timeout) {
		return request("<set_factory_default/>", timeout) != null;
	}

	public boolean rebootDevice(int timeout) {
		return request("<reboot/>", timeout) != null;
	}

	/** Runs a command line (a Python script and its arguments) on the device now. */
	public boolean executeCommand(String command, int timeout) {
		return doCommand("python", "<run>" + escape(command) + "</run>", timeout) != null;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<MeshElement> discoverXBeeDevices(String first, String second, String third, int timeout) {
		String options = "";
		String[] names = {"module", "channel", "pan"};
		String[] values = {first, second, third};
		for (int i = 0; i < names.length; i++)
			if (values[i] != null)
				options += " " + names[i] + "=\"" + escape(values[i]) + "\"";
		Element discover = doCommand("zigbee", "<discover" + options + "/>", timeout);
		if (discover == null)
			return null;
		ArrayList<MeshElement> elements = new ArrayList<MeshElement>();
		for (Element device : (List<Element>) discover.getChildren("device")) {
			LinkedHashMap<String, String> node = new LinkedHashMap<String, String>();
			for (Element child : (List<Element>) device.getChildren())
				node.put(child.getName(), child.getText());
			elements.add(new MeshElement(node));
		}
		return elements;
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, DiaDevice> channelDump(String moduleId, int timeout) {
		Element dump = doCommand("idigi_dia", moduleId == null ? "<channel_dump/>" : "<channel_dump device=\"" + escape(moduleId) + "\"/>", timeout);
		if (dump == null)
			return null;
		HashMap<String, DiaDevice> devices = new HashMap<String, DiaDevice>();
		for (Element device : (List<Element>) dump.getChildren("device")) {
			LinkedHashMap<String, String> channels = new LinkedHashMap<String, String>();
			for (Element channel : (List<Element>) device.getChildren("channel"))
				channels.put(channel.getAttributeValue("name"), channel.getAttributeValue("value"));
			String name = device.getAttributeValue("name");
			devices.put(name, new DiaDevice(name, channels));
		}
		return devices;
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getFileList(String path, int timeout) {
		Element ls = doCommand("file_system", "<ls dir=\"" + escape(path) + "\"/>", timeout);
		if (ls == null)
			return null;
		HashMap<String, Object> files = new HashMap<String, Object>();
		for (Element entry : (List<Element>) ls.getChildren()) {
			String name = entry.getAttributeValue("name");
			if (entry.getName().equals("dir"))
				files.put(name, new RemoteFolder(name, path));
			else
				files.put(name, new RemoteFile(name, path, Integer.parseInt(entry.getAttributeValue("size"))));
		}
		return files;
	}

	public boolean removeFile(String filePath, int timeout) {
		return doCommand("file_system", "<rm path=\"" + escape(filePath) + "\"/>", timeout) != null;
	}

	public boolean putFile(File source, String destPath, int timeout) {
		try {
			return doCommand("file_system", "<put_file path=\"" + escape(destPath) + "\">" + data(source) + "</put_file>", timeout) != null;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	public boolean getFile(String filePath, File destFile, int timeout) {
		Element file = doCommand("file_system", "<get_file path=\"" + escape(filePath) + "\"/>", timeout);
		if (file == null)
			return false;
		try {
			Files.write(destFile.toPath(), Base64.getDecoder().decode(file.getChildTextTrim("data")));
			return true;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	public boolean updateFirmware(File firmware, int timeout) {
		return updateFirmware("firmware", firmware, timeout);
	}

	public boolean updateXBeeFirmware(File firmware, int timeout) {
		return updateFirmware("zigbee", firmware, timeout);
	}

	private boolean updateFirmware(String target, File firmware, int timeout) {
		try {
			return doCommand(target, "<update_firmware filename=\"" + escape(firmware.getName()) + "\">" + data(firmware) + "</update_firmware>", timeout) != null;
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}

	private static String data(File file) throws IOException {
		return "<data>" + Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())) + "</data>";
	}
}
