/*
 * Extends the 32-bit item to 64-bit values with the same stop-bit encoding. It overrides parse to
 * read through Utils.DecodeInt64, and overrides newItem so that clones stay HsInt64Item. Because
 * parse is called from the HsInt32Item constructor, the decoding constructor here only needs to
 * call super.
 */
package com.wellebex.message.fields;

import com.wellebex.message.Utils;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldFixedAttr.FieldType;
import com.wellebex.message.template.HsFieldPresence;

public class HsInt64Item extends HsInt32Item {

	public HsInt64Item() {
		super();
		fieldType = FieldType.INT64;
	}

	public HsInt64Item(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr,
			HsFieldExtAttr extAttr) {
		super(buffer, offset, fixeAttr, extAttr);
	}

	@Override
	protected void parse(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr,
			HsFieldExtAttr extAttr) {
		HsFieldPresence presence = HsFieldPresence.mandatory;
		if (fixeAttr == null) {
			fieldType = FieldType.INT64;
		} else {
			presence = extAttr.getPresence();
		}

		Utils.DecodeInt64(buffer, offset, presence, this);
	}

	@Override
	protected HsInt32Item newItem() {
		return new HsInt64Item();
	}

	@Override
	public void setInt64(long value) {
		mValue = value;
		super.setInt64(value);
	}

	@Override
	public long getInt64() {
		return mValue;
	}

	@Override
	public byte[] serialize(HsFieldPresence presence) {
		long value = mValue;

		// A negative value gets the same sign padding as in HsInt32Item: a leading 0x7F when the
		// top byte lacks 0x40.
		if (value < 0) {
			int bytes = Utils.GetBytesInt64Negative(value);

			int i = bytes;
			byte[] buffer = new byte[i];
			do {
				--i;
				buffer[i] = (byte) (value & 0x7F);

				value >>= 7;

			} while (value != -1);

			if ((buffer[i] & 0x40) == 0) {
				--i;
				buffer[i] = 0x7F;
			}
			buffer[bytes - 1] |= 0x80;

			return buffer;
		} else {
			// An optional value is sent one higher, so 0 becomes 1.
			if (HsFieldPresence.optional == presence)
				value++;

			int bytes = Utils.GetBytesInt64Positive(value);

			int i = bytes;
			byte[] buffer = new byte[i];

			do {
				--i;
				buffer[i] = (byte) (value & 0x7F);

				value >>= 7;

			} while (value != 0);
			// A set 0x40 bit in the top byte would read as a sign, so a zero byte is prepended;
			// for example, 64 becomes 0x00 0xC0 given a two-byte buffer.
			if ((buffer[i] & 0x40) != 0) {
				--i;
				buffer[i] = 0;
			}
			buffer[bytes - 1] |= 0x80;

			return buffer;
		}
	}
}
