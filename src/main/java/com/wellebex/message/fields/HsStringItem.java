/*
 * Holds a stop-bit terminated string: the last byte of the value carries 0x80, which decoding
 * strips and serialize sets. Text is decoded with GBK unless another charset is passed, and it is
 * always encoded with GBK. setString treats empty and null as absent, and serialize produces no
 * bytes for them.
 */
package com.wellebex.message.fields;

import com.wellebex.message.Utils;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldFixedAttr.FieldType;
import com.wellebex.message.template.HsFieldPresence;

import java.nio.charset.Charset;

public class HsStringItem extends HsFieldItem {

	private String mStringValue;

	@Override
	public String getString() {
		if (mIsExist) {
			return mStringValue;
		}
		return null;
	}

	@Override
	public void setString(String str) {

		if (Utils.isEmpty(str)) {
			setExist(false);
			mStringValue = null;
		} else {
			super.setString(str);

			mStringValue = str;
		}
	}

	public HsStringItem(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr,
			HsFieldExtAttr extAttr) {
		this(buffer, offset, fixeAttr, extAttr, Charset.forName("GBK"));
	}

	public HsStringItem(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr,
			HsFieldExtAttr extAttr, Charset charset) {
		super(buffer, offset, fixeAttr, extAttr);

		// the string ends at the first byte with the stop bit 0x80 set
		int len = 0;
		// len counts the stop byte too. With no stop bit, the rest of the buffer is taken, and an
		// offset at or past the end gives an empty string with TotalBytes 0.
		for (int i = offset; i < buffer.length; i++) {
			len++;
			if ((buffer[i] & 0x80) == 0x80) {
				break;
			}
		}

		byte[] datas = new byte[len];
		System.arraycopy(buffer, offset, datas, 0, len);

		if (len > 0) {
			// Clearing the stop bit restores the last byte of the text; for example, 0xE1 becomes
			// 0x61.
			datas[len - 1] &= 0x7F;
		}

		mStringValue = new String(datas, charset);
		TotalBytes = len;
		mIsExist = true;
	}

	public HsStringItem() {
		super();
		fieldType = FieldType.STRING;
	}

	@Override
	public byte[] serialize(HsFieldPresence presence) {
		if (mStringValue != null && mStringValue.length() > 0) {
			byte[] datas = mStringValue.getBytes(Charset.forName("GBK"));

			datas[datas.length - 1] |= 0x80;

			return datas;
		} else {
			return null;
		}
	}

	@Override
	public HsFieldItem cloneField() {
		HsStringItem cloneItem = new HsStringItem();
		cloneItem.fieldType = this.fieldType;
		cloneItem.mIsExist = this.mIsExist;
		cloneItem.mStringValue = this.mStringValue;
		cloneItem.TotalBytes = this.TotalBytes;

		return cloneItem;
	}

}
