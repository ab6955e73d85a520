package com.ixvirix.xmf2.stax;

import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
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
import javax.xml.stream.XMLStreamException;

/**
 * Writes a bean as an element whose attributes and child elements come from its properties by
 * name.
 */
public class DynamicFormatter extends StaxFormatter {

	private QName tag;
	private Map<String, String> attributes = new LinkedHashMap<String, String>();
	private Map<String, TextFormatter> textFormatters = new LinkedHashMap<String, TextFormatter>();
	private List<Marshaller> formatters = new ArrayList<Marshaller>();
	private List<String> properties = new ArrayList<String>();

	public DynamicFormatter(QName tag) {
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
	 * Writes the property's value with the StAX formatter; a null value is left out and a List or
	 * array is handed on whole.
	 */
	public void addPropertyFormatter(Marshaller formatter, String property) {
		formatters.add(formatter);
		properties.add(property);
	}

	public void addTextPropertyFormatter(QName tag, String property) {
		addPropertyFormatter(new TextElementFormatter(tag), property);
	}

	/**
	 * Writes the object itself with the StAX formatter too.
	 */
	public void addFormatter(Marshaller formatter) {
		addPropertyFormatter(formatter, null);
	}

	/**
	 * Writes the object, or each item of a List, and returns the writer.
	 */
	public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException {
		if(object instanceof List) {
			for(Object item : (List)object) {
				formatObject(ctx, item, writer);
			}
		} else {
			formatObject(ctx, object, writer);
		}
		return writer;
	}

	private void formatObject(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(tag);
		for(Map.Entry<String, String> attribute : attributes.entrySet()) {
			Object value = Beans.get(object, attribute.getKey());
			TextFormatter formatter = textFormatters.get(attribute.getKey());
			if(value != null) {
				writer.writeAttribute(attribute.getValue(), formatter == null ? value.toString() : formatter.format(value));
			}
		}
		for(int i = 0; i < formatters.size(); i++) {
			Object value = properties.get(i) == null ? object : Beans.get(object, properties.get(i));
			if(value != null) {
				((StaxFormatter)formatters.get(i)).format(ctx, value, writer);
			}
		}
		writer.writeEndElement();
	}
}
