package com.ixvirix.pub.kml.style;

/**
 * The color and scale of labels.
 */
public class LabelStyle extends ColorStyle {

	private Double scale;

	public Double getScale() {
		return scale;
	}

	public void setScale(Double scale) {
		this.scale = scale;
	}
}
