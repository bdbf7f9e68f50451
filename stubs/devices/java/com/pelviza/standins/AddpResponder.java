// Stand-in for devices answering ADDP (not the maker's code): a UDP responder on a loopback port
// answering for SimulatedDevices: a search, a config request, and the network, DHCP, Device Cloud
// and reboot requests, applied to the device (through its RCI model) when the password matches and
// answered "Authentication Failure" otherwise. The reply reports what the device answered: its error
// when it refused the change.
package com.pelviza.standins;

import com.pelviza.addp.devices.IpAddress;
import com.pelviza.addp.net.message.AddpMessage;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class AddpResponder {

	public final List<SimulatedDevice> devices = new CopyOnWriteArrayList<>();
	private final DatagramSocket socket;
	private final SecureRandom random = new SecureRandom();

	public AddpResponder() throws IOException {
		// The socket listens only on loopback, at a port the system assigns and getPort reports,
		// whereas devices answering ADDP listen on that protocol's fixed UDP port.
		socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::serve, "addp-responder");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() {
		socket.close();
	}

	private void serve() {
		byte[] buffer = new byte[1500];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				AddpMessage request = new AddpMessage(Arrays.copyOf(packet.getData(), packet.getLength()), packet.getLength());
				for (SimulatedDevice device : devices) {
					AddpMessage reply = answer(device, request);
					if (reply != null) {
						byte[] data = reply.toBytes();
						socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
					}
				}
			} catch (Exception e) {
				// A broken request gets no answer.
			}
		}
	}

	private static byte[] mac(SimulatedDevice device) {
		return HexFormat.ofDelimiter(":").parseHex(device.state("mac"));
	}

	/** Answers the request for this device, or null when it names another device. */
	private AddpMessage answer(SimulatedDevice device, AddpMessage request) throws Exception {
		byte[] payload = request.getPayload();
		int prefix;
		switch (request.getType()) {
			case AddpMessage.DISCOVERY_REQUEST: prefix = 0; break;
			case AddpMessage.NET_CONFIG_REQUEST: prefix = 12; break;
			case AddpMessage.DHCP_REQUEST: prefix = 1; break;
			case AddpMessage.REBOOT_REQUEST: prefix = 0; break;
			case AddpMessage.CLOUD_CONFIG_REQUEST: prefix = 2 + (payload[1] & 0xFF); break;
			default: return null;
		}
		byte[] target = Arrays.copyOfRange(payload, prefix, prefix + 6);
		if (!Arrays.equals(target, mac(device)) && !(request.getType() == AddpMessage.DISCOVERY_REQUEST && Arrays.equals(target, new byte[] {-1, -1, -1, -1, -1, -1})))
			return null;
		Map<Integer, byte[]> fields = new LinkedHashMap<>();
		fields.put(AddpMessage.FIELD_MAC, mac(device));
		if (request.getType() == AddpMessage.DISCOVERY_REQUEST) {
			fields.put(AddpMessage.FIELD_IP, new IpAddress(device.setting("boot", 0, "ip")).getIpAddress());
			fields.put(AddpMessage.FIELD_NETMASK, new IpAddress(device.setting("boot", 0, "subnet")).getIpAddress());
			fields.put(AddpMessage.FIELD_GATEWAY, new IpAddress(device.setting("boot", 0, "gateway")).getIpAddress());
			fields.put(AddpMessage.FIELD_DHCP, new byte[] {(byte) (Boolean.parseBoolean(device.setting("boot", 0, "dhcp")) ? 1 : 0)});
			fields.put(AddpMessage.FIELD_HARDWARE_TYPE, device.state("product").getBytes(StandardCharsets.UTF_8));
			fields.put(AddpMessage.FIELD_HARDWARE_REVISION, device.hardwareRevision.getBytes(StandardCharsets.UTF_8));
			fields.put(AddpMessage.FIELD_FIRMWARE, device.state("firmwaresoftrevstr").getBytes(StandardCharsets.UTF_8));
			fields.put(AddpMessage.FIELD_DEVICE_NAME, device.setting("system", 0, "description").getBytes(StandardCharsets.UTF_8));
			fields.put(AddpMessage.FIELD_PORT_COUNT, new byte[] {(byte) device.portCount});
			fields.put(AddpMessage.FIELD_VERSION, new byte[] {1, 0});
			String id = device.setting("mgmtglobal", 0, "deviceId").replaceFirst("^0x", "");
			if (!id.isEmpty())
				fields.put(AddpMessage.FIELD_DEVICE_ID, id.getBytes(StandardCharsets.UTF_8));
			byte[] challenge = new byte[4];
			random.nextBytes(challenge);
			fields.put(AddpMessage.FIELD_CHALLENGE, challenge);
			return new AddpMessage(AddpMessage.DISCOVERY_RESPONSE, AddpMessage.fields(fields));
		}
		int passwordAt = prefix + 6;
		String password = payload.length > passwordAt ? new String(payload, passwordAt + 1, payload[passwordAt] & 0xFF, StandardCharsets.UTF_8) : "";
		boolean allowed = device.password == null || device.password.equals(password);
		String result = allowed ? "Operation Successful" : "Authentication Failure";
		if (allowed) {
			String rci;
			switch (request.getType()) {
				case AddpMessage.NET_CONFIG_REQUEST:
					rci = "<set_setting><boot><ip>" + new IpAddress(Arrays.copyOfRange(payload, 0, 4)) + "</ip><subnet>" + new IpAddress(Arrays.copyOfRange(payload, 4, 8))
							+ "</subnet><gateway>" + new IpAddress(Arrays.copyOfRange(payload, 8, 12)) + "</gateway><dhcp>false</dhcp></boot></set_setting>";
					break;
				case AddpMessage.DHCP_REQUEST:
					rci = "<set_setting><boot><dhcp>" + (payload[0] != 0) + "</dhcp></boot></set_setting>";
					break;
				case AddpMessage.CLOUD_CONFIG_REQUEST:
					rci = "<set_setting><mgmtconnection index=\"1\"><connectionEnabled>" + (payload[0] != 0 ? "on" : "off") + "</connectionEnabled><serverAddress>"
							+ new XMLOutputter().escapeElementEntities(new String(payload, 2, payload[1] & 0xFF, StandardCharsets.UTF_8))
							+ "</serverAddress></mgmtconnection></set_setting>";
					break;
				default:
					rci = "<reboot/>";
			}
			String reply = device.answer("<rci_request version=\"1.1\">" + rci + "</rci_request>");
			Iterator<?> errors = new SAXBuilder().build(new StringReader(reply)).getDescendants(new ElementFilter("desc"));
			if (errors.hasNext()) {
				allowed = false;
				result = ((Element) errors.next()).getText();
			}
		}
		fields.put(AddpMessage.FIELD_RESULT_FLAG, new byte[] {(byte) (allowed ? 0 : 0xFF)});
		fields.put(AddpMessage.FIELD_RESULT_MESSAGE, result.getBytes(StandardCharsets.UTF_8));
		return new AddpMessage(request.getType() + 1, AddpMessage.fields(fields));
	}
}
