// Replacement for the maker's ADDP class, which cannot be had: one ADDP packet.
package com.pelviza.addp.net.message;

public class AddpMessage {

	/** Returns the device's text carried by the packet, or null. */
	public String getMessage() {
		throw new UnsupportedOperationException("ADDP is not implemented yet");
	}
}
