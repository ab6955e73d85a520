package com.ixvirix.xmf2.stax;

import com.ixvirix.xmf2.Marshaller;
import com.ixvirix.xmf2.dom.DomParserFinder;

/**
 * Finds a parser by element name. StAX input is read into DOM first, so it is the DOM finder.
 */
public class StaxParserFinder extends DomParserFinder {

	public StaxParserFinder(Marshaller parser) {
		super(parser);
	}
}
