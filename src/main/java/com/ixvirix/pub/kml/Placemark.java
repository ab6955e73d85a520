package com.ixvirix.pub.kml;

/**
 * A feature with a geometry, and for geocoding results the details of its address. The
 * geometry holder is never null, though the geometry it holds may be.
 */
public class Placemark extends MapFeature {

	private MapGeometry mapGeometry = new MapGeometry();
	private AddressDetails addressDetails;

	public MapGeometry getMapGeometry() {
		return mapGeometry;
	}

	public void setMapGeometry(MapGeometry mapGeometry) {
		this.mapGeometry = mapGeometry;
	}

	public AddressDetails getAddressDetails() {
		return addressDetails;
	}

	public void setAddressDetails(AddressDetails addressDetails) {
		this.addressDetails = addressDetails;
	}
}
