/*
 * Keeps business definitions keyed by the decimal string of a business id and looks up record
 * templates by business, function and package type. The map is filled lazily through the
 * subclass's init() on first lookup, and createMessage builds messages bound to this factory so
 * they can fetch their templates.
 */
package com.wellebex.message;

import com.wellebex.message.template.HsBiz;
import com.wellebex.message.template.HsRecordTemplate;

import java.util.HashMap;

/**
 * 消息对象工厂
 * 
 */
public abstract class HSMessageFoctory {

	protected HashMap<String, HsBiz> mBizs;
	public byte[] sessionId;
	public abstract void init();

	/**
	 * init() runs again whenever the map is null or empty, so it is re-run on each lookup until it
	 * adds an entry.
	 */
	private void ensureBizs() {
		if (null == mBizs || mBizs.isEmpty())
			init();
	}

	public HsRecordTemplate getHeaderTemplate() {
		ensureBizs();
		if (null == mBizs)
			return null;
		// The header template is stored under business "0" at function 0 and package type 0.
		return mBizs.get("0").getRecord(0, 0);
	}

	public HsRecordTemplate getTemplate(int biz, int funcId, int packageType) {
		ensureBizs();
		if (null == mBizs)
			return null;
		// Keys are strings, so business 12 is looked up as "12"; an unknown business yields null.
		HsBiz aBiz = mBizs.get(String.valueOf(biz));
		return aBiz == null ? null : aBiz.getRecord(funcId, packageType);
	}

	public HsCommMessage createMessage(int biz, int funcId, int packageType) {
		HsCommMessage msg = new HsCommMessage(this);
		msg.setBizId(biz);
		msg.setFuncId(funcId);
		msg.setPackageType(packageType);
		return msg;
	}
	
}
