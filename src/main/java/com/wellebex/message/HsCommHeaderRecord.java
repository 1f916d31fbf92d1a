/*
 * Header record of a message that exposes the business id, function id, package type and user key
 * as typed accessors over numbered fields. Each int getter reads its field when present and caches
 * the value, and returns the cached value when the field is absent. Each int setter creates an
 * Int32 field the first time and updates it afterwards.
 */
package com.wellebex.message;

import android.text.TextUtils;

import com.wellebex.message.fields.HsFieldItem;
import com.wellebex.message.fields.HsInt32Item;
import com.wellebex.message.fields.HsNoneItem;
import com.wellebex.message.template.HsRecordTemplate;

import java.nio.charset.Charset;

/**
 * 消息包的报文头记录类
 * 
 */
public class HsCommHeaderRecord extends HsCommRecord {

	// 业务ID
	static final int bizid_tag = 1;

	// 功能ID
	static final int funcid_tag = 5;

	// 包类型
	static final int packettype_tag = 3;

	/**
	 * Field ids of the user key and session id in the header template.
	 */
	static final int user_key_tag = 7;

	public static final int session_id_tag = 8;

	public String getUserKey() {
		HsFieldItem value = getItemByFieldId(user_key_tag);
		// Both null and the NoneItem sentinel mean the field is absent, so the key reads as null.
		if (null == value || HsNoneItem.NoneItem == value) {
			return null;
		}
		return value.getString();
	}

	public void setUserKey(String keys) {
		// A null or empty key leaves any existing value unchanged; bytes are UTF-8, as getUserKey
		// reads them.
		if (!TextUtils.isEmpty(keys)) {
			setFieldValue(user_key_tag, keys.getBytes(Charset.forName("UTF-8")));
		}
	}

	/** 业务编号 */
	public int getBizId() {
		HsFieldItem value = getItemByFieldId(bizid_tag);
		if (null == value || HsNoneItem.NoneItem == value) {
			// Without a field, this is the last value read, or zero if none was ever read.
			return mBizId;
		}
		mBizId = value.getInt32();
		return mBizId;
	}

	public void setBizId(int bizId) {
		HsFieldItem value = getItemByFieldId(bizid_tag);
		// The NoneItem sentinel means no field yet, so a new Int32 field is added under the
		// business tag.
		if (HsNoneItem.NoneItem == value) {
			value = new HsInt32Item();
			value.setInt32(bizId);
			addItem(bizid_tag, value);
		}
		value.setInt32(bizId);
	}

	/** 功能编号 */
	public int getFuncId() {
		HsFieldItem value = getItemByFieldId(funcid_tag);
		if (null == value || HsNoneItem.NoneItem == value) {
			return mFuncId;
		}
		mFuncId = value.getInt32();
		return mFuncId;
	}

	public void setFuncId(int funcId) {
		HsFieldItem value = getItemByFieldId(funcid_tag);
		if (HsNoneItem.NoneItem == value) {
			value = new HsInt32Item();
			value.setInt32(funcId);
			addItem(funcid_tag, value);
		} else {
			value.setInt32(funcId);
		}
	}

	/** 包类型编号 */
	public int getPackageType() {
		HsFieldItem value = getItemByFieldId(packettype_tag);
		if (null == value || HsNoneItem.NoneItem == value) {
			return mPackageType;
		}
		mPackageType = value.getInt32();
		return mPackageType;
	}

	public void setPackageType(int packageType) {
		// Unlike the other two setters, this one also stores the value in the cache, so
		// getPackageType returns it even while no field exists.
		mPackageType = packageType;
		HsFieldItem value = getItemByFieldId(packettype_tag);
		if (HsNoneItem.NoneItem == value) {
			value = new HsInt32Item();
			value.setInt32(packageType);
			addItem(packettype_tag, value);
		} else {
			value.setInt32(packageType);
		}

	}

	/**
	 * Cached ids, kept so the getters still answer when the field is missing.
	 */
	private int mBizId;
	private int mFuncId;
	private int mPackageType;

	public HsCommHeaderRecord() {
		super();
	}

	/**
	 * 从接收到的字节数组报文构造报文头记录
	 * 
	 * @param buffer
	 *            指定的字节数组
	 * @param headerTpl
	 *            所对应报文头的模板记录
	 */
	public HsCommHeaderRecord(byte[] buffer, HsRecordTemplate headerTpl) {
		// The header is always parsed from offset 0 of the received buffer.
		super(buffer, 0, headerTpl);
	}
}
