// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.util;

import java.io.ByteArrayOutputStream;

/** Byte array utilities. */
public final class ByteUtils {

	public static byte[] concat(final byte[]... arrays) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] a: arrays) {
			if (a != null) out.writeBytes(a);
		}
		return out.toByteArray();
	}

	public static byte[] subArray(final byte[] array, final int start, final int length) {
		byte[] sub = new byte[length];
		System.arraycopy(array, start, sub, 0, length);
		return sub;
	}

	public static int byteLength(final int bitLength) {
		return bitLength / 8;
	}

	private ByteUtils() {}
}
