/*
 * Qualified names for KML elements, all in one namespace and built without a prefix, so the prefix
 * on output is left to the writer. Names starting with an upper-case letter are KML complex
 * elements such as Placemark or Style. Lower-case ones are simple value elements or the id
 * attribute. The model classes in this package hold what these elements carry.
 */
package com.ixvirix.pub.kml;

import javax.xml.namespace.QName;

/**
 * Names of the KML 2.2 elements, in the http://earth.google.com/kml/2.2 namespace.
 */
public class KML {

	/**
	 * QName equality uses this URI and the local part, so elements from a KML document in another
	 * namespace do not match any of these names.
	 */
	public static final String NAMESPACE = "http://earth.google.com/kml/2.2";

	public static final QName ADDRESS = new QName(NAMESPACE, "address");
	public static final QName ALTITUDE = new QName(NAMESPACE, "altitude");
	public static final QName ALTITUDE_MODE = new QName(NAMESPACE, "altitudeMode");
	public static final QName BEGIN = new QName(NAMESPACE, "begin");
	public static final QName COLOR = new QName(NAMESPACE, "color");
	public static final QName COLOR_MODE = new QName(NAMESPACE, "colorMode");
	/**
	 * KML coordinates text is tuples of longitude,latitude and an optional altitude, separated by
	 * whitespace: longitude first, the reverse of GeoRSS.
	 */
	public static final QName COORDINATES = new QName(NAMESPACE, "coordinates");
	public static final QName DATA = new QName(NAMESPACE, "Data");
	public static final QName DESCRIPTION = new QName(NAMESPACE, "description");
	public static final QName DISPLAY_NAME = new QName(NAMESPACE, "displayName");
	public static final QName DOCUMENT = new QName(NAMESPACE, "Document");
	public static final QName DRAW_ORDER = new QName(NAMESPACE, "drawOrder");
	public static final QName EAST = new QName(NAMESPACE, "east");
	public static final QName END = new QName(NAMESPACE, "end");
	public static final QName EXTENDED_DATA = new QName(NAMESPACE, "ExtendedData");
	public static final QName FOLDER = new QName(NAMESPACE, "Folder");
	public static final QName GROUND_OVERLAY = new QName(NAMESPACE, "GroundOverlay");
	public static final QName HEADING = new QName(NAMESPACE, "heading");
	public static final QName HOT_SPOT = new QName(NAMESPACE, "hotSpot");
	public static final QName HREF = new QName(NAMESPACE, "href");
	public static final QName HTTP_QUERY = new QName(NAMESPACE, "httpQuery");
	public static final QName ICON = new QName(NAMESPACE, "Icon");
	public static final QName ICON_STYLE = new QName(NAMESPACE, "IconStyle");
	/**
	 * In KML, id is written as an attribute of an object; this name pairs it with the namespace in
	 * the same way as the elements.
	 */
	public static final QName ID = new QName(NAMESPACE, "id");
	public static final QName INNER_BOUNDARY_IS = new QName(NAMESPACE, "innerBoundaryIs");
	/**
	 * The field has the same name as its class, so inside this class a bare KML means this QName,
	 * not the type; outside, it is KML.KML.
	 */
	public static final QName KML = new QName(NAMESPACE, "kml");
	public static final QName LABEL_STYLE = new QName(NAMESPACE, "LabelStyle");
	public static final QName LATITUDE = new QName(NAMESPACE, "latitude");
	public static final QName LAT_LON_ALT_BOX = new QName(NAMESPACE, "LatLonAltBox");
	/**
	 * LatLonBox, used by a GroundOverlay, and LatLonAltBox, used by a Region, both hold north,
	 * south, east and west children.
	 */
	public static final QName LAT_LON_BOX = new QName(NAMESPACE, "LatLonBox");
	/**
	 * In a Polygon, outerBoundaryIs and innerBoundaryIs each wrap one LinearRing, the ring
	 * primitive that JTSGeometryBuilder builds.
	 */
	public static final QName LINEAR_RING = new QName(NAMESPACE, "LinearRing");
	public static final QName LINE_STRING = new QName(NAMESPACE, "LineString");
	public static final QName LINE_STYLE = new QName(NAMESPACE, "LineStyle");
	public static final QName LINK = new QName(NAMESPACE, "Link");
	public static final QName LOD = new QName(NAMESPACE, "Lod");
	public static final QName LONGITUDE = new QName(NAMESPACE, "longitude");
	public static final QName LOOK_AT = new QName(NAMESPACE, "LookAt");
	/**
	 * minLodPixels and maxLodPixels sit inside Lod and match Region's two pixel-size fields.
	 */
	public static final QName MAX_LOD_PIXELS = new QName(NAMESPACE, "maxLodPixels");
	public static final QName MIN_LOD_PIXELS = new QName(NAMESPACE, "minLodPixels");
	public static final QName MULTI_GEOMETRY = new QName(NAMESPACE, "MultiGeometry");
	public static final QName NAME = new QName(NAMESPACE, "name");
	public static final QName NAME_FORMAT = new QName(NAMESPACE, "nameFormat");
	public static final QName NETWORK_LINK = new QName(NAMESPACE, "NetworkLink");
	public static final QName NORTH = new QName(NAMESPACE, "north");
	public static final QName OUTER_BOUNDARY_IS = new QName(NAMESPACE, "outerBoundaryIs");
	public static final QName PHONE_NUMBER = new QName(NAMESPACE, "phoneNumber");
	public static final QName PLACEMARK = new QName(NAMESPACE, "Placemark");
	public static final QName POINT = new QName(NAMESPACE, "Point");
	public static final QName POLYGON = new QName(NAMESPACE, "Polygon");
	public static final QName POLY_STYLE = new QName(NAMESPACE, "PolyStyle");
	public static final QName RANGE = new QName(NAMESPACE, "range");
	public static final QName REFRESH_INTERVAL = new QName(NAMESPACE, "refreshInterval");
	/**
	 * Its text is one of RefreshMode's names; MapLink.setRefreshMode(String) turns it into the
	 * enum and leaves null for any other name.
	 */
	public static final QName REFRESH_MODE = new QName(NAMESPACE, "refreshMode");
	public static final QName REGION = new QName(NAMESPACE, "Region");
	/**
	 * Schema holds SimpleField children; SchemaData holds SimpleData values for one Schema and
	 * sits in ExtendedData beside Data.
	 */
	public static final QName SCHEMA = new QName(NAMESPACE, "Schema");
	public static final QName SCHEMA_DATA = new QName(NAMESPACE, "SchemaData");
	public static final QName SIMPLE_DATA = new QName(NAMESPACE, "SimpleData");
	public static final QName SIMPLE_FIELD = new QName(NAMESPACE, "SimpleField");
	/**
	 * Snippet keeps its upper-case first letter in KML even though it holds plain text, so this
	 * local name must stay capitalised to match.
	 */
	public static final QName SNIPPET = new QName(NAMESPACE, "Snippet");
	public static final QName SOUTH = new QName(NAMESPACE, "south");
	public static final QName STYLE = new QName(NAMESPACE, "Style");
	public static final QName STYLE_MAP = new QName(NAMESPACE, "StyleMap");
	public static final QName STYLE_URL = new QName(NAMESPACE, "styleUrl");
	public static final QName TILT = new QName(NAMESPACE, "tilt");
	/**
	 * TimeSpan and TimeStamp match the model classes of the same names; MapFeature.getTime holds
	 * one of them.
	 */
	public static final QName TIME_SPAN = new QName(NAMESPACE, "TimeSpan");
	public static final QName TIME_STAMP = new QName(NAMESPACE, "TimeStamp");
	public static final QName VIEW_BOUND_SCALE = new QName(NAMESPACE, "viewBoundScale");
	public static final QName VIEW_FORMAT = new QName(NAMESPACE, "viewFormat");
	/**
	 * Its text must be one of ViewRefreshMode's names, since MapLink.setViewRefreshMode(String)
	 * passes it straight to valueOf.
	 */
	public static final QName VIEW_REFRESH_MODE = new QName(NAMESPACE, "viewRefreshMode");
	public static final QName VIEW_REFRESH_TIME = new QName(NAMESPACE, "viewRefreshTime");
	public static final QName VISIBILITY = new QName(NAMESPACE, "visibility");
	public static final QName WEST = new QName(NAMESPACE, "west");
	public static final QName WHEN = new QName(NAMESPACE, "when");
}
