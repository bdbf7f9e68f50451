// Replacement for the maker's ADDP client, which cannot be had: synchronous ADDP requests over UDP
// to the ADDP address and port (system properties com.pelviza.addp.address and com.pelviza.addp.port;
// default the ADDP multicast group 224.0.5.128, port 2362). Requests name the device by its MAC and
// carry the password as a length byte and its bytes.
package com.pelviza.addp.client;

import com.pelviza.addp.devices.Device;
import com.pelviza.addp.net.message.AddpMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddpSyncClient {

	public static final String ADDRESS_PROPERTY = "com.pelviza.addp.address";
	public static final String PORT_PROPERTY = "com.pelviza.addp.port";

	/** How long a search collects replies (ms). */
	private static final int SEARCH_WAIT = 1000;
	private static final byte[] ALL_DEVICES = {-1, -1, -1, -1, -1, -1};

	private DatagramSocket send(AddpMessage request) throws IOException {
		DatagramSocket socket = new DatagramSocket();
		byte[] data = request.toBytes();
		socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(System.getProperty(ADDRESS_PROPERTY, "224.0.5.128")),
				Integer.getInteger(PORT_PROPERTY, 2362)));
		return socket;
	}

	/** Returns the next reply that arrives before the deadline, or null. */
	private static AddpMessage receive(DatagramSocket socket, long deadline) throws IOException, AddpException {
		long left = deadline - System.currentTimeMillis();
		if (left <= 0)
			return null;
		socket.setSoTimeout((int) left);
		DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
		try {
			socket.receive(packet);
		} catch (SocketTimeoutException e) {
			return null;
		}
		return new AddpMessage(Arrays.copyOf(packet.getData(), packet.getLength()), packet.getLength());
	}

	/** Sends a discovery request to every device and builds a Device from each reply that arrives. */
	public List<Device> ADDPStartSyncSearch() {
		List<Device> devices = new ArrayList<Device>();
		try (DatagramSocket socket = send(new AddpMessage(AddpMessage.DISCOVERY_REQUEST, ALL_DEVICES))) {
			long deadline = System.currentTimeMillis() + SEARCH_WAIT;
			while (true) {
				try {
					AddpMessage reply = receive(socket, deadline);
					if (reply == null)
						break;
					if (reply.getType() == AddpMessage.DISCOVERY_RESPONSE)
						devices.add(new Device(reply));
				} catch (AddpException e) {
					// A broken reply is skipped.
				}
			}
		} catch (IOException e) {
			// The devices found so far are returned.
		}
		return devices;
	}

	/** Sends a request about one device and returns its reply of the given type. */
	private AddpMessage request(Device device, int type, byte[] payload, int timeoutMs) throws AddpException {
		byte[] mac = device.getMacAddress().getAddress();
		try (DatagramSocket socket = send(new AddpMessage(type, payload))) {
			long deadline = System.currentTimeMillis() + timeoutMs;
			AddpMessage reply;
			while ((reply = receive(socket, deadline)) != null)
				if (reply.getType() == type + 1 && Arrays.equals(mac, reply.getField(AddpMessage.FIELD_MAC)))
					return reply;
		} catch (IOException e) {
			throw new AddpException("ADDP request failed: " + e.getMessage());
		}
		throw new AddpException("No ADDP reply from " + device.getMacAddress());
	}

	private static byte[] payload(Device device, byte[] password, byte[]... values) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] value : values)
			out.writeBytes(value);
		out.writeBytes(device.getMacAddress().getAddress());
		if (password != null) {
			out.write(password.length);
			out.writeBytes(password);
		}
		return out.toByteArray();
	}

	public AddpMessage ADDPConfigureiDigi(Device device, byte[] password, String server, boolean enabled, int timeoutMs) throws AddpException {
		byte[] name = server.getBytes();
		byte[] value = new byte[name.length + 2];
		value[0] = (byte) (enabled ? 1 : 0);
		value[1] = (byte) name.length;
		System.arraycopy(name, 0, value, 2, name.length);
		return request(device, AddpMessage.CLOUD_CONFIG_REQUEST, payload(device, password, value), timeoutMs);
	}

	public AddpMessage ADDPSetDHCP(Device device, byte[] password, boolean dhcp, int timeoutMs) throws AddpException {
		return request(device, AddpMessage.DHCP_REQUEST, payload(device, password, new byte[] {(byte) (dhcp ? 1 : 0)}), timeoutMs);
	}

	public AddpMessage ADDPSetNetwork(Device device, byte[] password, byte[] ip, byte[] subnetMask, byte[] gateway, int timeoutMs) throws AddpException {
		return request(device, AddpMessage.NET_CONFIG_REQUEST, payload(device, password, ip, subnetMask, gateway), timeoutMs);
	}

	public AddpMessage ADDPRebootDevice(Device device, byte[] password, int timeoutMs) throws AddpException {
		return request(device, AddpMessage.REBOOT_REQUEST, payload(device, password), timeoutMs);
	}

	/** Asks one device (by its MAC) for its current description. */
	public AddpMessage ADDPGetConfigDevice(Device device, int timeoutMs) throws AddpException {
		return request(device, AddpMessage.DISCOVERY_REQUEST, payload(device, null), timeoutMs);
	}
}
