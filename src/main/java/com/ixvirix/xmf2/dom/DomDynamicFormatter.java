package com.ixvirix.xmf2.dom;

import com.ixvirix.util.DOMUtils;
import com.ixvirix.xmf2.Beans;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;
import com.ixvirix.xmf2.text.TextFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a bean as an element whose attributes and child elements come from its properties by
 * name. Without a tag the properties are written under the parent itself.
 */
public class DomDynamicFormatter extends DomFormatter {

	private QName tag;
	private Map<String, String> attributes = new LinkedHashMap<String, String>();
	private Map<String, TextFormatter> textFormatters = new LinkedHashMap<String, TextFormatter>();
	private List<Marshaller> formatters = new ArrayList<Marshaller>();
	private List<String> properties = new ArrayList<String>();

	public DomDynamicFormatter() {
	}

	public DomDynamicFormatter(QName tag) {
		this.tag = tag;
	}

	/**
	 * Writes the property's text as the attribute; a null value is left out.
	 */
	public void addAttributeFormatter(String property, String attribute) {
		attributes.put(property, attribute);
	}

	public void addAttributeFormatter(String property, String attribute, TextFormatter formatter) {
		attributes.put(property, attribute);
		textFormatters.put(property, formatter);
	}

	/**
	 * Writes the property's value with the DOM formatter; a null value is left out and a List is
	 * handed on whole.
	 */
	public void addPropertyFormatter(Marshaller formatter, String property) {
		formatters.add(formatter);
		properties.add(property);
	}

	public void addTextPropertyFormatter(QName tag, String property) {
		addPropertyFormatter(new TextElementFormatter(tag), property);
	}

	/**
	 * Writes the object itself with the DOM formatter too.
	 */
	public void addFormatter(Marshaller formatter) {
		addPropertyFormatter(formatter, null);
	}

	/**
	 * Writes the object, or each item of a List, through formatObject.
	 */
	public Object format(MarshalContext ctx, Object object, Node parent) throws MarshalException {
		if(object instanceof List) {
			for(Object item : (List)object) {
				formatObject(ctx, item, parent);
			}
		} else {
			formatObject(ctx, object, parent);
		}
		return parent;
	}

	protected void formatObject(MarshalContext ctx, Object object, Node parent) throws MarshalException {
		Node node = tag == null ? parent : DOMUtils.appendElement(parent, tag);
		for(Map.Entry<String, String> attribute : attributes.entrySet()) {
			Object value = Beans.get(object, attribute.getKey());
			TextFormatter formatter = textFormatters.get(attribute.getKey());
			if(value != null) {
				((Element)node).setAttribute(attribute.getValue(), formatter == null ? value.toString() : formatter.format(value));
			}
		}
		for(int i = 0; i < formatters.size(); i++) {
			Object value = properties.get(i) == null ? object : Beans.get(object, properties.get(i));
			if(value != null) {
				((DomFormatter)formatters.get(i)).format(ctx, value, node);
			}
		}
	}

	/**
	 * Writes the object with the formatter the context has for its class; an object it has none
	 * for is left out.
	 */
	protected void formatOrSkip(MarshalContext ctx, Object object, Node parent) throws MarshalException {
		if(ctx.getConfiguration().find(object, DomFormatter.class) != null) {
			ctx.marshal(object, parent);
		}
	}
}
