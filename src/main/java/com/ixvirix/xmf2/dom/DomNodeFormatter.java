package com.ixvirix.xmf2.dom;

import com.ixvirix.xmf2.MarshalContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Appends a copy of a DOM node under the parent.
 */
public class DomNodeFormatter extends DomFormatter {

	public Object format(MarshalContext ctx, Object object, Node parent) {
		Document doc = parent instanceof Document ? (Document)parent : parent.getOwnerDocument();
		parent.appendChild(doc.importNode((Node)object, true));
		return parent;
	}
}
