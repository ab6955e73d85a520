package com.ixvirix.pub.kml.style;

/**
 * The color, scale and heading of icons, the image href, and the hot spot: the point of the image
 * placed on the feature, with its units.
 */
public class IconStyle extends ColorStyle {

	public enum Units {
		fraction, pixels, insetPixels
	}

	private Double scale;
	private Double heading;
	private String href;
	private Double xoffset;
	private Double yoffset;
	private Units xunits;
	private Units yunits;

	public Double getScale() {
		return scale;
	}

	public void setScale(Double scale) {
		this.scale = scale;
	}

	public Double getHeading() {
		return heading;
	}

	public void setHeading(Double heading) {
		this.heading = heading;
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public Double getXoffset() {
		return xoffset;
	}

	public void setXoffset(Double xoffset) {
		this.xoffset = xoffset;
	}

	public Double getYoffset() {
		return yoffset;
	}

	public void setYoffset(Double yoffset) {
		this.yoffset = yoffset;
	}

	public Units getXunits() {
		return xunits;
	}

	public void setXunits(Units xunits) {
		this.xunits = xunits;
	}

	public Units getYunits() {
		return yunits;
	}

	public void setYunits(Units yunits) {
		this.yunits = yunits;
	}
}
