/*
 * Appends to the DOM parent one new element named by the tag, whose text is the value's toString,
 * and returns the parent.
 */
package com.ixvirix.xmf2.dom;

import com.ixvirix.util.DOMUtils;
import com.ixvirix.xmf2.MarshalContext;

import javax.xml.namespace.QName;

import org.w3c.dom.Node;

/**
 * Writes a value as an element holding its text.
 */
public class TextElementFormatter extends DomFormatter {

	private QName tag;

	public TextElementFormatter(QName tag) {
		this.tag = tag;
	}

	public Object format(MarshalContext ctx, Object object, Node parent) {
		// DomDynamicFormatter's addTextPropertyFormatter calls this only with non-null property
		// values.
		DOMUtils.appendElement(parent, tag).setTextContent(object.toString());
		return parent;
	}
}
