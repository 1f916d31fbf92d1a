/*
 * Byte-level helpers for the message codec: fixed-width integer reads and writes with a flag for
 * byte order, presence-map bit access, and decoding of stop-bit integers. In the stop-bit form
 * each byte carries seven data bits, highest group first, and the byte whose high bit is set ends
 * the field. GetBlockLength finds that end byte, and each Decode method builds the value from the
 * block, then stores the value, its presence and its byte count in the item it is given. The
 * GetBytes methods give the encoded size of a value by comparing it with a border for each length.
 */
package com.wellebex.message;

import com.wellebex.message.fields.HsInt32Item;
import com.wellebex.message.fields.HsInt64Item;
import com.wellebex.message.fields.HsUint32Item;
import com.wellebex.message.fields.HsUint64Item;
import com.wellebex.message.template.HsFieldPresence;

public class Utils {
	// 以小端方式存储的
	public static byte[] intToLittleEndianBytes(int n) {
		byte[] b = new byte[4];

		b[0] = (byte) (n & 0xff);
		b[1] = (byte) (n >> 8 & 0xff);
		b[2] = (byte) (n >> 16 & 0xff);
		b[3] = (byte) (n >> 24 & 0xff);

		return b;
	}

	// 以小端方式存储的
	public static int LittleEndianBytesToInt(byte[] b) {
		int s = 0;
		s += b[0] & 0xff; // 最低位
		s += b[1] << 8 & 0xff00;
		s += b[2] << 16 & 0xff0000;

		return s;
	}

	public static boolean isEmpty(String str) {
		if (str == null || str.length() == 0) {
			return true;
		} else {
			return false;
		}
	}

