/*
 * Checks the 15-byte protocol header: serializing and then parsing returns each field, and a
 * shorter buffer is refused with HsMessageException.
 */
package com.wellebex.message;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HsProtoHeaderTest {

	@Test
	public void serializeThenParse() throws Exception {
		HsProtoHeader header = new HsProtoHeader();
		header.setProtoFlag(HsSdkMessage.SDK_MSG);
		// 70000 is above 65535, so the length only survives if its field is wider than 16 bits.
		header.setmBodyLength(70000);
		// A negative attr checks that the short stays signed through the round trip.
		header.setMessageAttr((short) -2);
		header.setMessageId(2001);
		byte[] bytes = header.serialize();
		assertEquals(15, bytes.length);

		HsProtoHeader read = new HsProtoHeader(bytes);
		assertEquals(HsSdkMessage.SDK_MSG, read.getProtoFlag());
		assertEquals(70000, read.getBodyLength());
		assertEquals(-2, read.getMessageAttr());
		assertEquals(2001, read.getMessageId());
	}

	@Test(expected = HsMessageException.class)
	public void fewerThan15BytesThrow() throws Exception {
		new HsProtoHeader(new byte[14]);
	}
}
