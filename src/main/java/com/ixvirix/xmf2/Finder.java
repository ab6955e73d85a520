package com.ixvirix.xmf2;

/**
 * Holds a parser or formatter and tells which elements or objects it takes.
 */
public abstract class Finder {

	private Marshaller marshaller;

	protected Finder(Marshaller marshaller) {
		this.marshaller = marshaller;
	}

	public Marshaller getMarshaller() {
		return marshaller;
	}

	/**
	 * Whether the marshaller takes the element to parse or the object to format.
	 */
	public abstract boolean matches(Object key);
}
