package com.ixvirix.xmf2.dom;

import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.text.TextParser;

import org.w3c.dom.Element;

/**
 * Reads the text of an element, as a String or through a text parser.
 */
public class TextElementParser extends DomParser {

	private TextParser parser;

	public TextElementParser() {
	}

	public TextElementParser(TextParser parser) {
		this.parser = parser;
	}

	public Object parse(MarshalContext ctx, Element in, Object out) {
		String text = in.getTextContent();
		return parser == null ? text : parser.parseText(text);
	}
}
