/*
 * Holds a signed integer in stop-bit variable-length form: seven value bits per byte, highest
 * group first, with 0x80 set on the last byte. Decoding goes through parse, which subclasses
 * override, so this constructor runs the HsUint32Item or HsInt64Item decoding when it builds those
 * types. cloneField uses newItem for the same reason. The value is kept as a long, so getInt32
 * truncates it and the wider getters return it whole.
 */
package com.wellebex.message.fields;

import com.wellebex.message.Utils;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldFixedAttr.FieldType;
import com.wellebex.message.template.HsFieldPresence;

public class HsInt32Item extends HsFieldItem {

	protected long mValue;

	public HsInt32Item() {
		super();

		fieldType = FieldType.INT32;

	}

	public HsInt32Item(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr,
			HsFieldExtAttr extAttr) {
		super(buffer, offset, fixeAttr, extAttr);

		parse(buffer, offset, fixeAttr, extAttr);
	}

	protected void parse(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr,
			HsFieldExtAttr extAttr) {
		HsFieldPresence presence = HsFieldPresence.mandatory;
		if (fixeAttr == null) {
			fieldType = FieldType.INT32;
		} else {
			// When a fixed attribute is given, extAttr must be non-null, because presence is read
			// from it.
			presence = extAttr.getPresence();
		}

		Utils.DecodeInt32(buffer, offset, presence, this);
	}

	@Override
	public String getString() {
		return String.valueOf(mValue);

	}

	@Override
	public void setString(String value) {
		if (!Utils.isEmpty(value)) {

			// Non-numeric text throws NumberFormatException; empty text leaves both the value and
			// the presence unchanged.
			this.mValue = Long.parseLong(value);
			super.setUint32(this.mValue);
		}
	}

	@Override
	public int getInt32() {
		return (int) mValue;
	}

	@Override
	public void setInt32(int value) {
		super.setInt32(value);
		mValue = value;
	}

	@Override
	public long getUint32() {
		return mValue;
	}

	@Override
	public void setUint32(long value) {
		mValue = value;
		super.setUint32(value);
	}

	@Override
	public long getInt64() {
		return mValue;
	}

	public void increment(long inc) {
		mValue += inc;
	}

	// 7 bits per byte, the last byte carries the stop bit 0x80
	@Override
	public byte[] serialize(HsFieldPresence presence) {
		long value = mValue;

		// A negative value shifts arithmetically until only sign bits remain (-1). If the top
		// written byte lacks 0x40, a 0x7F byte is prepended so the sign reads as negative. For
		// example, -1 gives 0x7F, which already has 0x40, so the result is the single byte 0xFF
		// after the stop bit is set.
		if (value < 0) {
			int bytes = Utils.GetBytesInt32Negative((int) value);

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
		} else if (value == Integer.MAX_VALUE
				&& presence == HsFieldPresence.optional) {
			return null;
		} else {
			// An optional value is sent one higher, so 5 becomes 6 and, in a one-byte buffer,
			// encodes as 0x86. Integer.MAX_VALUE returns null above instead, because adding one
			// would overflow the int passed to GetBytesInt32Positive.
			if (presence == HsFieldPresence.optional)
				value++;

			int bytes = Utils.GetBytesInt32Positive((int) value);

			int i = bytes;
			byte[] buffer = new byte[i];

			do {
				--i;
				buffer[i] = (byte) (value & 0x7F);

				value >>= 7;

			} while (value != 0);
			if ((buffer[i] & 0x40) != 0) {
				--i;
				buffer[i] = 0;
			}
			buffer[bytes - 1] |= 0x80;

			return buffer;
		}
	}

	@Override
	public HsInt32Item cloneField() {
		HsInt32Item cloneItem = newItem();
		cloneItem.fieldType = this.fieldType;
		cloneItem.mIsExist = this.mIsExist;
		cloneItem.mValue = this.mValue;
		cloneItem.TotalBytes = this.TotalBytes;

		return cloneItem;
	}

	/** A new item of this item's own type, for cloneField. */
	protected HsInt32Item newItem() {
		return new HsInt32Item();
	}
}
