package com.ixvirix.cx.wms;

import javax.xml.namespace.QName;

/**
 * Names of the Web Map Context elements, in the http://www.opengis.net/context namespace.
 * LatLonBoundingBox is the WMS capabilities name, read here as a child of Layer.
 */
public class WMC {

	public static final String NAMESPACE = "http://www.opengis.net/context";

	public static final QName ABSTRACT = new QName(NAMESPACE, "Abstract");
	public static final QName BOUNDING_BOX = new QName(NAMESPACE, "BoundingBox");
	public static final QName GENERAL = new QName(NAMESPACE, "General");
	public static final QName LAT_LON_BOUNDING_BOX = new QName(NAMESPACE, "LatLonBoundingBox");
	public static final QName LAYER = new QName(NAMESPACE, "Layer");
	public static final QName LAYER_LIST = new QName(NAMESPACE, "LayerList");
	public static final QName NAME = new QName(NAMESPACE, "Name");
	public static final QName ONLINE_RESOURCE = new QName(NAMESPACE, "OnlineResource");
	public static final QName SERVER = new QName(NAMESPACE, "Server");
	public static final QName SRS = new QName(NAMESPACE, "SRS");
	public static final QName TITLE = new QName(NAMESPACE, "Title");
	public static final QName VIEW_CONTEXT = new QName(NAMESPACE, "ViewContext");
}
