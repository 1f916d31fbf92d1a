/*
 * Checks how the template XML is parsed into record templates: the header template, the 3/2001
 * request with its nested sequence, the array field of 3/2002, and a cut-off file. assertField
 * compares the id, fixed type, presence and operation of one field, the four attributes that
 * decide how that field is written and read. Templates are looked up by business id, function id
 * and packet type, where 0 is the request and 1 the answer in these tests.
 */
package com.wellebex.message.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellebex.message.stub.TemplateFoctory;
import com.wellebex.message.template.HsFieldFixedAttr.FieldType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

public class TemplateParserTest {

	private static void assertField(HsFieldExtAttr field, int id, FieldType type,
			HsFieldPresence presence, HsFieldOperation operation) {
		assertEquals(id, field.getFieldId());
		assertEquals(type, field.getFixedAttr().getFieldType());
		assertEquals(presence, field.getPresence());
		assertEquals(operation, field.getOperation());
	}

	@Test
	public void loadsTheCompressedTemplate() throws Exception {
		TemplateFoctory foctory = new TemplateFoctory("stubs/template.xml");

		HsRecordTemplate header = foctory.getHeaderTemplate();
		assertEquals(5, header.getFieldCount());
		assertField(header.getField(0), 1, FieldType.INT32, HsFieldPresence.mandatory, HsFieldOperation.none);
		assertField(header.getField(1), 3, FieldType.INT32, HsFieldPresence.mandatory, HsFieldOperation.none);
		assertField(header.getField(2), 5, FieldType.INT32, HsFieldPresence.mandatory, HsFieldOperation.none);
		assertField(header.getField(3), 7, FieldType.BYTEVECTOR, HsFieldPresence.optional, HsFieldOperation.none);
		assertField(header.getField(4), 8, FieldType.BYTEVECTOR, HsFieldPresence.optional, HsFieldOperation.none);
		// getSlots equals the number of optional fields in each template checked here: fields 7
		// and 8 give the header 2, and 30003, 30006 and 30008 give the request 3.
		assertEquals(2, header.getSlots());
		assertEquals(1, header.getPMapBytes());

		HsRecordTemplate request = foctory.getTemplate(3, 2001, 0);
		assertEquals(2001, request.getId());
		assertEquals(7, request.getFieldCount());
		assertField(request.getField(0), 30001, FieldType.INT32, HsFieldPresence.mandatory, HsFieldOperation.none);
		assertField(request.getField(1), 30002, FieldType.INT64, HsFieldPresence.mandatory, HsFieldOperation.none);
		assertField(request.getField(2), 30003, FieldType.UINT32, HsFieldPresence.optional, HsFieldOperation.none);
		assertField(request.getField(3), 30004, FieldType.UINT64, HsFieldPresence.mandatory, HsFieldOperation.none);
		assertField(request.getField(4), 30005, FieldType.STRING, HsFieldPresence.mandatory, HsFieldOperation.none);
		assertField(request.getField(5), 30006, FieldType.BYTEVECTOR, HsFieldPresence.optional, HsFieldOperation.none);
		assertField(request.getField(6), 30008, FieldType.HSSEQUENCE, HsFieldPresence.optional, HsFieldOperation.none);
		assertEquals(3, request.getSlots());
		// 30003 enumerates 1 and 16; SessionTest sends 16 in it.
		assertArrayEquals(new short[] { 1, 16 }, request.getField(2).getFixedAttr().getEnumValue());
		assertEquals(1, foctory.getTemplate(3, 2001, 1).getPacketType());

		HsRecordTemplate sequence = request.getField(6).getSequenceTemplate();
		assertEquals(4, sequence.getFieldCount());
		assertField(sequence.getField(0), 30011, FieldType.STRING, HsFieldPresence.mandatory, HsFieldOperation.none);
		assertField(sequence.getField(1), 30012, FieldType.INT32, HsFieldPresence.optional, HsFieldOperation.copy);
		assertField(sequence.getField(2), 30013, FieldType.INT32, HsFieldPresence.optional, HsFieldOperation.delta);
		assertField(sequence.getField(3), 30014, FieldType.INT32, HsFieldPresence.optional, HsFieldOperation.Default);
		// The default is kept as the string written in the XML, and a field without one gives
		// null.
		assertEquals("3", sequence.getField(3).getDefaultValue());
		assertNull(sequence.getField(1).getDefaultValue());
		assertEquals(3, sequence.getSlots());

		// Listed element types come first and the rest take the default type, which fits
		// HsCommMessageTest's array of one string followed by two int64 values.
		HsFieldFixedAttr array = foctory.getTemplate(3, 2002, 1).getField(0).getFixedAttr();
		assertEquals(FieldType.ARRAY, array.getFieldType());
		assertEquals(FieldType.INT64, array.getArrayDefaultType());
		assertArrayEquals(new FieldType[] { FieldType.STRING }, array.getArrayType());
	}

	@Test
	public void brokenTemplateLeavesNoBusinesses() throws Exception {
		// Half the raw XML is compressed into a complete zlib stream, so inflating succeeds and
		// only the XML itself is cut short.
		byte[] xml = Files.readAllBytes(Paths.get("stubs/template.xml"));
		File file = File.createTempFile("broken", ".zlib");
		file.deleteOnExit();
		// the header system is whole, the interface cut off
		try (DeflaterOutputStream zlib = new DeflaterOutputStream(new FileOutputStream(file))) {
			zlib.write(xml, 0, xml.length / 2);
		}
		// A parse that fails part-way must leave getBizs null rather than a partial list.
		assertNull(new TemplateParser(file.getPath()).getBizs());
	}
}
