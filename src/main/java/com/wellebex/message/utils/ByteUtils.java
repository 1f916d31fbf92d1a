/*
 * Thin wrappers that pin the byte-order flag of the Utils methods, so callers never pass it;
 * MessageServer, for one, reads the client's crc and version through bytesToInt at offsets 0 and
 * 4.
 */
package com.wellebex.message.utils;

import com.wellebex.message.Utils;

/**
 * Big-endian (network order) conversions for the frame header and the template sync.
 */
public class ByteUtils {

	public static int bytesToInt(byte[] data, int offset) {
		return Utils.getInt(data, offset, false);
	}

	public static short bytesToShort(byte[] data, int offset) {
		return Utils.getShort(data, offset, false);
	}

	// getIntBytes and getShortBytes write big-endian when asc is true
	public static byte[] intToBytes(int value) {
		return Utils.getIntBytes(value, true);
	}

	public static byte[] shortToBytes(short value) {
		return Utils.getShortBytes(value, true);
	}
}
