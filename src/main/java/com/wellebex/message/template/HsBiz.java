/*
 * Holds one parsed business group: field definitions keyed by field id string, and record
 * templates keyed by record id joined with packet type. Records are stored with a String id but
 * looked up with an int, and both give the same key after concatenation.
 */
package com.wellebex.message.template;

import java.util.HashMap;

public class HsBiz {
	private int mId;
	//辅助字段
	private String mNote;
	private HashMap<String,HsFieldFixedAttr> mFixedFields;
	private HashMap<String, HsRecordTemplate> mHsRecordTemplates;
	
	
	public HsBiz(){
		mFixedFields = new HashMap<String, HsFieldFixedAttr>();
		mHsRecordTemplates = new HashMap<String, HsRecordTemplate>();
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		this.mNote = note;
	}
	
	public void addField(String fieldId, HsFieldFixedAttr field){
		mFixedFields.put(fieldId, field);
	}
	
	public HsFieldFixedAttr getFixedField(String fieldId){
		return mFixedFields.get(fieldId);
	}
	
	public HsFieldFixedAttr deleteField(String fieldId){
		if(mFixedFields.containsKey(fieldId))
			return mFixedFields.remove(fieldId);
		else return null; 
	}
	
	public void addRecord(String recordId, HsRecordTemplate record, int packageType){
		// The key is plain concatenation, so record 1 with type 23 and record 12 with type 3 both
		// map to "123", and the later put replaces the earlier one.
		mHsRecordTemplates.put(recordId+""+packageType, record);
	}
	
	public HsRecordTemplate getRecord(int recordId, int packageType){
		return mHsRecordTemplates.get(recordId+""+packageType);
	}
	
	public HsRecordTemplate deleteRecord(String recordId, int packageType){
		String recordIdStr = recordId+""+packageType;
		if(mHsRecordTemplates.containsKey(recordIdStr))
			return mHsRecordTemplates.remove(recordIdStr);
		else return null;
	}

}
