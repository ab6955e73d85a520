package com.ixvirix.pub.kml;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a geocoded address, with the accuracy of the match (4 for a town, 8 for a street
 * address).
 */
public class AddressDetails {

	private int accuracy;
	private List<AddressPart> parts = new ArrayList<AddressPart>();

	public int getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public List<AddressPart> getParts() {
		return parts;
	}
}
