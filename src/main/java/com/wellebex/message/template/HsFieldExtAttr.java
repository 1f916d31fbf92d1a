/*
 * Describes one use of a field inside a record template: its presence, its operation, a default
 * value, and a flag byte. It links to the shared HsFieldFixedAttr that holds the field's id, name
 * and type. A field that opens a nested sequence carries its own HsRecordTemplate.
 */
package com.wellebex.message.template;

public class HsFieldExtAttr {
	private HsFieldOperation mOperation = HsFieldOperation.none;
	private HsFieldPresence mPresence = HsFieldPresence.mandatory;
	/**
	 * The parser sets the top bit for any field that is not mandatory-with-no-operation, the same
	 * fields that add a slot to their template.
	 */
	public byte mShift;
	private String mValue;
	private HsRecordTemplate mSequenceTemplate;
	private HsFieldFixedAttr mFixedAttr;
	
	
	public HsFieldPresence getPresence() {
		return mPresence;
	}

	public void setPresence(HsFieldPresence presence) {
		this.mPresence = presence;
	}

	public HsFieldOperation getOperation() {
		return mOperation;
	}

	public void setOperation(HsFieldOperation operation) {
		this.mOperation = operation;
	}
	
	public HsRecordTemplate getSequenceTemplate() {
		return mSequenceTemplate;
	}

	public void setSequenceTemplate(HsRecordTemplate sequenceTemplate) {
		this.mSequenceTemplate = sequenceTemplate;
	}
	
	public boolean isSequence(){
		if(mSequenceTemplate != null)
			return true;
		return false;
	}

	public HsFieldFixedAttr getFixedAttr() {
		return mFixedAttr;
	}

	public void setFixedAttr(HsFieldFixedAttr fixedAttr) {
		this.mFixedAttr = fixedAttr;
	}

	public byte getShift() {
		return mShift;
	}

	public void setShift(byte shift) {
		this.mShift = shift;
	}

	public String getDefaultValue() {
		return mValue;
	}

	public void setDefaultValue(String value) {
		this.mValue = value;
	}

	public int getFieldId() {
		return mFixedAttr.getId();
	}

}
