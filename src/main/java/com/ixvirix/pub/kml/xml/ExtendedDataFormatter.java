/*
 * Writes one ExtendedData element by walking its element list once and dispatching on each item's
 * runtime type. Data becomes a Data element with a value child, SchemaData becomes a SchemaData
 * element with one SimpleData child per entry, and a DOM Node is copied by the recursive
 * writeNode. Items of any other type are skipped without output. Each element opened with
 * writer.element is closed by a matching end(), so the nesting stays balanced.
 */
package com.ixvirix.pub.kml.xml;

import com.ixvirix.pub.kml.KML;
import com.ixvirix.pub.kml.extended.Data;
import com.ixvirix.pub.kml.extended.ExtendedData;
import com.ixvirix.pub.kml.extended.SchemaData;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.StaxFormatter;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes ExtendedData: each Data and SchemaData element, and custom data kept as DOM, in order.
 */
public class ExtendedDataFormatter extends StaxFormatter
{
    /**
     * Only value needs its own name here; Data, SchemaData and SimpleData come from KML.
     */
    private static final QName VALUE = new QName(KML.NAMESPACE, "value");

    @Override
    public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException,
            XMLStreamException
    {
        writer.element(KML.EXTENDED_DATA);
        for (Object element : ((ExtendedData) object).getElements()) {
            if (element instanceof Data) {
                Data data = (Data) element;
                writer.element(KML.DATA);
                writeAttribute(writer, "name", data.getName());
                // element(name, value) writes the whole value element and needs no end(); a null
                // value writes nothing, which leaves a Data element holding only its name.
                writer.element(VALUE, data.getValue());
                writer.end();
            }
            else if (element instanceof SchemaData) {
                SchemaData data = (SchemaData) element;
                writer.element(KML.SCHEMA_DATA);
                writeAttribute(writer, "schemaUrl", data.getSchemaUrl());
                // Entries come in list order through SchemaData's own iterator.
                for (SchemaData.Entry entry : data) {
                    writer.element(KML.SIMPLE_DATA);
                    writeAttribute(writer, "name", entry.getName());
                    // A null value leaves an empty SimpleData element instead of writing text.
                    if (entry.getValue() != null) writer.writeCharacters(entry.getValue());
                    writer.end();
                }
                writer.end();
            }
            else if (element instanceof Node) {
                writeNode((Node) element, writer);
            }
        }
        writer.end();
        return writer;
    }

    /**
     * Skips null values, so an unset name or schemaUrl is left out instead of being handed to the
     * writer.
     */
    private static void writeAttribute(ExtendedXMLStreamWriter writer, String name, String value) throws XMLStreamException
    {
        if (value != null) writer.writeAttribute(name, value);
    }

    /**
     * Copies an element with its attributes, text and child elements.
     */
    private static void writeNode(Node node, ExtendedXMLStreamWriter writer) throws XMLStreamException
    {
        if (node instanceof Element) {
            Element element = (Element) node;
            String ns = element.getNamespaceURI();
            // Empty strings are passed for a missing prefix or namespace; a node built without
            // namespaces has a null local name, so its tag name is used.
            writer.writeStartElement(element.getPrefix() == null ? "" : element.getPrefix(),
                    element.getLocalName() == null ? element.getTagName() : element.getLocalName(), ns == null ? "" : ns);
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attribute = (Attr) attributes.item(i);
                String uri = attribute.getNamespaceURI();
                // Namespace declarations are left to the writer.
                if (uri == null)
                    writer.writeAttribute(attribute.getName(), attribute.getValue());
                else if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(uri))
                    writer.writeAttribute(attribute.getPrefix() == null ? "" : attribute.getPrefix(), uri,
                            attribute.getLocalName(), attribute.getValue());
            }
            // Children are written depth first in document order, so the copy keeps the nesting
            // and order of the source.
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                writeNode(child, writer);
            }
            writer.writeEndElement();
        }
        else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            // CDATA is written as plain character text, which the writer escapes; comments and
            // processing instructions match no branch and are dropped.
            writer.writeCharacters(node.getNodeValue());
        }
    }
}
