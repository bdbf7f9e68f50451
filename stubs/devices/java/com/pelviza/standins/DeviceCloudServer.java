// Stand-in for a Device Cloud server (not the maker's code) on a loopback port: one account (login,
// password) and its devices, each a SimulatedDevice, connected or not. GET /ws/DeviceCore lists them
// (with the ?condition=devConnectwareId='..' filter), POST registers one (201, or 400 for a device
// registered in another account), DELETE removes one; POST /ws/sci hands each send_message to the
// target device and wraps its reply. A wrong credential gets 401.
package com.pelviza.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class DeviceCloudServer {

	private static final Pattern CONDITION = Pattern.compile("devConnectwareId='([^']*)'");

	/** The account's devices by id; a registered device with no model behind it is null. */
	public final Map<String, SimulatedDevice> devices = new LinkedHashMap<>();
	public final Set<String> disconnected = new HashSet<>();
	/** Devices registered in another account. */
	public final Set<String> elsewhere = new HashSet<>();
	private final String login;
	private final String password;
	private final HttpServer server;

	public DeviceCloudServer(String login, String password) throws IOException {
		this.login = login;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ws/", this::handle);
		server.start();
	}

	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String expected = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes());
		// The header is compared as one whole string, so only the exact spelling "Basic" passes.
		// HTTP treats the authentication scheme name as case-insensitive, so a client sending
		// "basic" with the right credential still gets 401 from this stub.
		if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cloud\"");
			send(ex, 401, "");
			return;
		}
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
			String query = ex.getRequestURI().getQuery();
			Matcher condition = CONDITION.matcher(query == null ? "" : query);
			String id = condition.find() ? condition.group(1) : null;
			if (path.equals("/ws/DeviceCore") && ex.getRequestMethod().equals("GET"))
				send(ex, 200, list(id));
			else if (path.equals("/ws/DeviceCore") && ex.getRequestMethod().equals("POST")) {
				String newId = new SAXBuilder().build(new StringReader(body)).getRootElement().getChildTextTrim("devConnectwareId");
				if (newId == null || elsewhere.contains(newId))
					send(ex, 400, "");
				else {
					devices.putIfAbsent(newId, null);
					send(ex, 201, "<result><location>DeviceCore/" + newId + "</location></result>");
				}
			} else if (path.equals("/ws/DeviceCore") && ex.getRequestMethod().equals("DELETE")) {
				if (id != null && devices.containsKey(id)) {
					devices.remove(id);
					send(ex, 200, "");
				} else
					send(ex, 400, "");
			} else if (path.equals("/ws/sci") && ex.getRequestMethod().equals("POST"))
				send(ex, 200, sci(body));
			else
				send(ex, 404, "");
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e.getMessage()));
		}
	}

	private String list(String id) {
		Element result = new Element("result");
		devices.forEach((deviceId, device) -> {
			if (id != null && !id.equals(deviceId))
				return;
			Element core = new Element("DeviceCore");
			core.addContent(new Element("devConnectwareId").setText(deviceId));
			if (device != null) {
				core.addContent(new Element("dpDeviceType").setText(device.state("product")));
				core.addContent(new Element("dpLastKnownIp").setText(device.setting("boot", 0, "ip")));
				core.addContent(new Element("dpDescription").setText(device.setting("system", 0, "description")));
				core.addContent(new Element("devMac").setText(device.state("mac")));
				core.addContent(new Element("dpFirmwareLevelDesc").setText(device.state("firmwaresoftrevstr")));
			}
			core.addContent(new Element("dpConnectionStatus").setText(device != null && !disconnected.contains(deviceId) ? "1" : "0"));
			result.addContent(core);
		});
		result.setAttribute("resultSize", String.valueOf(result.getContentSize()));
		return new XMLOutputter().outputString(result);
	}

	@SuppressWarnings("unchecked")
	private String sci(String body) throws Exception {
		Element request = new SAXBuilder().build(new StringReader(body)).getRootElement();
		Element message = request.getChild("send_message");
		Element reply = new Element("sci_reply").setAttribute("version", "1.0");
		Element sent = new Element("send_message");
		reply.addContent(sent);
		Element rci = (Element) message.getChild("rci_request").clone();
		for (Element target : (List<Element>) message.getChild("targets").getChildren("device")) {
			String id = target.getAttributeValue("id");
			Element device = new Element("device").setAttribute("id", id);
			SimulatedDevice simulated = devices.get(id);
			if (simulated == null)
				device.addContent(new Element("error").setText("Device " + id + " not found in this account"));
			else if (disconnected.contains(id))
				device.addContent(new Element("error").setText("Device " + id + " not connected"));
			else
				device.addContent(new SAXBuilder().build(new StringReader(simulated.answer(new XMLOutputter().outputString(rci)))).detachRootElement());
			sent.addContent(device);
		}
		return new XMLOutputter().outputString(reply);
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
