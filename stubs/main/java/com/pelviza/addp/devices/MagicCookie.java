// Replacement for the maker's ADDP class, which cannot be had: the magic cookie that starts an ADDP packet.
package com.pelviza.addp.devices;

import java.util.Arrays;

public class MagicCookie {

	/** The cookie of ADDP version 1 packets. */
	public static final byte[] DIGI = {'D', 'I', 'G', 'I'};

	private final byte[] cookie;

	public MagicCookie(byte[] cookie) {
		this.cookie = cookie.clone();
	}

	public boolean isKnown() {
		return Arrays.equals(cookie, DIGI);
	}

	@Override
	public String toString() {
		return new String(cookie);
	}
}
