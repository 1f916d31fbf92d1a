/*
 * Round-trips messages and single field items through serialize and parse, with one template
 * loaded once and shared by every test. Each test builds a message or item, serializes it, decodes
 * the bytes with new HsCommMessage(bytes, sFoctory) or an item constructor, and asserts that
 * values, lengths and field presence come back as the template's types and operations dictate.
 * fieldsAfterAnArrayDecode instead appends hand-written body bytes, so the decoder is checked
 * against bytes that no serializer produced.
 */
package com.wellebex.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.wellebex.message.fields.HsCommSequenceItem;
import com.wellebex.message.fields.HsInt32Item;
import com.wellebex.message.fields.HsInt64Item;
import com.wellebex.message.fields.HsUint32Item;
import com.wellebex.message.fields.HsUint64Item;
import com.wellebex.message.stub.TemplateFoctory;
import com.wellebex.message.template.HsFieldPresence;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class HsCommMessageTest {

	private static TemplateFoctory sFoctory;

	@BeforeClass
	public static void loadTemplate() throws Exception {
		// The path is relative, so tests must run with the project root as their working
		// directory.
		sFoctory = new TemplateFoctory("stubs/template.xml");
	}

	@Test
	public void businessMessageRoundTrips() {
		HsCommMessage message = sFoctory.createMessage(3, 2001, 0);
		HsCommRecord body = message.getBodyRecord();
		body.setFieldValue(30001, -200000);
		body.setFieldValue(30002, -5000000000L);
		// 3000000000 exceeds Integer.MAX_VALUE, so this uint32 only round-trips if it is kept and
		// read as a long, hence the getInt64Value read below.
		body.setUint32Value(30003, 3000000000L);
		// 2^40 needs more than 32 bits, so any truncation to int would show.
		body.setUint64Value(30004, 1L << 40);
		body.setFieldValue(30005, "AB12");
		body.setFieldValue(30006, new byte[] { 0, (byte) 0xFF, 0x7F });
		HsCommSequenceItem orders = body.newSequenceField(30008);
		// Only the mandatory string is set; the copy field 30012 has no earlier record to copy
		// from, so it stays absent after decoding.
		orders.newRecord().setFieldValue(30011, "buy");

		HsCommMessage read = new HsCommMessage(message.serialize(), sFoctory);
		assertEquals(3, read.getBizId());
		assertEquals(2001, read.getFuncId());
		assertEquals(0, read.getPackageType());
		HsCommRecord values = read.getBodyRecord();
		assertEquals(-200000, values.getIntValue(30001));
		assertEquals(-5000000000L, values.getInt64Value(30002));
		assertEquals(3000000000L, values.getInt64Value(30003));
		assertEquals(1L << 40, values.getInt64Value(30004));
		assertEquals("AB12", values.getStringValue(30005));
		assertArrayEquals(new byte[] { 0, (byte) 0xFF, 0x7F }, values.getRawdataValue(30006));
		HsCommSequenceItem readOrders = (HsCommSequenceItem) values.getItemByFieldId(30008);
		assertEquals(1, readOrders.getRecordCount());
		assertEquals("buy", readOrders.getRecord(0).getStringValue(30011));
		assertFalse(readOrders.getRecord(0).isFieldExist(30012));
	}

	@Test
	public void fieldsAfterAnArrayDecode() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The empty 3/2002/1 message supplies the header, and the body that follows is written by
		// hand.
		bytes.write(sFoctory.createMessage(3, 2002, 1).serialize());
		// three elements: a string, then two of the default type int64 (-5, 300)
		bytes.write(new byte[] { (byte) 0x83, 'a', (byte) ('b' | 0x80), (byte) 0xFB, 0x02, (byte) 0xAC });
		// int32 -65, then the string "ok"
		bytes.write(new byte[] { 0x7F, (byte) 0xBF, 'o', (byte) ('k' | 0x80) });

		HsCommRecord values = new HsCommMessage(bytes.toByteArray(), sFoctory).getBodyRecord();
		// A TotalBytes of 6 is exactly the six array bytes written above; the int32 and the string
		// after the array decode only if the array reader stops at its last byte.
		assertEquals(6, values.getItemByFieldId(30010).TotalBytes);
		assertEquals(-65, values.getIntValue(30001));
		assertEquals("ok", values.getStringValue(30005));
	}

	@Test
	public void negativeInt32RoundTrips() {
		// The lengths mark the size boundaries: -64 still fits in one byte, -65 is the first value
		// to need two, and Integer.MIN_VALUE takes five.
		int[] values = { -1, -64, -65, -200000, Integer.MIN_VALUE };
		int[] lengths = { 1, 1, 2, 3, 5 };
		for (int i = 0; i < values.length; i++) {
			HsInt32Item item = new HsInt32Item();
			item.setInt32(values[i]);
			byte[] bytes = item.serialize(HsFieldPresence.mandatory);
			assertEquals(lengths[i], bytes.length);
			// Decodes from offset 0; plain integer items decode here with both other arguments
			// null.
			assertEquals(values[i], new HsInt32Item(bytes, 0, null, null).getInt32());
		}
	}

	@Test
	public void unknownBusinessHasNoBodyTemplate() {
		HsCommMessage message = sFoctory.createMessage(9, 2001, 0);
		message.getBodyRecord().setFieldValue(30001, 1);

		HsCommMessage read = new HsCommMessage(message.serialize(), sFoctory);
		assertEquals(9, read.getBizId());
		// The body field set before serializing doesn't come back: business 9 has no body
		// template, so the decoded body has no fields, while the header still gives biz id 9.
		assertEquals(0, read.getBodyRecord().getFieldCount());
	}

	@Test
	public void uint64AboveTheSignedRangeRoundTrips() {
		HsUint64Item item = new HsUint64Item();
		// -1L is the unsigned maximum 2^64−1, which takes ten bytes, and getInt64 returns the same
		// bit pattern.
		item.setUint32(-1L);
		byte[] bytes = item.serialize(HsFieldPresence.mandatory);
		assertEquals(10, bytes.length);
		assertEquals(-1L, new HsUint64Item(bytes, 0, null, null).getInt64());

		// optional adds one, which takes the signed maximum past the signed range
		item.setUint32(Long.MAX_VALUE);
		HsUint64Item read = new HsUint64Item();
		// DecodeUint64 fills the item passed to it rather than returning a value.
		Utils.DecodeUint64(item.serialize(HsFieldPresence.optional), 0, HsFieldPresence.optional, read);
		assertEquals(Long.MAX_VALUE, read.getInt64());
	}

	@Test
	public void clonesKeepTheirType() {
		// Values outside the signed 32-bit range (2^40 and 3000000000) would make a clone that
		// narrowed its type serialize differently, so equal bytes show that the clone kept the
		// type.
		HsInt64Item volume = new HsInt64Item();
		volume.setInt64(1L << 40);
		assertArrayEquals(volume.serialize(HsFieldPresence.mandatory),
				volume.cloneField().serialize(HsFieldPresence.mandatory));
		HsUint32Item status = new HsUint32Item();
		status.setUint32(3000000000L);
		assertArrayEquals(status.serialize(HsFieldPresence.optional),
				status.cloneField().serialize(HsFieldPresence.optional));
	}

	@Test
	public void sequenceFieldsTakeTheirOperations() {
		HsCommMessage message = sFoctory.createMessage(3, 2001, 0);
		HsCommRecord body = message.getBodyRecord();
		body.setFieldValue(30001, 1);
		body.setFieldValue(30002, 1L);
		body.setUint64Value(30004, 1);
		body.setFieldValue(30005, "x");
		// In the sequence template, 30012 is copy, 30013 is delta and 30014 is default with value
		// 3.
		HsCommSequenceItem orders = body.newSequenceField(30008);
		HsCommRecord first = orders.newRecord();
		first.setFieldValue(30011, "buy");
		first.setFieldValue(30012, 7);
		// This record omits 30012, so copy carries the 7 over from the first record.
		HsCommRecord second = orders.newRecord();
		second.setFieldValue(30011, "sell");
		second.setFieldValue(30013, 100);
		HsCommRecord third = orders.newRecord();
		// The 5 is sent as a delta, so after decoding 30013 reads 100 + 5 = 105.
		third.setFieldValue(30011, "hold");
		third.setFieldValue(30013, 5);

		HsCommSequenceItem read = (HsCommSequenceItem) new HsCommMessage(message.serialize(), sFoctory)
				.getBodyRecord().getItemByFieldId(30008);
		assertEquals(7, read.getRecord(0).getIntValue(30012));
		assertFalse(read.getRecord(0).isFieldExist(30013));
		// 30014 is never set, yet it reads as its default, 3, in every record.
		assertEquals(3, read.getRecord(0).getIntValue(30014));
		assertEquals("sell", read.getRecord(1).getStringValue(30011));
		assertEquals(7, read.getRecord(1).getIntValue(30012));
		// the first record lacks the delta field, so it starts from 0
		assertEquals(100, read.getRecord(1).getIntValue(30013));
		assertEquals(3, read.getRecord(1).getIntValue(30014));
		assertEquals(105, read.getRecord(2).getIntValue(30013));
	}
}
