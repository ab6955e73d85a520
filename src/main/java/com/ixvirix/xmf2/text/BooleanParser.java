package com.ixvirix.xmf2.text;

import com.ixvirix.util.Coerce;

/**
 * Reads a Boolean: "1" and "true" are true, anything else is false.
 */
public class BooleanParser extends TextParser {

	protected Object parse(String text) {
		return Coerce.toBoolean(text);
	}
}
