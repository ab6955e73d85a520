package com.ixvirix.util.stax;

import java.io.OutputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * Creates extended writers and writes simple text elements.
 */
public class StaxUtils {

	/**
	 * A UTF-8 writer that declares each namespace where it is first used. The XML declaration is
	 * written at once.
	 */
	public static ExtendedXMLStreamWriter createExtendedXMLStreamWriter(OutputStream out) throws XMLStreamException {
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		factory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE);
		ExtendedXMLStreamWriter writer = new ExtendedXMLStreamWriter(factory.createXMLStreamWriter(out, "UTF-8"));
		writer.writeStartDocument("UTF-8", "1.0");
		return writer;
	}

	/**
	 * Writes the element even when the text is null or empty.
	 */
	public static void appendElementWithText(ExtendedXMLStreamWriter writer, String localName, String text) throws XMLStreamException {
		writer.writeStartElement(localName);
		writer.writeCharacters(text == null ? "" : text);
		writer.writeEndElement();
	}

	public static void appendElementWithText(ExtendedXMLStreamWriter writer, QName name, String text) throws XMLStreamException {
		writer.writeTextElement(name, text == null ? "" : text, true);
	}
}
