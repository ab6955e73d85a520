package com.ixvirix.xmf2.stax;

import com.ixvirix.xmf2.dom.DomDynamicParser;

/**
 * Parses an element into a bean. StAX input is read into DOM first, so it is the DOM parser.
 */
public class DynamicParser extends DomDynamicParser {

	public DynamicParser(Class type) {
		super(type);
	}
}
