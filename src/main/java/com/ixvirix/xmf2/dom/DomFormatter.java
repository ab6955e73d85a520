package com.ixvirix.xmf2.dom;

import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;

import org.w3c.dom.Node;

/**
 * Writes an object as DOM nodes appended under a parent node.
 */
public abstract class DomFormatter implements Marshaller {

	/**
	 * Writes the object under the parent and returns the parent.
	 */
	public abstract Object format(MarshalContext ctx, Object object, Node parent) throws MarshalException;
}
