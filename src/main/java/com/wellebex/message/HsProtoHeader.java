/*
 * Holds the fixed 15-byte protocol header and converts it to and from bytes. The layout is 4 bytes
 * of protocol id, 1 flag byte, 4 bytes of body length, 2 bytes of message attributes and 4 bytes
 * of message id, in that order in both parseHeader and serialize. Multi-byte numbers go through
 * ByteUtils, so their byte order is the one ByteUtils uses.
 */
package com.wellebex.message;

import com.wellebex.message.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HsProtoHeader {

	private byte[] mProtoId; // 协议ID, 4个字节
	private byte mProtoFlag; // 协议标志,1个字节
	private int mBodyLength; // 数据正文长度, 4个字节
	private short mMessageAttr; // MESSAGE属性
	private int mMessageId; // MESSAGE ID

	public HsProtoHeader() {
		
		// The default id is the bytes of "2014" in the platform charset. parseHeader copies into
		// this array, so it must exist before parsing, which is why the data constructor calls
		// this() first.
		mProtoId = "2014".getBytes();

	}

	public HsProtoHeader(byte[] data) throws HsMessageException {
		this();

		parseHeader(data);
	}

	/**
	 * 从一二进制数组解析协议头
	 * */
	public void parseHeader(byte[] data) throws HsMessageException {
		// 15 is the sum of the field widths, 4+1+4+2+4; any bytes after the first 15 are ignored.
		if ((data == null) || (data.length < 15))
			throw new HsMessageException(
					"data is null or not enough byte in data.");

		int offset = 0;

		System.arraycopy(data, offset, mProtoId, 0, 4);
		offset+=4;
		mProtoFlag = data[offset];
		offset++;
		mBodyLength = ByteUtils.bytesToInt(data, offset);
		offset += 4;
		mMessageAttr = ByteUtils.bytesToShort(data, offset);
		offset += 2;
		mMessageId = ByteUtils.bytesToInt(data, offset);
		offset += 4;
	}

	/**
	 * Serialize this Header object to byte array
	 * */
	public byte[] serialize() {

		// The initial capacity matches the 15-byte header.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(15);

		try {
			byteArrayOutputStream.write(mProtoId);
			byteArrayOutputStream.write(mProtoFlag);
			byteArrayOutputStream.write(ByteUtils.intToBytes(mBodyLength));
			byteArrayOutputStream.write(ByteUtils.shortToBytes(mMessageAttr));
			byteArrayOutputStream.write(ByteUtils.intToBytes(mMessageId));
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] buffer = byteArrayOutputStream.toByteArray();
			
		try {
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return buffer;
	}

	public byte getProtoFlag() {
		return mProtoFlag;
	}

	public void setProtoFlag(byte protoFlag) {
		this.mProtoFlag = protoFlag;
	}

	/**
	 * Returns the same field as getBodyLength, just as getmMessageAttr and getMessageAttr both
	 * return mMessageAttr.
	 */
	public int getmBodyLength() {
		return mBodyLength;
	}

	public void setmBodyLength(int bodyLength) {
		this.mBodyLength = bodyLength;
	}

	public short getmMessageAttr() {
		return mMessageAttr;
	}

	public void setMessageAttr(short messageAttr) {
		this.mMessageAttr = messageAttr;
	}

	public int getMessageId() {
		return mMessageId;
	}

	public void setMessageId(int messageId) {
		this.mMessageId = messageId;
	}

	/**
	 * 获取正文部分的数据长度
	 * 
	 * @return 正文部分的数据长度
	 * */
	public int getBodyLength() {
		return mBodyLength;
	}

	/**
	 * 取得MessageAttr参数
	 * 
	 * @return MessageAttr参数
	 * */
	public short getMessageAttr() {
		return mMessageAttr;
	}

}