	static public boolean haveValue(byte[] buffer, int pmapIdx, int offset) {
		// Seven map bits per byte, the high bit of each byte left out; index 9 gives byte 1, bit
		// 4, mask 0x10.
		int iBytes = pmapIdx / 7;
		int iBit = 6 - (pmapIdx % 7);
		if ((buffer[iBytes + offset] & (1 << iBit)) != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static void setPmapValue(byte[] buffer, int pmapIdx) {
		int iBytes = pmapIdx / 7;
		// Indexes past the buffer are ignored rather than growing it; unlike haveValue, this one
		// counts bytes from 0 with no offset.
		if (iBytes >= buffer.length)
			return;

		int iBit = 6 - (pmapIdx % 7); // 大端
		buffer[iBytes] |= 1 << iBit;
	}

	public static int getUint32(byte[] buffer, int offset, boolean asc) { // unsigned int

		// 字节数组为空
		if (buffer == null) {
			throw new IllegalArgumentException("byte array is null!");
		}
		// 字节数组长度小于4
		if (buffer.length - offset < 4) {
			throw new IllegalArgumentException("byte array size < 4 !");
		}
		int r = 0;
		// With asc the bytes are read little-endian: 01 02 03 04 gives 0x04030201, and without asc
		// it gives 0x01020304.
		if (asc) {
			for (int i = 3; i >= 0; i--) { // 小端, 最高位对应最高地址

				r <<= 8;
				r |= (buffer[offset + i] & 0xff);
			}
		} else {
			for (int i = 0; i < 4; i++) { // 大端，最高位对应最低地址
				r <<= 8;
				r |= (buffer[offset + i] & 0xff);
			}
		}
		return r;
	}

	public static int DecodeUint32(byte[] buffer, int offset,
			HsFieldPresence byPres, HsUint32Item item) {
		// A result of 0 means no end byte before the buffer ends, and the item is marked absent.
		int length = GetBlockLength(buffer, offset);
		if (length <= 0) {
			item.setExist(false);
			return length;
		}

		item.setExist(true);
		long value = 0;

		for (int i = 0; i < length - 1; i++) {
			// Bytes before the end byte have their high bit clear, so no mask is needed; bytes
			// 0x05 0x83 give (5 << 7) | 3 = 643.
			value = (value << 7) | buffer[i + offset];
		}

		value = (value << 7) | (buffer[length - 1 + offset] & 0x7F);

		// Optional fields store the value plus one, so 0 stands for absent: 0x81 decodes to 0,
		// present, and 0x80 decodes to absent.
		if (HsFieldPresence.optional == byPres) {
			if (value > 0) {
				value -= 1;
			} else if (value == 0) {
				item.setExist(false);
			}
		}
		item.setUint32(value);
		item.TotalBytes = length;
		return length;
	}

	public static int DecodeInt32(byte[] buffer, int offset,
			HsFieldPresence byPres, HsInt32Item item) {
		int iValue = 0;
		int length = GetBlockLength(buffer, offset);
		if (length <= 0) {
			return length;
		}
		int idx = offset;
		item.setExist(true);

		byte sign_mask = (byte) 0x40;

		// Bit 0x40 of the first byte is the sign, so the value starts as all ones and the shifts
		// keep it negative; single byte 0xFF gives -1.
		if ((buffer[idx] & sign_mask) != 0) {
			iValue = -1;
		} else {
			iValue = 0; // 置0
		}

		for (int i = 0; i < length - 1; i++) {
			iValue = (iValue << 7) | (buffer[i + idx]);
		}
		iValue = (iValue << 7) | (buffer[idx + length - 1] & 0x7F);

		if (HsFieldPresence.optional == byPres) {
			// The minus-one adjustment for optional fields applies only to positive values;
			// negative values are left as decoded.
			if (iValue > 0) {
				iValue -= 1;
			} else if (iValue == 0) {
				item.setExist(false);
			}
		}
		item.setInt32(iValue);
		item.TotalBytes = length;
		return length;
	}

	public static int GetBlockLength(byte[] buffer, int offset) {
		int i = 0;
		int idx = offset;
		// Scans forward from offset and counts up to and including the first byte with bit 7 set;
		// 0x05 0x83 gives 2.
		while ((i + offset) < buffer.length) {
			if (0 != (buffer[idx] & (byte) (1 << 7))) {
				return (i + 1);
			}
			i++;
			idx++;
		}
		return 0;
	}

	public static int DecodeInt64(byte[] buffer, int offset,
			HsFieldPresence presence, HsInt64Item hsInt64Item) {
		int length = Utils.GetBlockLength(buffer, offset);
		if (length <= 0) {
			hsInt64Item.setExist(false);
			return length;
		}
		hsInt64Item.setExist(true);

		int sign_mask = 0x40;// 0100 0000

		long llValue = 0;
		// Same sign rule as the 32-bit case: bytes 0x7F 0x80 start at -1, stay -1 after 0x7F, then
		// become -128.
		if ((buffer[offset] & sign_mask) != 0) {
			llValue = -1;
		} else {
			llValue = 0;
		}

		for (int i = 0; i < length - 1; i++) {
			llValue = (llValue << 7) | (buffer[i + offset]);

		}
		llValue = (llValue << 7) | (buffer[length - 1 + offset] & 0x7f);

		if (HsFieldPresence.optional == presence) {
			if (llValue > 0) {
				llValue -= 1;
			} else if (llValue == 0) {
				hsInt64Item.setExist(false);
			}
		}
		hsInt64Item.setInt64(llValue);
		hsInt64Item.TotalBytes = length;

		return length;
	}

	public static int DecodeUint64(byte[] buffer, int offset,
			HsFieldPresence presence, HsUint64Item hsInt64Item) {
		long llValue = 0;
		int length = Utils.GetBlockLength(buffer, offset);
		if (length <= 0) {
			hsInt64Item.setExist(false);
			return length;
		}

		hsInt64Item.setExist(true);

		for (int i = 0; i < length - 1; i++) {
			llValue = (llValue << 7) | (buffer[i + offset]);

		}
		llValue = (llValue << 7) | (buffer[offset + length - 1] & 0x7f);

		if (HsFieldPresence.optional == presence) {
			// Treated as unsigned, so any nonzero value, including one with the top bit set, is
			// decremented.
			if (llValue != 0) {
				llValue -= 1;
			} else {
				hsInt64Item.setExist(false);
			}
		}
		hsInt64Item.setInt64(llValue);
		hsInt64Item.TotalBytes = length;

		return length;
	}

	/**
	 * One byte holds 6 value bits plus the sign bit, and each further byte adds 7; the borders are
	 * 2^(7n-1) - 1 and their negatives are -2^(7n-1).
	 */
	final static int[] g_Int32EncodeBorderPositive = { 0x3F, 0x1FFF, 0xFFFFF,
			0x7FFFFFF };
	final static int[] g_Int32EncodeBorderNegative = { 0xFFFFFFC0,
			0xFFFFE000, 0xFFF00000, 0xF8000000 };

	/**
	 * 根据int32需要编码的字段的值(主要支持小于0的数字), 编码后占用字节数
	 */
	public static int GetBytesInt32Negative(int value) {
		// Any non-negative value passes the first border and gets 1, so this count is meant for
		// negative values: -64 needs 1 byte and -65 needs 2.
		for (int i = 0; i < g_Int32EncodeBorderNegative.length; i++) {
			if (value >= g_Int32EncodeBorderNegative[i]) {
				return (i + 1);
			}
		}

		return 5;
	}

	/**
	 * 根据int32需要编码的字段的值(主要支持大于0的数字), 编码后占用字节数
	 */
	public static int GetBytesInt32Positive(int value) {
		for (int i = 0; i < g_Int32EncodeBorderPositive.length; i++) {
			// 63 fits in 1 byte and 64 needs 2, since the first byte also carries the sign bit.
			if (value <= g_Int32EncodeBorderPositive[i]) {
				return (i + 1);
			}
		}

		return 5;
	}

	/**
	 * Unsigned borders are 2^(7n) - 1, so 127 takes 1 byte and 200 takes 2.
	 */
	final static long[] g_Uint32EncodeBorder = { 0x7F, 0x3FFF, 0x1FFFFF,
			0xFFFFFFF };

	/**
	 * 根据整型要编码的字段的值，编码后占用字节数
	 */
	public static int GetBytesUint32(long value) {
		for (int i = 0; i < g_Uint32EncodeBorder.length; i++) {
			if (value <= g_Uint32EncodeBorder[i]) {
				return (i + 1);
			}
		}

		// Anything above 28 bits needs a fifth byte.
		return 5;
	}

	final static long[] g_Int64EncodeBorderPositive = { 0x3FL, 0x1FFFL,
			0xFFFFFL, 0x7FFFFFFL, 0x3FFFFFFFFL, 0x1FFFFFFFFFFL, 0xFFFFFFFFFFFFL,
			0x7FFFFFFFFFFFFFL, 0x3FFFFFFFFFFFFFFFL };
	final static long[] g_Int64EncodeBorderNegative = { 0xFFFFFFFFFFFFFFC0L,
			0xFFFFFFFFFFFFE000L, 0xFFFFFFFFFFF00000L, 0xFFFFFFFFF8000000L,
			0xFFFFFFFC00000000L, 0xFFFFFE0000000000L, 0xFFFF000000000000L,
			0xFF80000000000000L, 0xC000000000000000L };

	/**
	 * 根据int64要编码的字段的值(主要支持小于0的数字)，占用字节数
	 */
	public static int GetBytesInt64Negative(long value) {
		for (int i = 0; i < g_Int64EncodeBorderNegative.length; i++) {
			if (value >= g_Int64EncodeBorderNegative[i]) {
				return (i + 1);
			}
		}

		// Ten bytes give 70 bits, enough for any 64-bit value with its sign.
		return 10;
	}

	/**
	 * 根据int64要编码的字段的值(主要支持大于0的数字)，占用字节数
	 */
	public static int GetBytesInt64Positive(long value) {
		for (int i = 0; i < g_Int64EncodeBorderPositive.length; i++) {
			if (value <= g_Int64EncodeBorderPositive[i]) {
				return (i + 1);
			}
		}

		return 10;
	}

	/**
	 * Same 7n rule, compared unsigned: values with the top bit set take 10 bytes.
	 */
	final static long[] g_Uint64EncodeBorder = { 0x7FL, 0x3FFFL, 0x1FFFFFL,
			0xFFFFFFFL, 0x7FFFFFFFFL, 0x3FFFFFFFFFFL, 0x1FFFFFFFFFFFFL,
			0xFFFFFFFFFFFFFFL, 0x7FFFFFFFFFFFFFFFL };

	/**
	 * 根据long型需要编码的字段的值，计算需要的字节数
	 */
	public static int GetBytesUint64(long value) {
		for (int i = 0; i < g_Uint64EncodeBorder.length; i++) {
			// For example, 0x80 fails the first border and takes 2 bytes.
			if (Long.compareUnsigned(value, g_Uint64EncodeBorder[i]) <= 0) {
				return (i + 1);
			}
		}
		return 10;
	}

	public final static short getShort(byte[] buf, int offset, boolean asc) {

		// 字节数组为空
		if (buf == null) {
			throw new IllegalArgumentException("byte array is null!");
		}
		// 字节数组长度小于2
		if (buf.length - offset < 2) {
			throw new IllegalArgumentException("byte array size < 2 !");
		}
		short r = 0;
		if (asc) {
			for (int i = offset + 1; i >= offset; i--) { // 小端, 最高位对应最高地址

				r <<= 8;
				r |= (buf[i] & 0xff);
			}
		} else {
			for (int i = 0; i < 2; i++) { // 大端，最高位对应最低地址
				r <<= 8;
				r |= (buf[offset + i] & 0xff);
			}
		}
		return r;
	}

	public final static byte[] getShortBytes(short s, boolean asc) {
		byte[] buf = new byte[2];
		if (asc) {
			for (int i = buf.length - 1; i >= 0; i--) {
				buf[i] = (byte) (s & 0x00ff);
				s >>= 8;
			}
		} else {
			for (int i = 0; i < buf.length; i++) { // 小端, 最高位对应最高地址
				buf[i] = (byte) (s & 0x00ff);
				s >>= 8;
			}
		}
		return buf;
	}

	public final static int getInt(byte[] buf, int offset, boolean asc) {

		// 字节数组为空
		if (buf == null) {
			throw new IllegalArgumentException("byte array is null!");
		}
		// 字节数组长度小于4
		if (buf.length - offset < 4) {
			throw new IllegalArgumentException("byte array size < 4 !");
		}
		int r = 0;
		if (asc) {
			for (int i = 3; i >= 0; i--) { // 小端, 最高位对应最高地址

				r <<= 8;
				r |= (buf[offset + i] & 0xff);
			}
		} else {
			for (int i = 0; i < 4; i++) { // 大端，最高位对应最低地址
				r <<= 8;
				r |= (buf[offset + i] & 0xff);
			}
		}
		return r;
	}

	public final static byte[] getIntBytes(int s, boolean asc) {
		byte[] buf = new byte[4];
		if (asc) {
			for (int i = buf.length - 1; i >= 0; i--) {
				buf[i] = (byte) (s & 0x000000ff);
				s >>= 8;
			}
		} else {
			for (int i = 0; i < buf.length; i++) { // 小端, 最高位对应最高地址
				buf[i] = (byte) (s & 0x000000ff);
				s >>= 8;
			}
		}
		return buf;
	}
}
