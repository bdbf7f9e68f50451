// Replacement for the maker's workbench class, which cannot be had: Base64 of a text.
package com.pelviza.workbench.rci.utils;

import java.util.Base64;

public class Base64Utils {

	public static String encodeString(String text) {
		return encodeString(text, false);
	}

	/**
	 * @param lineBreaks Whether the result is broken into MIME lines of 76 characters.
	 */
	public static String encodeString(String text, boolean lineBreaks) {
		byte[] data = text.getBytes();
		return lineBreaks ? Base64.getMimeEncoder().encodeToString(data) : Base64.getEncoder().encodeToString(data);
	}
}
