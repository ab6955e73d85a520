package com.ixvirix.pub.kml.style;

/**
 * The color and width of lines.
 */
public class LineStyle extends ColorStyle {

	private Double width;

	public Double getWidth() {
		return width;
	}

	public void setWidth(Double width) {
		this.width = width;
	}
}
