/*
 * Base for all message fields: subclasses parse themselves from a buffer, report the bytes
 * consumed in TotalBytes, and serialize according to presence. The base getters return 0 or null
 * and the base setters only mark the field present, so subclasses override what they hold and call
 * these setters to keep mIsExist right.
 */
package com.wellebex.message.fields;

import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldFixedAttr.FieldType;
import com.wellebex.message.template.HsFieldPresence;

public abstract class HsFieldItem {

	public HsFieldItem() {

	}

	public HsFieldItem(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr,
			HsFieldExtAttr extAttr) {
		if (fixeAttr != null) {
			fieldType = fixeAttr.getFieldType();
		}
	}

	/**
	 * Bytes this field consumed when decoded; containers add it to their offset to find the next
	 * field.
	 */
	public int TotalBytes;

	public FieldType fieldType;

	protected boolean mIsExist;

	public boolean isExist() {
		return mIsExist;
	}

	public void setExist(boolean is) {
		mIsExist = is;
	}

	public int getInt32() {
		return 0;
	}

	public void setInt32(int value) {
		mIsExist = true;
	}

	public long getUint32() {
		return 0;
	}

	public void setUint32(long value) {
		mIsExist = true;
	}

	public long getInt64() {
		return 0;
	}

	public void setInt64(long vlaue) {
		mIsExist = true;
	}

	public byte[] getRawData() {
		return null;
	}

	public void setRawData(byte[] raw) {
		mIsExist = true;
	}

	public String getString() {
		return null;
	}

	public void setString(String str) {
		mIsExist = true;
	}

	public abstract byte[] serialize(HsFieldPresence presence);

	public HsFieldItem cloneField() {
		return HsNoneItem.NoneItem;
	}
}
