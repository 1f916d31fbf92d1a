/*
 * Decodes one record of a binary message from a byte buffer using an HsRecordTemplate, and encodes
 * a record back to bytes. A record starts with a presence map (pmap), whose size the template
 * gives, followed by the encoded fields in template order. startParse walks the fields and checks
 * the pmap for those flagged in it. It decodes the present fields and applies copy, delta or
 * default operations, which may draw on a previous record. Decoded items go into a list and into a
 * map keyed by field id; the getters, the setters and serialize all work through the map.
 */
package com.wellebex.message;

import com.wellebex.message.fields.HsArrayItem;
import com.wellebex.message.fields.HsBytevectorItem;
import com.wellebex.message.fields.HsCommSequenceItem;
import com.wellebex.message.fields.HsFieldItem;
import com.wellebex.message.fields.HsInt32Item;
import com.wellebex.message.fields.HsInt64Item;
import com.wellebex.message.fields.HsNoneItem;
import com.wellebex.message.fields.HsStringItem;
import com.wellebex.message.fields.HsUint32Item;
import com.wellebex.message.fields.HsUint64Item;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldOperation;
import com.wellebex.message.template.HsFieldPresence;
import com.wellebex.message.template.HsRecordTemplate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class HsCommRecord {
	/**
	 * Holds items in the order startParse stored them. Only parsing appends here, so items added
	 * through addItem or the setters exist in mFieldsMap alone.
	 */
	public ArrayList<HsFieldItem> items = new ArrayList<HsFieldItem>();

	private HsRecordTemplate mTemplate;

	/**
	 * Record whose values copy and delta fields fall back on or add to; when null, those
	 * operations leave the decoded item as it is.
	 */
	private HsCommRecord mPrevRecord;

	/**
	 * Keyed by the decimal string of the field id. A later item with the same id replaces the
	 * earlier one here, while the list keeps both.
	 */
	private HashMap<String, HsFieldItem> mFieldsMap = new HashMap<String, HsFieldItem>();

	/**
	 * Position in the buffer where this record's pmap starts.
	 */
	private int mOffset;

	/**
	 * After parsing, holds the pmap size plus the bytes read by each decoded field, so a caller
	 * can find where the next record begins.
	 */
	public int totalBytes;

	public HsRecordTemplate getTemplate() {
		return mTemplate;
	}

	public void setTemplate(HsRecordTemplate template) {
		mTemplate = template;
	}

	/**
	 * 默认构造函数
	 * */
	public HsCommRecord() {

	}

	/**
	 * Parses at once with no previous record, so copy and delta fields keep their decoded values.
	 */
	public HsCommRecord(byte[] buffer, int offset, HsRecordTemplate tpl) {
		this(buffer, offset, tpl, null);
	}

	/**
	 * 构造函数，解析一个区域的数据
	 * 
	 * @param buffer
	 *            : 存放数据的缓冲区
	 * @param offset
	 *            : 开始解析的位置
	 * @param tpl
	 *            : 解析此区域所使用的模板
	 * @param prevRecord
	 *            : 如果上次的数据和这次区域是同一个进程的，就传入上一次的数据
	 * */
	public HsCommRecord(byte[] buffer, int offset, HsRecordTemplate tpl, HsCommRecord prevRecord) {
		this();

		mPrevRecord = prevRecord;
		mTemplate = tpl;
		mOffset = offset;

		// startParse reads mOffset, mTemplate and mPrevRecord, so they must be assigned before
		// this call.
		startParse(buffer);
	}

	/**
	 * 开始解析数据
	 * 
	 * @param buffer
	 *            : 存放数据的缓存区
	 * */
	public void startParse(byte[] buffer) {
		// Without a template nothing is decoded and totalBytes stays 0.
		if (mTemplate == null)
			return;

		int aPmapBytes = mTemplate.getPMapBytes();
		totalBytes = aPmapBytes;
		int fieldCount = mTemplate.getFieldCount();
		HsFieldExtAttr extAttr;
		HsFieldFixedAttr fixedAttr;

		int aPmapIdx = 0;
		// Field data begins right after the pmap; for example, offset 10 with a 2-byte pmap puts
		// the first field at 12.
		int aCurrOffset = mOffset + aPmapBytes;

		// If the buffer is null or shorter than the pmap, parsing stops with no items, and
		// totalBytes already holds the pmap size.
		if ((buffer == null) || (aPmapBytes > buffer.length))
			return;

		HsFieldItem fieldItem = HsNoneItem.NoneItem;
		boolean inPmap = false;
		for (int i = 0; i < fieldCount; i++) {
			fieldItem = HsNoneItem.NoneItem;
			extAttr = mTemplate.getField(i);
			fixedAttr = extAttr.getFixedAttr();

			// The high bit of mShift marks fields that own a pmap bit; the other fields are always
			// read from the buffer.
			inPmap = (extAttr.mShift & 0x80) != 0;

			// A pmap field whose bit is not set has no bytes in the buffer, so the read offset
			// does not move for it.
			if (inPmap && (!Utils.haveValue(buffer, aPmapIdx, mOffset))) {
				if(extAttr.getOperation() == HsFieldOperation.Default){
					fieldItem = decodeDefaultValue(fixedAttr, extAttr);
				}
			
				// An absent field with no operation is not stored, so a lookup of its id returns
				// the NoneItem sentinel.
				if(extAttr.getOperation() != HsFieldOperation.none){
					fieldItem = applyOperation(fieldItem, fixedAttr, extAttr);
					mFieldsMap.put(String.valueOf(fixedAttr.getId()), fieldItem);
					items.add(fieldItem);
				}

				// A mandatory field missing from the pmap is only reported on standard output, and
				// parsing goes on.
				if (extAttr.getPresence() == HsFieldPresence.mandatory)
					System.out.println("ERROR : Id : " + fixedAttr.getId() + " - " + extAttr.getPresence());
			} else {
				// Each decoded item reports how many bytes it read. For example, a 4-byte field at
				// offset 12 moves the next field to 16 and raises totalBytes from 2 to 6.
				fieldItem = decodeField(buffer, aCurrOffset, fixedAttr, extAttr);

				int aCurrBytes = fieldItem.TotalBytes;
				aCurrOffset += aCurrBytes;
				totalBytes += aCurrBytes;

				fieldItem = applyOperation(fieldItem, fixedAttr, extAttr);

				mFieldsMap.put(String.valueOf(fixedAttr.getId()), fieldItem);
				items.add(fieldItem);
			}

			// The pmap index advances for every pmap field, present or not, so bit n belongs to
			// the n-th pmap field in template order; serialize numbers the bits the same way.
			if (inPmap)
				aPmapIdx++;
		}

	}

	/**
	 * When this item is absent, copy and delta fall back to a clone of the previous record's item
	 * with the same id. When present, delta adds the previous value (0 when the previous record
	 * lacks the field), so delta fields must be HsInt32Item or the cast throws
	 * ClassCastException. Other operations return the item unchanged.
	 */
	private HsFieldItem applyOperation(HsFieldItem fieldItem, HsFieldFixedAttr fixedAttr, HsFieldExtAttr extAttr) {
		switch (extAttr.getOperation()) {
		case copy:
			// With no previous record, an absent copy field is returned as it came in.
			if((mPrevRecord != null) && !fieldItem.isExist()){
				return mPrevRecord.getItemByFieldId(fixedAttr.getId()).cloneField();
			}
			break;		
		case delta:
			if (mPrevRecord != null){
				//如果本次没有该字段的值，则从前一次的记录中取，否则在前一次的值基础上累加
				if(!fieldItem.isExist()){
					return mPrevRecord.getItemByFieldId(fixedAttr.getId()).cloneField();
				}else{
					HsInt32Item int32Item = (HsInt32Item)fieldItem;
					HsFieldItem prevInt32Item = mPrevRecord.getItemByFieldId(fixedAttr.getId());

					// The received value is added to the previous record's value; for example, 5
					// after a previous 100 gives 105.
					int32Item.increment(prevInt32Item.getInt64());
				}
			}
			break;
		case Default:
			if (!fieldItem.isExist()){
				fieldItem = decodeDefaultValue(fixedAttr, extAttr);
			}

			break;
		}
		
		return fieldItem;
	}

	/**
	 * Builds an item from the template's default value string, which the item's setString parses.
	 * 8- and 16-bit types share the 32-bit items, RAWDATA uses a byte-vector item, and ARRAY or
	 * HSSEQUENCE give the NoneItem sentinel.
	 */
	private HsFieldItem decodeDefaultValue(HsFieldFixedAttr fixedAttr, HsFieldExtAttr extAttr) {
		HsFieldItem fieldItem = HsNoneItem.NoneItem;
		String value = extAttr.getDefaultValue();

		switch (fixedAttr.getFieldType()) {
		case UINT8:
		case UINT16:
		case UINT32:
			fieldItem = new HsUint32Item();
			fieldItem.setString(value);

			break;
		case INT8:
		case INT16:
		case INT32:
			fieldItem = new HsInt32Item();
			fieldItem.setString(value);

			break;
		case UINT64:
			fieldItem = new HsUint64Item();
			fieldItem.setString(value);

			break;

		case INT64:
			fieldItem = new HsInt64Item();
			fieldItem.setString(value);

			break;
		case STRING:
			fieldItem = new HsStringItem();
			fieldItem.setString(value);

			break;
		case BYTEVECTOR:
			fieldItem = new HsBytevectorItem();
			fieldItem.setString(value);

			break;
		case RAWDATA:
			fieldItem = new HsBytevectorItem();
			fieldItem.setString(value);
			break;
		}
		
		return fieldItem;
	}

	/**
	 * 解析数据
	 * 
	 * @param buffer
	 *            : 存放数据的缓冲区
	 * @param offset
	 *            : 需要解析的位置
	 * @param fixedAttr
	 *            : 该字段的定长属性
	 * @param extAttr
	 *            : 该字段的扩充属性
	 * 
	 * @return 解析好的字段
	 * */
	private HsFieldItem decodeField(byte[] buffer, int offset, HsFieldFixedAttr fixedAttr, HsFieldExtAttr extAttr) {
		// A null attribute, or one with a null type, is replaced by a default-constructed
		// attribute before its type is read.
		if (fixedAttr == null || fixedAttr.getFieldType() == null)
			fixedAttr = new HsFieldFixedAttr();

		HsFieldItem fieldItem = HsNoneItem.NoneItem;
		// Each case passes the buffer and offset to the matching item constructor, which decodes
		// the value and records its own TotalBytes. A type not listed here gives the NoneItem
		// sentinel.
		switch (fixedAttr.getFieldType()) {
		case UINT8:
		case UINT16:
		case UINT32:
			fieldItem = decodeUint32(buffer, offset, fixedAttr, extAttr);
			break;
		case INT8:
		case INT16:
		case INT32:
			fieldItem = decodeInt32(buffer, offset, fixedAttr, extAttr);
			break;
		case UINT64:
			fieldItem = decodeUint64(buffer, offset, fixedAttr, extAttr);
			break;
		case INT64:
			fieldItem = decodeInt64(buffer, offset, fixedAttr, extAttr);
			break;
		case STRING:
			fieldItem = decodeString(buffer, offset, fixedAttr, extAttr);
			break;
		case BYTEVECTOR:
			fieldItem = decodeBytevector(buffer, offset, fixedAttr, extAttr);
			break;
		case RAWDATA:
			fieldItem = decodeBytevector(buffer, offset, fixedAttr, extAttr);
			break;
		case ARRAY:
			fieldItem = decodeArray(buffer, offset, fixedAttr, extAttr);
			break;
		case HSSEQUENCE:
			fieldItem = decodeSequence(buffer, offset, fixedAttr, extAttr);
			break;
		}

		return fieldItem;
	}

	private HsFieldItem decodeArray(byte[] buffer, int offset, HsFieldFixedAttr fixedAttr, HsFieldExtAttr extAttr) {
		return new HsArrayItem(buffer, offset, fixedAttr, extAttr);
	}

	private HsCommSequenceItem decodeSequence(byte[] buffer, int offset, HsFieldFixedAttr fixedAttr, HsFieldExtAttr extAttr) {
		// Nested items are decoded with the sequence template held by the field's extended
		// attribute.
		return new HsCommSequenceItem(buffer, offset, fixedAttr, extAttr, extAttr.getSequenceTemplate());
	}

	private HsInt64Item decodeInt64(byte[] buffer, int offset, HsFieldFixedAttr fixedAttr, HsFieldExtAttr extAttr) {
		return new HsInt64Item(buffer, offset, fixedAttr, extAttr);
	}

	private HsUint64Item decodeUint64(byte[] buffer, int offset, HsFieldFixedAttr fixedAttr, HsFieldExtAttr extAttr) {
		return new HsUint64Item(buffer, offset, fixedAttr, extAttr);
	}

	private HsInt32Item decodeInt32(byte[] buffer, int offset, HsFieldFixedAttr fixedAttr, HsFieldExtAttr extAttr) {
		return new HsInt32Item(buffer, offset, fixedAttr, extAttr);
	}

	private HsUint32Item decodeUint32(byte[] buffer, int offset, HsFieldFixedAttr fixedAttr, HsFieldExtAttr extAttr) {
		return new HsUint32Item(buffer, offset, fixedAttr, extAttr);
	}

	private HsBytevectorItem decodeBytevector(byte[] buffer, int offset, HsFieldFixedAttr fixedAttr, HsFieldExtAttr extAttr) {
		return new HsBytevectorItem(buffer, offset, fixedAttr, extAttr);
	}

	private HsStringItem decodeString(byte[] buffer, int offset, HsFieldFixedAttr fixedAttr, HsFieldExtAttr extAttr) {
		return new HsStringItem(buffer, offset, fixedAttr, extAttr);
	}
	
	/**
	 * 序列化为字节数组
	 * 
	 * @return pmap 加上各字段数据
	 */
	public byte[] serialize() {
		if(mTemplate ==null)
			return new byte[0];
		
		int fieldCount = mTemplate.getFieldCount();

		int pmapIdx = 0;

		byte[] buffer;
		HsFieldItem item = HsNoneItem.NoneItem;
		HsFieldExtAttr extAttr;

		// The pmap is built fresh from which items exist now, not copied from any parsed input.
		int pmapSize = mTemplate.getPMapBytes();
		byte[] pmap = new byte[pmapSize];
		for(int i=0;i<pmap.length;i++)
			pmap[i] = 0;
		// The last pmap byte gets its high bit set before any field bits are added; a template
		// with no pmap bytes gets no pmap at all.
		if (pmap.length > 0)
			pmap[pmap.length - 1] = (byte) 0x80;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		boolean inPmap = false;
		
		for (int i = 0; i < fieldCount; ++i) {

			extAttr = mTemplate.getField(i);
			inPmap = ((extAttr.mShift & 0x80) != 0);
			// Items are looked up by the template's field ids, so an item added under an id the
			// template lacks is never written.
			item = getItemByFieldId(extAttr.getFieldId());

			//write the field which is non-null and EXIST!!!
			if (item != HsNoneItem.NoneItem && item.isExist()) {
				// Only pmap fields that are written get their bit set; for example, if the third
				// pmap field is present, bit index 2 is set.
				if (inPmap){
					Utils.setPmapValue(pmap, pmapIdx);
					pmapIdx++;
				}
				try{
					// A sequence item is first given the field's sequence template, so its nested
					// records are encoded with the layout decodeSequence reads.
					if(item instanceof HsCommSequenceItem)
						((HsCommSequenceItem)item).setRecordTemplate(extAttr.getSequenceTemplate());
					bos.write(item.serialize(extAttr.getPresence()));
				}
				catch(IOException e){
					// An IOException is only printed, and the loop goes on with the next field.
					e.printStackTrace();
				}

			} else {
				// An absent pmap field still uses up its bit index and leaves that bit unset.
				if (inPmap)
					pmapIdx++;
			}
		}

		// The output is the pmap followed by the field bytes in template order.
		buffer = new byte[pmapSize + bos.size()];
		System.arraycopy(pmap, 0, buffer, 0, pmapSize);		
		// The pmap variable is reused here to hold the field bytes.
		pmap = bos.toByteArray();
		System.arraycopy(pmap, 0, buffer, pmapSize, pmap.length);
		
		return buffer;
	}

	public int getOffset() {
		return mOffset;
	}

	public void setOffset(int offset) {
		mOffset = offset;
	}

	/**
	 * 通过字段ID查找取得解析后的字段
	 * 
	 * @param fieldId
	 *            : 要查找的字段ID
	 * 
	 * @return 与字段ID对应的字段
	 * */
	public HsFieldItem getItemByFieldId(int fieldId) {
		// Ids are stored as decimal strings, so the lookup converts the id the same way addItem
		// and startParse do.
		String idStr = String.valueOf(fieldId);

		// An absent id returns the shared NoneItem sentinel, which callers compare by identity.
		if (mFieldsMap.containsKey(idStr))
			return mFieldsMap.get(idStr);
		else
			return HsNoneItem.NoneItem;
	}

	/**
	 * 通过字段索引来取得解析后的字段
	 * 
	 * @param idx
	 *            : 要取的字段的索引
	 * 
	 * @return 与字段索引对应的字段
	 * */
	public HsFieldItem getItemByFieldIndex(int idx) {
		// idx is a position in the template's field order; it is turned into an id and looked up,
		// and with no template the sentinel is returned.
		if (mTemplate != null)
			return getItemByFieldId(mTemplate.getFieldId(idx));
		else
			return HsNoneItem.NoneItem;
	}

	/**
	 * 判断字段是否空值
	 * 
	 * @param fieldId
	 *            : 要查找的字段ID
	 * 
	 * @return 如果值为空（HsNoneItem）则返回False,否则为True
	 * */
	public boolean isFieldExist(int fieldId) {
		HsFieldItem field = getItemByFieldId(fieldId);
		// Gives false for ids never stored and for ids stored as the sentinel, which startParse
		// stores for an absent copy field with no previous record. Otherwise the item's own
		// isExist decides.
		if (HsNoneItem.NoneItem != field)
			return field.isExist();
		else
			return false;
	}

	/**
	 * 获取整形值
	 * 
	 * @param fieldId
	 *            : 要查找的字段ID
	 * 
	 * @return 字段对应的本地整形值
	 * */
	public int getIntValue(int fieldId) {
		HsFieldItem field = getItemByFieldId(fieldId);
		// For a missing id this reads from the NoneItem sentinel, so the result is whatever that
		// item's getter returns; the other getters below work the same way.
		return field.getInt32();
	}

	/**
	 * 获取长整形值
	 * 
	 * @param fieldId
	 *            : 要查找的字段ID
	 * 
	 * @return 字段对应的本地长整形值
	 * */
	public long getInt64Value(int fieldId) {
		HsFieldItem field = getItemByFieldId(fieldId);
		return field.getInt64();
	}

	/**
	 * 获取字符串值
	 * 
	 * @param fieldId
	 *            : 要查找的字段ID
	 * 
	 * @return 字段对应的本地字符串值
	 * */
	public String getStringValue(int fieldId) {
		HsFieldItem field = getItemByFieldId(fieldId);
		return field.getString();
	}

	/**
	 * 获取字节数组
	 * 
	 * @param fieldId
	 *            : 要查找的字段ID
	 * 
	 * @return 字段对应的本地字节数组
	 * */
	public byte[] getRawdataValue(int fieldId) {
		HsFieldItem field = getItemByFieldId(fieldId);
		return field.getRawData();
	}

	/**
	 * 获取当前Message支持的字段数目
	 * 
	 * @return Message支持的字段数目
	 * */
	public int getFieldCount() {
		if (mTemplate != null)
			return mTemplate.getFieldCount();
		else
			return 0;
	}

	/**
	 * 动态添加字段
	 * 
	 * @param fieldId
	 *            : 要添加的字段Id
	 * @param item
	 *            : 要添加的字段
	 * */
	public void addItem(int fieldId, HsFieldItem item) {
		// Stores in the map only and leaves the item list untouched; any existing item with the
		// same id is replaced.
		mFieldsMap.put(fieldId + "", item);
	}

	/**
	 * 取得序列字段，不存在时新建并添加
	 * 
	 * @param fieldId
	 *            : 字段ID
	 * @return 序列字段
	 */
	public HsCommSequenceItem newSequenceField(int fieldId) {
		// An existing item with this id is returned as it is, so a non-sequence item stored there
		// makes the cast fail with ClassCastException.
		HsFieldItem field = getItemByFieldId(fieldId);
		if (HsNoneItem.NoneItem == field) {
			field = new HsCommSequenceItem();
			((HsCommSequenceItem)field).setRecordTemplate(mTemplate);
			addItem(fieldId, field);
		}

		return (HsCommSequenceItem) field;
	}
	
	/**
	 * 设置无符号32位整形值，字段不存在时新建
	 * 
	 * @param fieldId
	 * @param value
	 */
	public void setUint32Value(int fieldId, long value) {
		// The setters reuse any item already stored under the id, whatever its type, and create a
		// typed item only when the id is absent. For example, after setFieldValue(7, "x"),
		// setUint32Value(7, 1) calls setUint32 on the string item.
		HsFieldItem field = getItemByFieldId(fieldId);
		if (HsNoneItem.NoneItem == field) {
			field = new HsUint32Item();

			addItem(fieldId, field);
		}
		field.setUint32(value );
	}
	
	/**
	 * 设置无符号64位整形值，字段不存在时新建
	 * 
	 * @param fieldId
	 * @param value
	 */
	public void setUint64Value(int fieldId, long value) {
		HsFieldItem field = getItemByFieldId(fieldId);
		if (HsNoneItem.NoneItem == field) {
			field = new HsUint64Item();

			addItem(fieldId, field);
		}
		field.setUint32(value );
	}

	/**
	 * 设置整形值，字段不存在时新建
	 * 
	 * @param fieldId
	 * @param value
	 */
	public void setFieldValue(int fieldId, int value) {
		// An int value creates an HsInt32Item and the long overload creates an HsInt64Item, so for
		// a new id the overload chosen at compile time fixes the item type.
		HsFieldItem field = getItemByFieldId(fieldId);
		if (HsNoneItem.NoneItem == field) {
			field = new HsInt32Item();
			addItem(fieldId, field);
		}

		field.setInt32(value);
	}

	/**
	 * 设置长整形值，字段不存在时新建
	 * 
	 * @param fieldId
	 * @param value
	 */
	public void setFieldValue(int fieldId, long value) {
		HsFieldItem field = getItemByFieldId(fieldId);
		if (HsNoneItem.NoneItem == field) {
			field = new HsInt64Item();
			addItem(fieldId, field);
		}

		field.setInt64(value);
	}

	/**
	 * 设置字节数组，字段不存在时新建
	 * 
	 * @param fieldId
	 * @param value
	 */
	public void setFieldValue(int fieldId, byte[] value) {
		HsFieldItem field = getItemByFieldId(fieldId);
		if (HsNoneItem.NoneItem == field) {
			field = new HsBytevectorItem();
			addItem(fieldId, field);
		}

		field.setRawData(value);
	}

	/**
	 * 设置字符串值，字段不存在时新建
	 * 
	 * @param fieldId
	 * @param value
	 */
	public void setFieldValue(int fieldId, String value) {
		HsFieldItem field = getItemByFieldId(fieldId);
		if (HsNoneItem.NoneItem == field) {
			field = new HsStringItem();
			addItem(fieldId, field);
		}

		field.setString(value);
	}
}
