package com.ixvirix.xmf2.stax;

import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;

import javax.xml.stream.XMLStreamException;

/**
 * Writes an object to a StAX writer.
 */
public abstract class StaxFormatter implements Marshaller {

	/**
	 * Writes the object and returns the writer.
	 */
	public abstract Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException;
}
