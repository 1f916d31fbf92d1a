/*
 * Encodes and decodes unsigned 64-bit field values as 7-bit stop-bit integers, reusing the signed
 * 64-bit item as its base. Parsing passes the bytes and the field's presence to a shared decoder.
 * Serialization adds one to optional values, then splits the result into 7-bit groups, most
 * significant first.
 */
package com.wellebex.message.fields;

import com.wellebex.message.Utils;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldPresence;

public class HsUint64Item extends HsInt64Item {
      
	
	public HsUint64Item() {
		fieldType = HsFieldFixedAttr.FieldType.UINT64; 
	} 
	
    public HsUint64Item(byte[] pValue, int pos, HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr ) {	         
    	super(pValue,pos,fixeAttr,extAttr);
    }    
	    
    protected void parse( byte[] pValue, int pos, HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr )
    {
    	// Presence defaults to mandatory when there are no fixed attributes; otherwise the
    	// extended attributes decide it, so extAttr must not be null whenever fixeAttr is given.
    	HsFieldPresence presence = HsFieldPresence.mandatory;
        if( null == fixeAttr ) { //int or uint dif dyn case
        	fieldType = HsFieldFixedAttr.FieldType.UINT64;     	        
        } else {    
        	presence = extAttr.getPresence();
        }
    	Utils.DecodeUint64(pValue, pos, presence,this);
    }       
    
    @Override
    protected HsInt32Item newItem() {
        return new HsUint64Item();
    }

    public byte[] serialize( HsFieldPresence presence )
    {
        long val = mValue;
        // Optional values are written one higher so that zero stays free, for example 5 is written
        // as 6.
        if( HsFieldPresence.optional ==  presence )
	    	val++;        
        
        int iBytes = Utils.GetBytesUint64(val);
        byte[] buf = new byte[iBytes];

        // 7 bits per byte, filled from the last byte backwards
        do {
            iBytes--;
            buf[iBytes] = (byte)(val & 0x7FL);
            val >>>= 7;
        } while (val != 0);
        // The top bit on the last byte marks where the value ends; a mandatory 300 leaves 0x02 and
        // 0xAC in the last two bytes.
        buf[buf.length - 1] |= 0x80;
        return buf;
    }     

}
