package com.ixvirix.xmf2.dom;

import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Node;

/**
 * Writes an object under a DOM node with the StAX formatter that a context of the given module
 * has for its class, through a StAX writer over the node. Elements written by local name alone
 * go in the node's namespace.
 */
public class DomStaxFormatter extends DomFormatter {

	private MarshalContext context;

	public DomStaxFormatter(Class moduleClass) {
		context = new MarshalContext(moduleClass);
	}

	public Object format(MarshalContext ctx, Object object, Node parent) throws MarshalException {
		try {
			ExtendedXMLStreamWriter writer = new ExtendedXMLStreamWriter(XMLOutputFactory.newInstance().createXMLStreamWriter(new DOMResult(parent)));
			if(parent.getNamespaceURI() != null) {
				writer.setDefaultNamespace(parent.getNamespaceURI());
			}
			context.marshal(object, writer);
		} catch(XMLStreamException e) {
			throw new MarshalException("Cannot write a " + object.getClass().getName(), e);
		}
		return parent;
	}
}
