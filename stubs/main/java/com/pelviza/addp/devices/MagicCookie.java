// Replacement for the maker's ADDP class, which cannot be had: the magic cookie that starts an ADDP packet.
package com.pelviza.addp.devices;

public class MagicCookie {

	/** The cookie of ADDP version 1 packets. */
	public static final byte[] DVKT = {'D', 'V', 'K', 'T'};

	@Override
	public String toString() {
		return new String(DVKT);
	}
}
