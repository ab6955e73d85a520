package com.ixvirix.pub.kml;

import com.vividsolutions.jts.geom.Geometry;

/**
 * Holds a JTS geometry, with x as longitude and y as latitude.
 */
public class MapGeometry extends MapObject {

	private Geometry geometry;

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}
}
