/*
 * Wraps a StAX writer. Most methods pass straight through; the exceptions are setDefaultNamespace,
 * which also keeps the URI, writeStartElement(String), which applies it, and close, which flushes
 * first. On top sit chaining shorthands: element(name) opens an element that a later end() must
 * close, while element(name, value) and writeTextElement write a whole element at once.
 */
package com.ixvirix.util.stax;

import java.util.Date;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An XMLStreamWriter with shorthands for whole elements. It writes through the writer it wraps.
 */
public class ExtendedXMLStreamWriter implements XMLStreamWriter {

	private XMLStreamWriter writer;
	/**
	 * Set only by setDefaultNamespace and read only by writeStartElement(String); null until set.
	 */
	private String defaultNamespace;

	public ExtendedXMLStreamWriter(XMLStreamWriter writer) {
		this.writer = writer;
	}

	public void writeStartElement(QName name) throws XMLStreamException {
		// A QName built without a prefix has the empty prefix, so the element is written
		// unprefixed in its namespace.
		writer.writeStartElement(name.getPrefix(), name.getLocalPart(), name.getNamespaceURI());
	}

	/**
	 * Writes a whole element holding the value's text; a Date is written as an XML Schema dateTime
	 * in UTC, the form of Atom dates. A null value writes an empty element when writeNull is set,
	 * and nothing otherwise.
	 */
	public void writeTextElement(QName name, Object value, boolean writeNull) throws XMLStreamException {
		// With a null value and writeNull false, nothing is written at all, not even a start tag.
		if(value != null || writeNull) {
			writeStartElement(name);
			if(value != null) {
				// Instant.toString gives ISO-8601 text in UTC ending in Z, with fractional seconds
				// only when they are nonzero; any other value uses its toString.
				writer.writeCharacters(value instanceof Date ? ((Date)value).toInstant().toString() : value.toString());
			}
			writer.writeEndElement();
		}
	}

	/**
	 * Opens an element, to be closed by {@link #end()}.
	 */
	public ExtendedXMLStreamWriter element(QName name) throws XMLStreamException {
		writeStartElement(name);
		// Returns this so calls can chain; nothing here tracks open elements, so each call needs
		// exactly one later end().
		return this;
	}

	/**
	 * Writes a whole element holding the value's text; a null value writes nothing.
	 */
	public ExtendedXMLStreamWriter element(QName name, Object value) throws XMLStreamException {
		// Opens and closes its own element, so the caller must not call end() after it.
		writeTextElement(name, value, false);
		return this;
	}

	/**
	 * Closes the innermost open element.
	 */
	public ExtendedXMLStreamWriter end() throws XMLStreamException {
		writer.writeEndElement();
		return this;
	}

	/**
	 * The element goes in the default namespace set by {@link #setDefaultNamespace(String)}, if any.
	 */
	public void writeStartElement(String localName) throws XMLStreamException {
		if(defaultNamespace != null) {
			// The empty prefix binds the element to the stored URI; whether an xmlns declaration
			// is written is up to the wrapped writer.
			writer.writeStartElement("", localName, defaultNamespace);
		} else {
			writer.writeStartElement(localName);
		}
	}

	/**
	 * Like every overload except writeStartElement(String), this one ignores the stored default
	 * namespace.
	 */
	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
		writer.writeStartElement(namespaceURI, localName);
	}

	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		writer.writeStartElement(prefix, localName, namespaceURI);
	}

	public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
		writer.writeEmptyElement(namespaceURI, localName);
	}

	public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		writer.writeEmptyElement(prefix, localName, namespaceURI);
	}

	public void writeEmptyElement(String localName) throws XMLStreamException {
		writer.writeEmptyElement(localName);
	}

	public void writeEndElement() throws XMLStreamException {
		writer.writeEndElement();
	}

	public void writeEndDocument() throws XMLStreamException {
		writer.writeEndDocument();
	}

	/**
	 * Flushes what was written, then closes the wrapped writer.
	 */
	public void close() throws XMLStreamException {
		// Closing a StAX writer leaves the underlying output open, so the flush first pushes out
		// anything still buffered.
		writer.flush();
		writer.close();
	}

	public void flush() throws XMLStreamException {
		writer.flush();
	}

	public void writeAttribute(String localName, String value) throws XMLStreamException {
		writer.writeAttribute(localName, value);
	}

	public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
		writer.writeAttribute(prefix, namespaceURI, localName, value);
	}

	public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
		writer.writeAttribute(namespaceURI, localName, value);
	}

	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
		writer.writeNamespace(prefix, namespaceURI);
	}

	public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
		writer.writeDefaultNamespace(namespaceURI);
	}

	public void writeComment(String data) throws XMLStreamException {
		writer.writeComment(data);
	}

	public void writeProcessingInstruction(String target) throws XMLStreamException {
		writer.writeProcessingInstruction(target);
	}

	public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
		writer.writeProcessingInstruction(target, data);
	}

	public void writeCData(String data) throws XMLStreamException {
		writer.writeCData(data);
	}

	public void writeDTD(String dtd) throws XMLStreamException {
		writer.writeDTD(dtd);
	}

	public void writeEntityRef(String name) throws XMLStreamException {
		writer.writeEntityRef(name);
	}

	public void writeStartDocument() throws XMLStreamException {
		writer.writeStartDocument();
	}

	public void writeStartDocument(String version) throws XMLStreamException {
		writer.writeStartDocument(version);
	}

	public void writeStartDocument(String encoding, String version) throws XMLStreamException {
		writer.writeStartDocument(encoding, version);
	}

	public void writeCharacters(String text) throws XMLStreamException {
		writer.writeCharacters(text);
	}

	public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
		writer.writeCharacters(text, start, len);
	}

	public String getPrefix(String uri) throws XMLStreamException {
		return writer.getPrefix(uri);
	}

	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		writer.setPrefix(prefix, uri);
	}

	public void setDefaultNamespace(String uri) throws XMLStreamException {
		// Stored before being passed on, because writeStartElement(String) reads this copy and
		// does not ask the wrapped writer.
		defaultNamespace = uri;
		writer.setDefaultNamespace(uri);
	}

	public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
		writer.setNamespaceContext(context);
	}

	public NamespaceContext getNamespaceContext() {
		return writer.getNamespaceContext();
	}

	public Object getProperty(String name) throws IllegalArgumentException {
		return writer.getProperty(name);
	}
}
