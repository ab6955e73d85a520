/*
 * A plain holder: each setter stores the given sub-style by reference, so later changes to that
 * object show through the getter. Any sub-style may stay null, and StyleFormatter reads these four
 * by their property names lineStyle, polyStyle, iconStyle and labelStyle.
 */
package com.ixvirix.pub.kml.style;

/**
 * A KML Style: the line, polygon, icon and label styles under one id.
 */
public class Style {

	private String id;
	private LineStyle lineStyle;
	private PolyStyle polyStyle;
	private IconStyle iconStyle;
	private LabelStyle labelStyle;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public LineStyle getLineStyle() {
		return lineStyle;
	}

	public void setLineStyle(LineStyle lineStyle) {
		this.lineStyle = lineStyle;
	}

	public PolyStyle getPolyStyle() {
		return polyStyle;
	}

	public void setPolyStyle(PolyStyle polyStyle) {
		this.polyStyle = polyStyle;
	}

	public IconStyle getIconStyle() {
		return iconStyle;
	}

	public void setIconStyle(IconStyle iconStyle) {
		this.iconStyle = iconStyle;
	}

	public LabelStyle getLabelStyle() {
		return labelStyle;
	}

	public void setLabelStyle(LabelStyle labelStyle) {
		this.labelStyle = labelStyle;
	}
}
