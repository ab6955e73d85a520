/*
 * Backs the namespace context with one HashMap from prefix to URI; a later put for the same prefix
 * replaces the earlier binding.
 */
package com.ixvirix.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A namespace context whose prefixes are bound one by one with {@link #put(String, String)}.
 */
public class MutableNamespaceContext implements NamespaceContext {

	private Map<String,String> uris = new HashMap<String,String>();

	public void put(String prefix, String uri) {
		uris.put(prefix, uri);
	}

	public String getNamespaceURI(String prefix) {
		String uri = uris.get(prefix);
		// An unbound prefix yields NULL_NS_URI instead of null.
		return uri == null ? XMLConstants.NULL_NS_URI : uri;
	}

	public String getPrefix(String uri) {
		// Linear search over the bindings; when several prefixes share a URI, which one is
		// returned follows HashMap order and is not fixed.
		for(Map.Entry<String,String> e : uris.entrySet()) {
			if(e.getValue().equals(uri)) {
				return e.getKey();
			}
		}
		return null;
	}

	public Iterator<String> getPrefixes(String uri) {
		String prefix = getPrefix(uri);
		return (prefix == null ? Collections.<String>emptySet() : Collections.singleton(prefix)).iterator();
	}
}
