/*
 * Writes a value to a StAX writer as one element named by the tag, holding the value, through the
 * writer's element method.
 */
package com.ixvirix.xmf2.stax;

import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.MarshalContext;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Writes a value as an element holding its text.
 */
public class TextElementFormatter extends StaxFormatter {

	private QName tag;

	public TextElementFormatter(QName tag) {
		this.tag = tag;
	}

	public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws XMLStreamException {
		// DynamicFormatter's addTextPropertyFormatter uses this formatter and calls it only with
		// non-null property values.
		return writer.element(tag, object);
	}
}
