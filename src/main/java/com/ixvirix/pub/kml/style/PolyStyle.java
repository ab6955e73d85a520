package com.ixvirix.pub.kml.style;

/**
 * The color of polygons, and whether they are filled and outlined.
 */
public class PolyStyle extends ColorStyle {

	private Boolean fill;
	private Boolean outline;

	public Boolean getFill() {
		return fill;
	}

	public void setFill(Boolean fill) {
		this.fill = fill;
	}

	public Boolean getOutline() {
		return outline;
	}

	public void setOutline(Boolean outline) {
		this.outline = outline;
	}
}
