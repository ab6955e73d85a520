package com.ixvirix.xmf2.dom;

import com.ixvirix.util.DOMUtils;
import com.ixvirix.xmf2.Finder;
import com.ixvirix.xmf2.Marshaller;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Finds a parser by element name: by local name, whatever the namespace, or by full name. A
 * finder given no name takes every element.
 */
public class DomParserFinder extends Finder {

	private Set<String> localParts = new HashSet<String>();
	private Set<QName> tags = new HashSet<QName>();

	public DomParserFinder(Marshaller parser) {
		super(parser);
	}

	public DomParserFinder localPart(QName... names) {
		for(QName name : names) {
			localParts.add(name.getLocalPart());
		}
		return this;
	}

	public DomParserFinder localPart(String name) {
		localParts.add(name);
		return this;
	}

	public DomParserFinder tag(QName name) {
		tags.add(name);
		return this;
	}

	boolean matchesAll() {
		return localParts.isEmpty() && tags.isEmpty();
	}

	public boolean matches(Object key) {
		if(!(key instanceof Element)) {
			return false;
		}
		QName name = DOMUtils.getName((Element)key);
		return matchesAll() || localParts.contains(name.getLocalPart()) || tags.contains(name);
	}
}
