/*
 * Decodes an array field from a message buffer: a count prefix, then that many elements laid out
 * back to back. decodeField reads each element using the type the fixed attribute gives for its
 * index, or else the array's default type. The running offset and TotalBytes both advance by each
 * element's TotalBytes, so an element decoder that reports the wrong size shifts every later
 * element.
 */
package com.wellebex.message.fields;

import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldFixedAttr.FieldType;
import com.wellebex.message.template.HsFieldPresence;

public class HsArrayItem extends HsFieldItem {
	private HsFieldItem[] mFields;

	public HsArrayItem() {

	}

	public HsArrayItem(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr,
			HsFieldExtAttr extAttr) {
		super(buffer, offset, fixeAttr, extAttr);

		// aCurrentOffset walks the buffer, while TotalBytes starts at the prefix size and ends as
		// the prefix plus all elements.
		int aCurrentOffset = offset;
		mIsExist = true;
		HsUint32Item item = new HsUint32Item(buffer, aCurrentOffset, null, null);

		aCurrentOffset += item.TotalBytes;
		int elementCount = item.getInt32();
		TotalBytes = item.TotalBytes;

		// every element takes at least one byte of the message
		if (elementCount < 0 || aCurrentOffset > buffer.length
				|| elementCount > buffer.length - aCurrentOffset) {
			throw new IndexOutOfBoundsException("array element count "
					+ elementCount + " exceeds remaining message bytes");
		}

		mFields = new HsFieldItem[elementCount];

		FieldType defaultType = fixeAttr.getArrayDefaultType();
		FieldType[] types = fixeAttr.getArrayType();

		// elements without an explicit type fall back to the default type
		for (int i = 0; i < elementCount; i++) {
			if (types != null && types.length > i) {
				mFields[i] = decodeField(buffer, aCurrentOffset, types[i]);
			} else {
				mFields[i] = decodeField(buffer, aCurrentOffset, defaultType);
			}
			aCurrentOffset += mFields[i].TotalBytes;
			TotalBytes += mFields[i].TotalBytes;
		}
	}

	private HsFieldItem decodeField(byte[] buffer, int offset,
			FieldType aFieldType) {
		HsFieldItem fieldItem = HsNoneItem.NoneItem;
		// INT8 and INT16 decode with the same variable-length reader as INT32, the unsigned widths
		// likewise all share HsUint32Item, and RAWDATA is read as a length-prefixed byte vector.
		switch (aFieldType) {

		case INT8:
		case INT16:
		case INT32: {
			fieldItem = new HsInt32Item(buffer, offset, null, null);
			break;
		}
		case UINT8:
		case UINT16:
		case UINT32: {
			fieldItem = new HsUint32Item(buffer, offset, null, null);
			break;
		}
		case INT64: {
			fieldItem = new HsInt64Item(buffer, offset, null, null);
			break;
		}

		case UINT64: {
			fieldItem = new HsUint64Item(buffer, offset, null, null);
			break;
		}

		case STRING: {
			fieldItem = new HsStringItem(buffer, offset, null, null);
			break;
		}

		case BYTEVECTOR: {
			fieldItem = new HsBytevectorItem(buffer, offset, null, null);
			break;
		}
		case RAWDATA: {
			fieldItem = new HsBytevectorItem(buffer, offset, null, null);
			break;
		}
		}

		return fieldItem;
	}

	@Override
	public byte[] serialize(HsFieldPresence presence) {
		return null;
	}

}
