package com.ixvirix.xmf2.dom;

import com.ixvirix.xmf2.Finder;
import com.ixvirix.xmf2.Marshaller;

/**
 * Finds a DOM formatter for the objects of a class and its subclasses.
 */
public class DomFormatterFinder extends Finder {

	private Class type;

	public DomFormatterFinder(Marshaller formatter, Class type) {
		super(formatter);
		this.type = type;
	}

	public boolean matches(Object key) {
		return type.isInstance(key);
	}
}
