package com.ixvirix.pub.kml.style;

/**
 * The fields every KML color style has: the color as KML aabbggrr text, and its mode.
 */
public class ColorStyle {

	public enum ColorMode {
		normal, random
	}

	private String id;
	private String colorString;
	private ColorMode colorMode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getColorString() {
		return colorString;
	}

	public void setColorString(String colorString) {
		this.colorString = colorString;
	}

	public ColorMode getColorMode() {
		return colorMode;
	}

	public void setColorMode(ColorMode colorMode) {
		this.colorMode = colorMode;
	}
}
