/*
 * Holds the single item that stands for "no value"; the private constructor keeps NoneItem the
 * only instance, so comparing by identity holds.
 */
package com.wellebex.message.fields;

import com.wellebex.message.template.HsFieldPresence;

/**
 * The one shared "no value" item. Callers compare against NoneItem by identity, and it is never
 * written: HsCommRecord.serialize skips it.
 */
public class HsNoneItem extends HsFieldItem {

	public static final HsNoneItem NoneItem = new HsNoneItem();

	private HsNoneItem() {
		super();
	}

	@Override
	public byte[] serialize(HsFieldPresence presence) {
		// Always empty, whatever the presence.
		return new byte[0];
	}
}
