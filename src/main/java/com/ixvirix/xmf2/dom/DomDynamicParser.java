package com.ixvirix.xmf2.dom;

import com.ixvirix.xmf2.Beans;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.text.TextParser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses an element into a bean: attributes and child elements are bound to its properties by
 * name. Without a class the parser works on the object the element belongs to.
 */
public class DomDynamicParser extends DomParser {

	private Class type;
	private List<Attribute> attributes = new ArrayList<Attribute>();
	private List<Child> children = new ArrayList<Child>();

	public DomDynamicParser() {
	}

	public DomDynamicParser(Class type) {
		this.type = type;
	}

	/**
	 * Binds the attribute's text to the property. An optional attribute that is absent is left
	 * out; a required one fails.
	 */
	public void addAttributeParser(String attribute, String property, boolean optional) {
		addAttributeParser(new QName(attribute), property, optional);
	}

	public void addAttributeParser(QName attribute, String property, boolean optional) {
		attributes.add(new Attribute(attribute, property, null, optional));
	}

	/**
	 * Binds the attribute, read by the text parser, to the property; an absent attribute is left
	 * out.
	 */
	public void addAttributeParser(String attribute, String property, TextParser parser) {
		attributes.add(new Attribute(new QName(attribute), property, parser, true));
	}

	/**
	 * Binds the text of the child element with this full name to the property.
	 */
	public void addTextParser(QName tag, String property) {
		addPropertyParser(new TextElementParser(), property).tag(tag);
	}

	/**
	 * Binds what the parser makes of the child elements the returned finder names to the
	 * property; a List property is appended to. A finder given no name takes the child elements
	 * that no other finder takes.
	 */
	public DomParserFinder addPropertyParser(DomParser parser, String property) {
		Child child = new Child(parser, property);
		children.add(child);
		return child;
	}

	/**
	 * Hands the child elements the returned finder names to the parser, which works on this
	 * parser's object; what it returns is dropped.
	 */
	public DomParserFinder addParser(DomParser parser) {
		return addPropertyParser(parser, null);
	}

	/**
	 * Runs startTag, binds the attributes, runs parseBody and returns what endTag returns. A null
	 * element gives null.
	 */
	public Object parse(MarshalContext ctx, Element in, Object out) throws MarshalException {
		if(in == null) {
			return null;
		}
		Object value = startTag(ctx, in, out);
		if(value != null) {
			for(Attribute attribute : attributes) {
				attribute.parse(in, value);
			}
		}
		parseBody(ctx, in, out, value);
		return endTag(ctx, in, out, value);
	}

	/**
	 * Creates the object of the parser's class, or passes out on when there is no class.
	 */
	protected Object startTag(MarshalContext ctx, Element in, Object out) throws MarshalException {
		if(type == null) {
			return out;
		}
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch(ReflectiveOperationException e) {
			throw new MarshalException("Cannot create " + type.getName(), e);
		}
	}

	/**
	 * Sends each child element to the parser bound to its name, with the object as its parent.
	 */
	protected void parseBody(MarshalContext ctx, Element in, Object out, Object value) throws MarshalException {
		if(value == null) {
			return;
		}
		for(Node node = in.getFirstChild(); node != null; node = node.getNextSibling()) {
			Child child = node instanceof Element ? find((Element)node) : null;
			if(child != null) {
				Object result = ((DomParser)child.getMarshaller()).parse(ctx, (Element)node, value);
				if(child.property != null && result != null) {
					Beans.set(value, child.property, result);
				}
			}
		}
	}

	protected Object endTag(MarshalContext ctx, Element in, Object out, Object value) throws MarshalException {
		return value;
	}

	private Child find(Element element) {
		Child all = null;
		for(Child child : children) {
			if(child.matchesAll()) {
				if(all == null) {
					all = child;
				}
			} else if(child.matches(element)) {
				return child;
			}
		}
		return all;
	}

	private static class Child extends DomParserFinder {
		String property;

		Child(DomParser parser, String property) {
			super(parser);
			this.property = property;
		}
	}

	private static class Attribute {
		QName name;
		String property;
		TextParser parser;
		boolean optional;

		Attribute(QName name, String property, TextParser parser, boolean optional) {
			this.name = name;
			this.property = property;
			this.parser = parser;
			this.optional = optional;
		}

		void parse(Element in, Object value) {
			String ns = name.getNamespaceURI();
			String local = name.getLocalPart();
			boolean present = ns.isEmpty() ? in.hasAttribute(local) : in.hasAttributeNS(ns, local);
			if(present) {
				String text = ns.isEmpty() ? in.getAttribute(local) : in.getAttributeNS(ns, local);
				Beans.set(value, property, parser == null ? text : parser.parseText(text));
			} else if(!optional) {
				throw new MarshalException("No " + local + " attribute in " + in.getNodeName());
			}
		}
	}
}
