/*
 * Holds a length-prefixed byte field: decoding reads an unsigned count and then copies exactly
 * that many bytes, and serialize writes the length as a mandatory Int32 followed by the bytes. The
 * setters treat null or empty input as absent and keep an empty array, so serialize still emits a
 * zero length prefix. The same bytes can be read and written as UTF-8 text.
 */
package com.wellebex.message.fields;

import com.wellebex.message.Utils;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldFixedAttr.FieldType;
import com.wellebex.message.template.HsFieldPresence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class HsBytevectorItem extends HsFieldItem {

	protected byte[] mValue;

	@Override
	public byte[] getRawData() {
		return this.mValue;
	}

	@Override
	public void setRawData(byte[] raw) {
		if (raw == null || raw.length == 0) {
			setExist(false);
			mValue = new byte[0];
		} else {
			setExist(true);
			mValue = raw;
		}
	}

	@Override
	public String getString() {
		// Text is decoded as UTF-8; an absent item gives null rather than an empty string.
		if (mIsExist) {
			return new String(mValue, Charset.forName("UTF-8"));
		}

		return null;
	}

	@Override
	public void setString(String str) {
		if (Utils.isEmpty(str)) {
			setExist(false);
			mValue = new byte[0];
		} else {
			super.setString(str);
			mValue = str.getBytes(Charset.forName("UTF-8"));
		}
	}

	public HsBytevectorItem() {
		super();
		fieldType = FieldType.BYTEVECTOR;
	}

	public HsBytevectorItem(byte[] buffer, int offset,
			HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		super(buffer, offset, fixeAttr, extAttr);

		// length prefix followed by the raw bytes
		HsInt32Item item = new HsUint32Item(buffer, offset, null, null);

		// If the prefix is absent, mValue stays null, TotalBytes stays 0 and the item reads as
		// absent.
		if (item.isExist()) {
			mIsExist = true;
			offset += item.TotalBytes;
			int length = item.getInt32();
			if (length < 0 || offset > buffer.length
					|| length > buffer.length - offset) {
				throw new IndexOutOfBoundsException("byte vector length "
						+ length + " exceeds remaining message bytes");
			}
			mValue = new byte[length];

			System.arraycopy(buffer, offset, mValue, 0, length);

			// For example, a one-byte prefix holding 3 consumes 4 bytes in total.
			TotalBytes = length + item.TotalBytes;
		}
	}

	@Override
	public byte[] serialize(HsFieldPresence presence) {
		if (mValue != null) {
			HsInt32Item lengthItem = new HsInt32Item();

			lengthItem.setInt32(mValue.length);

			byte[] lengthBytes = lengthItem
					.serialize(HsFieldPresence.mandatory);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				bos.write(lengthBytes);
				bos.write(mValue);
				return bos.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// This is reached when mValue is null or a write fails; callers get an empty array, never
		// null.
		return new byte[0];
	}

	@Override
	public HsFieldItem cloneField() {
		HsBytevectorItem cloneItem = new HsBytevectorItem();
		cloneItem.fieldType = this.fieldType;
		cloneItem.mIsExist = this.mIsExist;
		if (this.mValue != null) {
			// The array is copied, so the clone and the original never share bytes.
			cloneItem.mValue = this.mValue.clone();
		}
		cloneItem.TotalBytes = this.TotalBytes;

		return cloneItem;
	}

}
