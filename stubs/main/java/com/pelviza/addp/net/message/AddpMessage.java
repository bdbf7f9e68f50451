// Replacement for the maker's ADDP class, which cannot be had: one ADDP packet, laid out as the
// public ADDP format: the "DIGI" cookie, a 16-bit type, a 16-bit payload length and the payload.
// Replies carry fields as type (1 byte), length (1 byte), value.
package com.pelviza.addp.net.message;

import com.pelviza.addp.client.AddpException;
import com.pelviza.addp.devices.MagicCookie;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class AddpMessage {

	public static final int DISCOVERY_REQUEST = 0x0001;
	public static final int DISCOVERY_RESPONSE = 0x0002;
	public static final int NET_CONFIG_REQUEST = 0x0003;
	public static final int NET_CONFIG_RESPONSE = 0x0004;
	public static final int REBOOT_REQUEST = 0x0005;
	public static final int REBOOT_RESPONSE = 0x0006;
	public static final int DHCP_REQUEST = 0x0007;
	public static final int DHCP_RESPONSE = 0x0008;
	public static final int CLOUD_CONFIG_REQUEST = 0x000D;
	public static final int CLOUD_CONFIG_RESPONSE = 0x000E;

	public static final int FIELD_MAC = 0x01;
	public static final int FIELD_IP = 0x02;
	public static final int FIELD_NETMASK = 0x03;
	public static final int FIELD_HARDWARE_TYPE = 0x06;
	public static final int FIELD_HARDWARE_REVISION = 0x07;
	public static final int FIELD_FIRMWARE = 0x08;
	public static final int FIELD_RESULT_MESSAGE = 0x09;
	public static final int FIELD_RESULT_FLAG = 0x0A;
	public static final int FIELD_GATEWAY = 0x0B;
	public static final int FIELD_DEVICE_NAME = 0x0D;
	public static final int FIELD_DHCP = 0x10;
	public static final int FIELD_PORT_COUNT = 0x12;
	public static final int FIELD_VERSION = 0x14;
	public static final int FIELD_VENDOR_GUID = 0x15;
	public static final int FIELD_DEVICE_ID = 0x1A;
	public static final int FIELD_CHALLENGE = 0x1C;

	private final MagicCookie cookie;
	private final int type;
	private final byte[] payload;
	private final Map<Integer, byte[]> fields = new LinkedHashMap<>();

	public AddpMessage(int type, byte[] payload) {
		this.cookie = new MagicCookie(MagicCookie.DIGI);
		this.type = type;
		this.payload = payload;
	}

	/** Reads a packet; a reply's payload is read as fields. */
	public AddpMessage(byte[] packet, int length) throws AddpException {
		if (length < 8)
			throw new AddpException("Broken ADDP packet of " + length + " bytes");
		ByteBuffer buffer = ByteBuffer.wrap(packet, 0, length);
		byte[] magic = new byte[4];
		buffer.get(magic);
		cookie = new MagicCookie(magic);
		type = buffer.getShort() & 0xFFFF;
		int size = buffer.getShort() & 0xFFFF;
		if (!cookie.isKnown() || size != length - 8)
			throw new AddpException("Broken ADDP packet");
		payload = Arrays.copyOfRange(packet, 8, length);
		if (type % 2 == 0)
			for (int i = 0; i < payload.length; i += 2 + (payload[i + 1] & 0xFF)) {
				if (i + 2 + (payload[i + 1] & 0xFF) > payload.length)
					throw new AddpException("Broken ADDP field " + payload[i]);
				fields.put(payload[i] & 0xFF, Arrays.copyOfRange(payload, i + 2, i + 2 + (payload[i + 1] & 0xFF)));
			}
	}

	/** Builds a reply payload from fields. */
	public static byte[] fields(Map<Integer, byte[]> fields) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fields.forEach((code, value) -> {
			out.write(code);
			out.write(value.length);
			out.writeBytes(value);
		});
		return out.toByteArray();
	}

	public byte[] toBytes() {
		return ByteBuffer.allocate(8 + payload.length).put(cookie.toString().getBytes(StandardCharsets.US_ASCII))
				.putShort((short) type).putShort((short) payload.length).put(payload).array();
	}

	public MagicCookie getCookie() {
		return cookie;
	}

	public int getType() {
		return type;
	}

	public byte[] getPayload() {
		return payload.clone();
	}

	public byte[] getField(int code) {
		return fields.get(code);
	}

	public String getText(int code) {
		byte[] value = fields.get(code);
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	/** Returns the device's text carried by the reply, or null. */
	public String getMessage() {
		return getText(FIELD_RESULT_MESSAGE);
	}
}
