/*
 * Unsigned variant of the 32-bit item: it decodes through Utils.DecodeUint32 and encodes without
 * the sign padding byte that HsInt32Item uses.
 */
package com.wellebex.message.fields;

import com.wellebex.message.Utils;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldFixedAttr.FieldType;
import com.wellebex.message.template.HsFieldPresence;

public class HsUint32Item extends HsInt32Item {

	public HsUint32Item(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr,
			HsFieldExtAttr extAttr) {
		super(buffer, offset, fixeAttr, extAttr);
	}

	public HsUint32Item() {
		super();
		this.fieldType = FieldType.UINT32;
	}

	@Override
	protected void parse(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr,
			HsFieldExtAttr extAttr) {
		HsFieldPresence presence = HsFieldPresence.mandatory;
		if (fixeAttr == null) {
			fieldType = FieldType.UINT32;
		} else {
			presence = extAttr.getPresence();
		}

		Utils.DecodeUint32(buffer, offset, presence, this);
	}

	@Override
	protected HsInt32Item newItem() {
		return new HsUint32Item();
	}

	@Override
	public byte[] serialize(HsFieldPresence presence) {
		long value = mValue;

		// An optional value is sent one higher, so 5 becomes 6 and, in a one-byte buffer, encodes
		// as 0x86.
		if (presence == HsFieldPresence.optional)
			value++;

		int bytes = Utils.GetBytesUint32(value);
		int i = bytes;
		byte[] buffer = new byte[i];

		do {
			--i;
			buffer[i] = (byte) (value & 0x7F);

			value >>= 7;

		} while (value != 0 && i > 0);
		buffer[bytes - 1] |= 0x80;

		return buffer;
	}
}
