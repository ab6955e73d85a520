package com.ixvirix.pub.kml;

/**
 * Anything that can sit in a KML container: features and geometries.
 */
public class MapObject {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
