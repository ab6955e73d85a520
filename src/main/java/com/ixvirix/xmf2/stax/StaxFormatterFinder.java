package com.ixvirix.xmf2.stax;

import com.ixvirix.xmf2.Finder;
import com.ixvirix.xmf2.Marshaller;

/**
 * Finds a StAX formatter for the objects of the given classes and their subclasses.
 */
public class StaxFormatterFinder extends Finder {

	private Class[] types;

	public StaxFormatterFinder(Marshaller formatter, Class... types) {
		super(formatter);
		this.types = types;
	}

	public boolean matches(Object key) {
		for(Class type : types) {
			if(type.isInstance(key)) {
				return true;
			}
		}
		return false;
	}
}
