package com.ixvirix.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers. Child elements are looked up by local name, whatever their namespace.
 */
public class DOMUtils {

	/**
	 * Parses a namespace-aware document.
	 */
	public static Document parseDocument(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(in);
	}

	/**
	 * The element's name; a document parsed without namespaces gives its tag name as the local part.
	 */
	public static QName getName(Element element) {
		String local = element.getLocalName();
		if(local == null) {
			return new QName(element.getTagName());
		}
		String ns = element.getNamespaceURI();
		return new QName(ns == null ? "" : ns, local);
	}

	public static String getNameAsString(Element element) {
		return getName(element).getLocalPart();
	}

	/**
	 * Child elements with the given local name; an empty list when there are none.
	 */
	public static List<Element> getChildren(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		if(parent != null) {
			for(Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if(n instanceof Element && getNameAsString((Element)n).equals(name)) {
					result.add((Element)n);
				}
			}
		}
		return result;
	}

	/**
	 * The first child element with the given local name, or null. A null parent gives null.
	 */
	public static Element getChild(Element parent, String name) {
		List<Element> children = getChildren(parent, name);
		return children.isEmpty() ? null : children.get(0);
	}

	public static Element getChild(Element parent, QName name) {
		return getChild(parent, name.getLocalPart());
	}

	/**
	 * The text of the first child element with the given local name, or null when there is none.
	 */
	public static String getChildText(Element parent, String name) {
		return getChildText(parent, name, null);
	}

	public static String getChildText(Element parent, String name, String def) {
		Element child = getChild(parent, name);
		return child == null ? def : child.getTextContent();
	}

	public static String getChildText(Element parent, QName name, String def) {
		return getChildText(parent, name.getLocalPart(), def);
	}

	public static void visitChildren(Element parent, ElementVisitor visitor) {
		for(Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(n instanceof Element) {
				visitor.visit((Element)n);
			}
		}
	}

	/**
	 * Appends a new element in the name's namespace. The parent may be a Document.
	 */
	public static Element appendElement(Node parent, QName name) {
		Document doc = parent instanceof Document ? (Document)parent : parent.getOwnerDocument();
		String prefix = name.getPrefix();
		Element element = doc.createElementNS(name.getNamespaceURI(),
				prefix.length() > 0 ? prefix + ":" + name.getLocalPart() : name.getLocalPart());
		parent.appendChild(element);
		return element;
	}

	/**
	 * Appends an element holding the text; a null text appends nothing.
	 */
	public static Element appendElementWithText(Element parent, QName name, String text) {
		if(text == null) {
			return null;
		}
		Element element = appendElement(parent, name);
		element.setTextContent(text);
		return element;
	}
}
