package com.ixvirix.xmf2.dom;

import com.ixvirix.xmf2.MarshalContext;

import org.w3c.dom.Element;

/**
 * Keeps the element itself, as DOM.
 */
public class DomNodeParser extends DomParser {

	public Object parse(MarshalContext ctx, Element in, Object out) {
		return in;
	}
}
