/*
 * Pairs a header record with a body record to form one message. For outgoing messages the caller
 * sets the ids, then serialize picks the body template from them and joins the header and body
 * bytes. For incoming bytes the header is parsed first, and its ids select the template used to
 * parse the remaining bytes as the body.
 */
package com.wellebex.message;

import com.wellebex.message.template.HsRecordTemplate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HsCommMessage {

	HSMessageFoctory mFoctory;

	HsCommHeaderRecord mHeader;

	HsCommRecord mBody;

	byte[] mBuffer;

	public byte[] getMessageBuffer() {
		return mBuffer;
	}

	/**
	 * 根据服务器返回回来的数据 解析 消息头 及消息模板
	 * 
	 * @param buffer
	 * @param foctory
	 */
	public HsCommMessage(byte[] buffer, HSMessageFoctory foctory) {
		this(foctory);
		this.mBuffer = buffer;
		// The header must be parsed before the body, because its ids choose the body template.
		this.mHeader.startParse(buffer);
		int bizId = mHeader.getBizId();
		int funcId = mHeader.getFuncId();
		int type = mHeader.getPackageType();
		HsRecordTemplate bodyTpl = foctory.getTemplate(bizId, funcId, type);
		// The body is parsed only when bytes remain after the header and a template exists;
		// otherwise the empty body from the delegated constructor stays.
		if (buffer.length > mHeader.totalBytes) {
			if (null != bodyTpl) {
				mBody = new HsCommRecord(buffer, mHeader.totalBytes, bodyTpl);
			}
		}
	}

	public HsCommMessage(HSMessageFoctory foctory) {
		mFoctory = foctory;
		// 初始化报文头
		HsRecordTemplate headerTemplate = foctory.getHeaderTemplate();
		mHeader = new HsCommHeaderRecord();
		mHeader.setTemplate(headerTemplate);

		// 初始化报文体
		getBodyRecord();
	}

	public byte[] serialize() {

		// 初始化报文体
		HsRecordTemplate bodyTemplate = mFoctory.getTemplate(getBizId(),
				getFuncId(), getPackageType());
		mBody.setTemplate(bodyTemplate);

		byte[] head = mHeader.serialize();
		byte[] body = mBody.serialize();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			bos.write(head);
			bos.write(body);
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only if writing to the stream throws.
		return null;
	}

	// as head
	public int getBizId() {
		return mHeader.getBizId();
	}

	public void setBizId(int bizId) {
		mHeader.setBizId(bizId);
	}

	public int getFuncId() {
		return mHeader.getFuncId();
	}

	public void setFuncId(int funcId) {
		mHeader.setFuncId(funcId);
	}

	public int getPackageType() {
		return mHeader.getPackageType();
	}

	public void setPackageType(int packageType) {
		mHeader.setPackageType(packageType);
	}

	public HsCommRecord getBodyRecord() {
		if (null == mBody) {
			mBody = new HsCommRecord();
		}
		return mBody;
	}

	public HsCommHeaderRecord getHeaderRecord() {
		if (null == mHeader) {
			mHeader = new HsCommHeaderRecord();
		}
		return mHeader;
	}
}
