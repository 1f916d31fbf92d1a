/*
 * Loads a template file: it is decompressed with ZlibUtils and parsed as UTF-8 XML by a SAX
 * handler into HsBiz objects keyed by each hssystem or hsinterface id. The handler tracks the
 * current business, record and field definition as it walks. Definitions inside hsfields become
 * HsFieldFixedAttr entries. field and hssequence elements outside hsfields become HsFieldExtAttr
 * uses, attached to the innermost open sequence or else the current record. Any exception caught
 * while building the parser, reading or parsing leaves getBizs returning null.
 */
package com.wellebex.message.template;

import com.wellebex.message.Utils;
import com.wellebex.message.ZlibUtils;
import com.wellebex.message.template.HsFieldFixedAttr.FieldType;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TemplateParser {
	
	SAXParserFactory mFactory = SAXParserFactory.newInstance();
	SAXParser mXmlParser;
	/**
	 * Null until parsing starts, and set back to null when construction fails.
	 */
	HashMap<String, HsBiz> mBizs;
	public static final String key_presence = "presence";
	public static final String key_minvalue = "minvalue";
	public static final String key_op = "op";
	public static final String key_value = "value";
	public static final String key_fieldname = "fieldname";
	
	public HashMap<String, HsBiz> getBizs(){
		return mBizs;
	}
	
	/**
	 * Keeps state across SAX callbacks: the current business, record and definition, and the enum
	 * and elementtype values gathered until their parent closes. A stack of open sequences lets
	 * nested fields land in the innermost one.
	 */
	private class TemplateHandler extends DefaultHandler{

		HsBiz mCurrentHsBiz;
		HsRecordTemplate mCurrentRecord;
		HsFieldFixedAttr mCurrentHsFieldFixedAttr;
		ArrayList<Integer> mCurrentEnumValues;
		ArrayList<FieldType> mCurrentArrayTypes;
		Stack<HsRecordTemplate> mSequences;
		/**
		 * True between the start and end of hsfields; it decides whether an hssequence element is
		 * a definition or a use.
		 */
		boolean inFieldDefinition;
		
		public TemplateHandler(){
			inFieldDefinition = false;
			mCurrentEnumValues = new ArrayList<Integer>();
			mCurrentArrayTypes = new ArrayList<FieldType>();
			mSequences = new Stack<HsRecordTemplate>();
		}
		
		/**
		 * Later elements attach to the business created last, and a repeated id replaces the
		 * earlier map entry.
		 */
		public HsBiz newBiz(String id){
			this.mCurrentHsBiz = new HsBiz();
			mBizs.put(id, mCurrentHsBiz);
			return mCurrentHsBiz;
		}
		
		/**
		 * A non-numeric id or packettype throws NumberFormatException, which aborts the parse.
		 */
		public HsRecordTemplate newRecord(String id, String packageType){
			if(Utils.isEmpty(packageType)){
				packageType = "0";
			}
			int type = Integer.parseInt(packageType);
			mCurrentRecord =new HsRecordTemplate();
			mCurrentRecord.setPacketType(type);
			mCurrentRecord.setId(Integer.parseInt(id));
			mCurrentHsBiz.addRecord(id, mCurrentRecord, type);
			return mCurrentRecord;
		}
		
		/**
		 * Reuses any definition already registered under this fieldid, for example a bare one made
		 * by newField, and overwrites its id, type and name. The element name must match a
		 * FieldType constant once upper-cased, so uint32 becomes UINT32.
		 */
		public HsFieldFixedAttr newHsFieldFixedAttr(String qname, Attributes attrs){
			String id = attrs.getValue("fieldid");
			mCurrentHsFieldFixedAttr = mCurrentHsBiz.getFixedField(id);
			if(mCurrentHsFieldFixedAttr == null){
				mCurrentHsFieldFixedAttr = new HsFieldFixedAttr();
				mCurrentHsBiz.addField(id, mCurrentHsFieldFixedAttr);
			}
			mCurrentHsFieldFixedAttr.setId(Integer.parseInt(id));
			mCurrentHsFieldFixedAttr.setFieldType(FieldType.valueOf(qname.toUpperCase()));	
			mCurrentHsFieldFixedAttr.setName(attrs.getValue(key_fieldname));
			return mCurrentHsFieldFixedAttr;
		}
		
		
		/**
		 * Adds the new use to the innermost open sequence or the current record. If no definition
		 * exists yet for its fieldid, it creates one holding only the id, so uses may appear
		 * before definitions.
		 */
		public HsFieldExtAttr newField(String qname, Attributes attrs){
			HsFieldExtAttr field = new HsFieldExtAttr();
			String fieldid = attrs.getValue("fieldid");
			int fid = Integer.parseInt(fieldid);
			if(mSequences.size() >0 ){
				mSequences.lastElement().addField(field);
			}
			else{
				this.mCurrentRecord.addField(field);
			}
			HsFieldFixedAttr fixedField = mCurrentHsBiz.getFixedField(fieldid); 
			if(fixedField == null){
				fixedField = new HsFieldFixedAttr();
				fixedField.setId(fid);
				mCurrentHsBiz.addField(fieldid, fixedField);
			}
			field.setFixedAttr(fixedField);
			String presence = attrs.getValue(key_presence);
			// A missing presence means mandatory, and the value is lower-cased before lookup, so
			// Optional and optional match alike.
			if(TemplateParser.isEmpty(presence)) presence = "Mandatory";
			field.setPresence(HsFieldPresence.valueOf(presence.toLowerCase()));
			String op = attrs.getValue(key_op);
			if(!TemplateParser.isEmpty(op)){
				op = op.toLowerCase();
				// A default op also stores the value attribute as the field's default; other ops
				// are looked up by their lower-cased name.
				if("default".equalsIgnoreCase(op)){
					field.setDefaultValue(attrs.getValue(key_value));
					field.setOperation(HsFieldOperation.Default);
				}else	field.setOperation(HsFieldOperation.valueOf(op));
			}
			//判定field的flag
			if(field.getOperation() == HsFieldOperation.none && field.getPresence()== HsFieldPresence.mandatory){
				// Only a mandatory field with no operation keeps the top bit clear and takes no
				// slot.
				field.mShift &=0x7f;
			}
			else {
				field.mShift |=0x80;
				// The slot counts on the template the field was just added to, so two optional
				// fields in a record give mSlots 2 and getPMapBytes 1.
				if(mSequences.size()>0) mSequences.lastElement().mSlots+=1;
				else this.mCurrentRecord.mSlots+=1;
			}
			// A sequence use opens its own template after joining its parent, and its children go
			// into it until endElement pops it.
			if ("hssequence".equalsIgnoreCase(qname)) {
				HsRecordTemplate sequenceTemplate = new HsRecordTemplate();
				sequenceTemplate.setId(fid);
				field.setSequenceTemplate(sequenceTemplate);
				mSequences.add(sequenceTemplate);
			}
			return field;
		}
		
		@Override
		public void startDocument() throws SAXException {
			TemplateParser.this.mBizs = new HashMap<String, HsBiz>();
			super.startDocument();
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Names are matched case-insensitively and unlisted ones are ignored. hsfunction,
			// field and definition elements rely on an earlier hssystem or hsinterface having set
			// the current business.
			if("hssystem".equalsIgnoreCase(qName))
				newBiz(attributes.getValue("id"));	
			else if("hsinterface".equalsIgnoreCase(qName))
				newBiz(attributes.getValue("id"));
			else if("hsfunction".equalsIgnoreCase(qName))
				newRecord(attributes.getValue("functionid"),attributes.getValue("packettype"));
			else if("hsfields".equalsIgnoreCase(qName))
				inFieldDefinition=true;
			else if("uint32".equalsIgnoreCase(qName) || "uint16".equalsIgnoreCase(qName) 
					|| "uint8".equalsIgnoreCase(qName) || "int8".equalsIgnoreCase(qName)
					|| "int16".equalsIgnoreCase(qName) || "int32".equalsIgnoreCase(qName)){
				newHsFieldFixedAttr(qName, attributes);
			}
			else if("rawdata".equalsIgnoreCase(qName))
				newHsFieldFixedAttr(qName, attributes);
			else if("bytevector".equalsIgnoreCase(qName))
				newHsFieldFixedAttr(qName, attributes);
			else if("array".equalsIgnoreCase(qName)){
				newHsFieldFixedAttr(qName, attributes);
				String elementtype = attributes.getValue("elementtype");
				// elementtype must be present and name a FieldType constant.
				mCurrentHsFieldFixedAttr.setArrayDefaultType(FieldType.valueOf(elementtype.toUpperCase()));
			}
			else if("string".equalsIgnoreCase(qName))
				newHsFieldFixedAttr(qName, attributes);
			else if("enum".equalsIgnoreCase(qName))
				newEnum(attributes);		
			else if("field".equalsIgnoreCase(qName)){
				newField(qName, attributes);
			}
			else if("hssequence".equalsIgnoreCase(qName)){
				if(inFieldDefinition){
					newHsFieldFixedAttr(qName, attributes);
				}
				else newField(qName, attributes);
			}
			else if("elementtype".equalsIgnoreCase(qName)){
				newArrayElement(attributes);
			}
			else if("int64".equalsIgnoreCase(qName) || "uint64".equalsIgnoreCase(qName)){
				newHsFieldFixedAttr(qName, attributes);
			}
			super.startElement(uri, localName, qName, attributes);
		}

		private void newEnum(Attributes attrs) {
			String value = attrs.getValue("value");
			// A value with a 0x prefix is read as hex and any other as decimal, so 0x1F and 31
			// give the same entry.
			if(value.startsWith("0x")){
				value = value.replaceFirst("0x", "");
				mCurrentEnumValues.add(Integer.valueOf(value, 16));
			}else{
				mCurrentEnumValues.add(Integer.valueOf(value, 10));
			}
		}

		private void newArrayElement(Attributes attributes) {
			String elementtype = attributes.getValue("elementtype");
			mCurrentArrayTypes.add(FieldType.valueOf(elementtype.toUpperCase()));
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {		
			super.endElement(uri, localName, qName);
			// Enum values gathered so far are attached only when a uint32 definition closes.
			if("uint32".equalsIgnoreCase(qName)){
				int size = mCurrentEnumValues.size();
				if(size > 0){
					short[] values = new short[size];
					for(int i=0;i<size;i++)
						values[i] = mCurrentEnumValues.get(i).shortValue();
					mCurrentHsFieldFixedAttr.setEnumValue(values);
					mCurrentEnumValues.clear();
				}
			}else if("rawdata".equalsIgnoreCase(qName)){
				
			}else if("array".equalsIgnoreCase(qName)){
				// The collected elementtype children become this array's type list, and the list
				// is cleared for the next array.
				mCurrentHsFieldFixedAttr.setArrayType(mCurrentArrayTypes.toArray(new FieldType[0]));
				mCurrentArrayTypes.clear();
			}else if("bytevector".equalsIgnoreCase(qName)){
				
			}else if("hssequence".equalsIgnoreCase(qName)){
				if(inFieldDefinition){
				}else{
					mSequences.pop();
				}
			}else if("hsfields".equalsIgnoreCase(qName)){
				inFieldDefinition = false;
			}
		}
		
	}
	
	public TemplateParser(String filePath) {
		try {
			// keep external entities out of the template document
			try {
				mFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				mFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mXmlParser = mFactory.newSAXParser();
			TemplateHandler handler = new TemplateHandler();		 
			FileInputStream templateFile = new FileInputStream(filePath);
			// The whole file is decompressed into memory before parsing, and UTF-8 is set on the
			// input source.
			byte[] datas = ZlibUtils.decompress(templateFile);
			InputSource is = new InputSource(new ByteArrayInputStream(datas));
			is.setEncoding("utf-8");
			mXmlParser.parse(is, handler);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			mBizs = null;
		} catch (SAXException e) {
			e.printStackTrace();
			mBizs = null;
		} catch (Exception e){
			e.printStackTrace();
			mBizs = null;
		}
	}
	
	/**
	 * Null and zero-length strings count as empty; whitespace does not.
	 */
	public static boolean isEmpty(String str){
		if(str == null || str.length() == 0) return true;
		return false;
	}
}
