package com.ixvirix.pub.georss.xml;

import com.ixvirix.pub.georss.GEORSS;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Writes JTS geometries as GeoRSS Simple: coordinates as "lat lon" pairs separated by spaces.
 */
public class GeoRSSFormatter {

	/**
	 * A point, a line, or a polygon as its outer ring; a null or other geometry writes nothing.
	 */
	public static void formatGeometry(Geometry geometry, ExtendedXMLStreamWriter writer) throws XMLStreamException {
		if(geometry instanceof Point) {
			write(GEORSS.POINT, geometry.getCoordinates(), writer);
		} else if(geometry instanceof LineString) {
			write(GEORSS.LINE, geometry.getCoordinates(), writer);
		} else if(geometry instanceof Polygon) {
			write(GEORSS.POLYGON, ((Polygon)geometry).getExteriorRing().getCoordinates(), writer);
		}
	}

	private static void write(QName name, Coordinate[] coordinates, ExtendedXMLStreamWriter writer) throws XMLStreamException {
		StringBuilder text = new StringBuilder();
		for(Coordinate c : coordinates) {
			if(text.length() > 0) {
				text.append(' ');
			}
			text.append(c.y).append(' ').append(c.x);
		}
		writer.element(name, text);
	}
}
