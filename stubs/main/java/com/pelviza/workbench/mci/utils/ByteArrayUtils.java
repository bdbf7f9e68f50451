// Replacement for the maker's workbench class, which cannot be had: byte array helpers.
package com.pelviza.workbench.mci.utils;

import java.util.Arrays;

public class ByteArrayUtils {

	/** Returns the first length bytes of source from offset. */
	public static byte[] readByteArray(int length, byte[] source, int offset) {
		return Arrays.copyOfRange(source, offset, offset + length);
	}
}
