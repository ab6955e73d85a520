package com.ixvirix.xmf2.text;

/**
 * Converts attribute or element text to a value.
 */
public abstract class TextParser {

	protected abstract Object parse(String text);

	/**
	 * Converts the text through parse; the entry point for parsers in other packages.
	 */
	public final Object parseText(String text) {
		return parse(text);
	}
}
