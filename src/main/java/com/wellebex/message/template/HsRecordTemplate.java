/*
 * Describes one record layout or nested sequence body as an ordered list of field uses. It also
 * holds the number of slots the parser counted for fields that are optional or carry an operation.
 */
package com.wellebex.message.template;

import java.util.ArrayList;

public class HsRecordTemplate {
	private int mId;
	private String mName;
	private String mTypeName;
	private String mNote;
	private String mDesc;
	private int mPacketType;
	private ArrayList<HsFieldExtAttr> mFields;
	public short mSlots;
	
	public HsRecordTemplate(){
		mFields = new ArrayList<HsFieldExtAttr>();
	}
	
	public int getPMapBytes(){
		// Counts bytes at 7 slots per byte, rounded up: 7 slots need 1 byte, 8 need 2, and 0 need
		// 0.
		return mSlots/7+(mSlots%7==0?0:1);
	}
	
	public int getId() {
		return mId;
	}
	public void setId(int id) {
		this.mId = id;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public String getTypeName() {
		return mTypeName;
	}
	public void setTypeName(String typeName) {
		this.mTypeName = typeName;
	}

	public int getPacketType() {
		return mPacketType;
	}

	public void setPacketType(int packetType) {
		this.mPacketType = packetType;
	}
	
	public int getFieldCount(){
		return mFields.size();
	}
	
	public void addField(HsFieldExtAttr field){
		mFields.add(field);
	}
	public HsFieldExtAttr getField(int idx){
		return mFields.get(idx);
	}


	public short getSlots() {
		return mSlots;
	}
	
	public void setSlots(short slots) {
		this.mSlots = slots;
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		this.mNote = note;
	}
	public String getDesc() {
		return mDesc;
	}

	public void setDesc(String desc) {
		this.mDesc = desc;
	}
	
	/**
	 * Returns -1 for an index outside the field list instead of throwing.
	 */
	public int getFieldId(int idx){
		if(mFields.size() > idx && idx >= 0){
			return mFields.get(idx).getFixedAttr().getId();
		}else{
			return -1;
		}
	}
}
