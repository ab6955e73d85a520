/*
 * Qualified names for Atom elements, each built with the prefix atom so a writer that uses the
 * QName prefix emits names such as atom:title.
 */
package com.ixvirix.pub.atom;

import javax.xml.namespace.QName;

/**
 * Names of the Atom elements, in the http://www.w3.org/2005/Atom namespace.
 */
public class ATOM {

	/**
	 * QName equality compares only this URI and the local part, so a name parsed with any prefix
	 * still equals these constants.
	 */
	public static final String NAMESPACE = "http://www.w3.org/2005/Atom";

	public static final QName AUTHOR = new QName(NAMESPACE, "author", "atom");
	public static final QName NAME = new QName(NAMESPACE, "name", "atom");
	public static final QName PUBLISHED = new QName(NAMESPACE, "published", "atom");
	public static final QName SUMMARY = new QName(NAMESPACE, "summary", "atom");
	public static final QName TITLE = new QName(NAMESPACE, "title", "atom");
	public static final QName UPDATED = new QName(NAMESPACE, "updated", "atom");
}
