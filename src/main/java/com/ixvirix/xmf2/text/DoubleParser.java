package com.ixvirix.xmf2.text;

import com.ixvirix.util.Coerce;

/**
 * Reads a Double; text that is not a number fails.
 */
public class DoubleParser extends TextParser {

	protected Object parse(String text) {
		return Coerce.toDouble(text);
	}
}
