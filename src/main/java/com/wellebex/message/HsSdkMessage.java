/*
 * Holds one SDK packet: a protocol header plus body bytes, with an HsCommMessage parsed on demand
 * when the header flag is SDK_MSG rather than SDK_SYN. Each instance takes a sequence number from
 * a shared counter when it is built. setMessage(HsCommMessage) writes that number into the
 * message's user key so that getSequenceNo can read it back from any parsed message. serialize
 * needs the header and body set first, and the send fields time retries.
 */
package com.wellebex.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HsSdkMessage {
	private HsProtoHeader mHeader;
	private byte[] mMessageData;
	private HsCommMessage mCommMessage;
	private long mSequenceNo;
	private HSMessageFoctory mFoctory;
	
	public Object extra;
	public int sendedTimes;// 已发送次数
	private long mSendedTime; //发送时间

	public long getSendTime() {
		return mSendedTime;
	}

	public void setSendTime(long _sendTime) {
		mSendedTime = _sendTime;
	}

	/**
	 * Milliseconds since setSendTime; if it was never called, mSendedTime is 0 and this returns
	 * the current epoch time.
	 */
	public long getIntervalTime() {
		return System.currentTimeMillis() - mSendedTime;
	}

	//报文类型
	public static byte SDK_SYN = 'S';
	public static byte SDK_MSG = 'M';
	
	public HsSdkMessage(HSMessageFoctory _foctory){
		mFoctory = _foctory;
		mSequenceNo = generateMessageId();
	}
	
	public HsProtoHeader getHeader(){
		return mHeader;
	}
	
	public void setHeader(HsProtoHeader _header){
		mHeader = _header;
	}
	
	public byte[] getMessage(){
		return mMessageData;
	}
	
	public void setMessage(byte[] _message){
		mMessageData = _message;
		// Parsing needs the header's flag, so a body set before the header stays unparsed until
		// getCommMessage is called.
		if (mHeader != null && mMessageData != null) {
			if (mHeader.getProtoFlag() == SDK_MSG) {
				mCommMessage = new HsCommMessage(mMessageData, mFoctory);
			}
		}
	}
	
	public void setMessage(HsCommMessage _message){
		mCommMessage = _message;
		if(_message!=null){
			String userKey = _message.getHeaderRecord().getUserKey();
			if(userKey==null) userKey = "";
			// For sequence 42 and key "abc" this gives "42#abc"; a null key gives "42#".
			userKey =  mSequenceNo + "#" + userKey;
			_message.getHeaderRecord().setUserKey(userKey);
		}
		
		// Serialized after the key rewrite, so the body bytes carry the prefixed key.
		mMessageData = _message == null ? null : _message.serialize();
	}
	
	public HsCommMessage getCommMessage(){
		if(mCommMessage==null && mHeader!=null && mMessageData!=null){
			if(mHeader.getProtoFlag()==SDK_MSG){
				mCommMessage = new HsCommMessage(mMessageData,mFoctory);
			}
		}
		
		return mCommMessage;
	}
	
	public boolean isSyn(){
		if(mHeader!=null && mHeader.getProtoFlag()==SDK_SYN){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isMessage(){
		if(mHeader!=null && mHeader.getProtoFlag()==SDK_MSG){
			return true;
		}else{
			return false;
		}
	}
	
	public byte[] serialize(){
		ByteArrayOutputStream dataToSend = new ByteArrayOutputStream();
		try {
			// The header's body length is refreshed from the current body before the header is
			// written.
			mHeader.setmBodyLength(mMessageData.length);
			dataToSend.write(mHeader.serialize());
			dataToSend.write(mMessageData);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return dataToSend.toByteArray();
	}

	public long getSequenceNo() {
		if (mCommMessage != null) {
			String userKey = mCommMessage.getHeaderRecord().getUserKey();
			if (userKey != null) {
				// Takes the text before the first '#', overwriting the number set at construction;
				// for "42#abc" this gives 42.
				mSequenceNo = Long.parseLong(userKey.split("#")[0]);
			}
		}
		
		return mSequenceNo;
	}
	

	/**
	 * Shared by every instance and changed only inside the synchronized generator.
	 */
	protected static long sCurrentMessageId = 0;


	protected static synchronized long generateMessageId() {
		// Wraps at Long.MAX_VALUE so that the next id is 1; ids start at 1 and are never 0.
		if (sCurrentMessageId == Long.MAX_VALUE) {
			sCurrentMessageId = 0;
		}
		return ++sCurrentMessageId;
	}

}
