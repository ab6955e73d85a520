package com.ixvirix.xmf2.dom;

import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;

import org.w3c.dom.Element;

/**
 * Reads a DOM element into an object.
 */
public abstract class DomParser implements Marshaller {

	/**
	 * Parses the element; out is the object it belongs to, or null.
	 */
	public abstract Object parse(MarshalContext ctx, Element in, Object out) throws MarshalException;
}
