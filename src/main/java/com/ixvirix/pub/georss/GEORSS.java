/*
 * Qualified names, all with prefix georss; GeoRSSFormatter writes POINT, LINE and POLYGON, whose
 * text it builds as latitude-first pairs.
 */
package com.ixvirix.pub.georss;

import javax.xml.namespace.QName;

/**
 * Names of the GeoRSS Simple elements.
 */
public class GEORSS {

	public static final String NAMESPACE = "http://www.georss.org/georss";

	public static final QName WHERE = new QName(NAMESPACE, "where", "georss");
	public static final QName POINT = new QName(NAMESPACE, "point", "georss");
	public static final QName LINE = new QName(NAMESPACE, "line", "georss");
	public static final QName POLYGON = new QName(NAMESPACE, "polygon", "georss");
}
