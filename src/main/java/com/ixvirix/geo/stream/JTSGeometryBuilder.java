/*
 * Turns streamed coordinates into JTS geometries, one primitive at a time. Calls must come in the
 * order startPrimitive, any number of addCoordinate, then endPrimitive. startPrimitive records the
 * kind and empties the shared coordinate list. endPrimitive builds from that list and replaces the
 * result.
 */
package com.ixvirix.geo.stream;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds JTS points and linear rings from the coordinates given between startPrimitive and
 * endPrimitive.
 */
public class JTSGeometryBuilder implements GeometryBuilder<Geometry> {

	private GeometryFactory factory = new GeometryFactory();
	private PrimitiveType type;
	private List<Coordinate> coordinates = new ArrayList<Coordinate>();
	private Geometry result;

	public void startPrimitive(PrimitiveType type) {
		this.type = type;
		// Clearing keeps a shell's coordinates out of the hole built next with the same builder.
		coordinates.clear();
	}

	public void addCoordinate(double x, double y, double z) {
		coordinates.add(new Coordinate(x, y, z));
	}

	public void endPrimitive() {
		if (type == PrimitiveType.Point) {
			// A point uses only the first coordinate; with none added, get(0) throws
			// IndexOutOfBoundsException.
			result = factory.createPoint(coordinates.get(0));
		} else {
			// Every kind other than Point comes here, including a null kind when startPrimitive
			// was never called.
			result = factory.createLinearRing(coordinates.toArray(new Coordinate[coordinates.size()]));
		}
	}

	public Geometry getResult() {
		return result;
	}
}
