package com.ixvirix.pub.kml;

/**
 * A feature with a geometry, and for geocoding results the details of its address.
 */
public class Placemark extends MapFeature {

	private MapGeometry mapGeometry;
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
