package com.ixvirix.pub.kml;

import java.awt.Color;

/**
 * A feature drawn as an image; its icon is kept as the feature's link.
 */
public class Overlay extends MapFeature {

	private Color color;
	private int drawOrder;

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int getDrawOrder() {
		return drawOrder;
	}

	public void setDrawOrder(int drawOrder) {
		this.drawOrder = drawOrder;
	}

	public void setIcon(MapLink icon) {
		setLink(icon);
	}
}
