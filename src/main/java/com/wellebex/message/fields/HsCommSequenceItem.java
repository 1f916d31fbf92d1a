/*
 * Holds a repeated group of records: decoding reads a count, then builds that many HsCommRecord
 * objects in order, advancing by each record's totalBytes. serialize writes the count as a
 * mandatory Int32 and then each record's bytes. Records made by newRecord, and every record at
 * serialize time, take the template given to setRecordTemplate, so set it before building or
 * writing records.
 */
package com.wellebex.message.fields;

import com.wellebex.message.HsCommRecord;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldFixedAttr.FieldType;
import com.wellebex.message.template.HsFieldPresence;
import com.wellebex.message.template.HsRecordTemplate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class HsCommSequenceItem extends HsFieldItem {

	ArrayList<HsCommRecord> mRecords;

	private HsRecordTemplate mRecordTemplate;

	public void setRecordTemplate(HsRecordTemplate aRecordTemplate) {
		this.mRecordTemplate = aRecordTemplate;
	}

	public HsCommSequenceItem() {
		super();
		this.init();
	}

	/**
	 * An out-of-range index, including a negative one, gives null instead of throwing.
	 */
	public HsCommRecord getRecord(int idx) {
		if (idx >= 0 && idx < mRecords.size()) {
			return mRecords.get(idx);
		}
		return null;
	}

	void init() {
		fieldType = FieldType.HSSEQUENCE;
		// A new sequence starts absent and empty; newRecord is what marks it present.
		mIsExist = false;
		mRecords = new ArrayList<HsCommRecord>();

	}

	public HsCommSequenceItem(byte[] buffer, int offset,
			HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr,
			HsRecordTemplate tpl) {
		super(buffer, offset, fixeAttr, extAttr);

		init();

		mIsExist = true;

		HsUint32Item item = new HsUint32Item(buffer, offset, null, null);
		TotalBytes = item.TotalBytes;
		int currOffset = offset + item.TotalBytes;

		int itemCount = item.getInt32();
		// An absent count leaves the sequence with no records but still marked present, with
		// TotalBytes equal to the prefix size.
		if (!item.isExist()) {
			return;
		}

		if (itemCount > 0) {
			HsCommRecord childRecord = null;
			for (int i = 0; i < itemCount; i++) {
				// Each record receives the record decoded just before it, or null for the first.
				childRecord = new HsCommRecord(buffer, currOffset, tpl,
						childRecord);
				mRecords.add(childRecord);
				currOffset += childRecord.totalBytes;
				TotalBytes += childRecord.totalBytes;
			}
		}
	}

	@Override
	public byte[] serialize(HsFieldPresence presence) {
		if (mRecords != null) {
			HsInt32Item lengthItem = new HsInt32Item();

			int size = mRecords.size();

			lengthItem.setInt32(size);

			byte[] lengthBytes = lengthItem
					.serialize(HsFieldPresence.mandatory);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				bos.write(lengthBytes);
				for (int i = 0; i < size; i++) {
					if(mRecordTemplate != null)
					{
						mRecords.get(i).setTemplate(mRecordTemplate);
					}
					bos.write(mRecords.get(i).serialize());
				}
				return bos.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed write returns null here, not an empty array.
				return null;
			}
		}

		return null;
	}

	public int getRecordCount() {
		return mRecords.size();
	}

	public HsCommRecord newRecord() {
		HsCommRecord record = new HsCommRecord();
		record.setTemplate(mRecordTemplate);
		mRecords.add(record);
		setExist(true);
		return record;
	}
}
