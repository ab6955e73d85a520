/*
 * Holds one Data element of ExtendedData: its name attribute, its value text and an optional
 * displayName.
 */
package com.ixvirix.pub.kml.extended;

/**
 * One named value of a feature's extended data.
 */
public class Data {

	private String name;
	private String value;
	/**
	 * Stays null when no displayName was given; name and value likewise stay null until set.
	 */
	private String displayName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
