package com.ixvirix.pub.kml;

/**
 * The fields that every KML feature has.
 */
public class MapFeature extends MapObject {

	private String name;
	private String address;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
