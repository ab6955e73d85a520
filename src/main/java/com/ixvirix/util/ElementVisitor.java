package com.ixvirix.util;

import org.w3c.dom.Element;

/**
 * Called once for each child element by {@link DOMUtils#visitChildren(Element, ElementVisitor)}.
 */
public interface ElementVisitor {
	public void visit(Element element);
}
