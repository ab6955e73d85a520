package com.ixvirix.pub.atom;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * An Atom entry, held as values keyed by element name; get returns null for a name not set. The
 * author and the dates are kept under ATOM.AUTHOR, ATOM.UPDATED and ATOM.PUBLISHED.
 */
public class Entry {

	private Map<QName, Object> values = new HashMap<QName, Object>();

	public Object get(QName name) {
		return values.get(name);
	}

	public void put(QName name, Object value) {
		values.put(name, value);
	}

	public Person getAuthor() {
		return (Person) get(ATOM.AUTHOR);
	}

	public void setAuthor(Person author) {
		put(ATOM.AUTHOR, author);
	}

	public Date getUpdated() {
		return (Date) get(ATOM.UPDATED);
	}

	public void setUpdated(Date updated) {
		put(ATOM.UPDATED, updated);
	}

	public void setPublished(Date published) {
		put(ATOM.PUBLISHED, published);
	}
}
