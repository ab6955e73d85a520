package com.ixvirix.xmf2.stax;

import com.ixvirix.xmf2.text.TextParser;

/**
 * Reads the text of an element through a text parser. StAX input is read into DOM first, so it
 * is the DOM parser.
 */
public class TextElementParser extends com.ixvirix.xmf2.dom.TextElementParser {

	public TextElementParser(TextParser parser) {
		super(parser);
	}
}
