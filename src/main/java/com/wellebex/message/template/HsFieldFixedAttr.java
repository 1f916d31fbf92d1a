/*
 * Holds the definition of a field that every record using it shares: numeric id, name and wire
 * type, plus enum values and array element types where they apply. The parser keeps one instance
 * per field id within a business group and links each record field to it.
 */
package com.wellebex.message.template;

public class HsFieldFixedAttr {
	
	public static enum FieldType{
		INT8,
		UINT8,
		INT16,
		UINT16,
		INT32,
		UINT32,
		INT64,
		UINT64,
		STRING,
		BYTEVECTOR,
		RAWDATA,
		IPV4,
		IPV6,
		MAC,
		ARRAY,
		HSSEQUENCE,
	}
	
	private int mId;
	private String mName;
	private FieldType mFieldType;
	/**
	 * Filled from enum children of a uint32 definition, with each value narrowed to short.
	 */
	private short[] mEnumValue;
	private FieldType[] mArrayType;
	private FieldType mArrayDefaultType;
	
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
	public FieldType getFieldType() {
		return mFieldType;
	}
	public void setFieldType(FieldType fieldType) {
		this.mFieldType = fieldType;
	}
	public short[] getEnumValue() {
		return mEnumValue;
	}
	public void setEnumValue(short[] enumValue) {
		this.mEnumValue = enumValue;
	}
	public FieldType[] getArrayType() {
		return mArrayType;
	}
	public void setArrayType(FieldType[] arrayType) {
		this.mArrayType = arrayType;
	}
	public FieldType getArrayDefaultType() {
		return mArrayDefaultType;
	}
	public void setArrayDefaultType(FieldType arrayDefaultType) {
		this.mArrayDefaultType = arrayDefaultType;
	}
}
