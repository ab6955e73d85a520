package com.ixvirix.pub.kml;

import com.vividsolutions.jts.geom.Envelope;

/**
 * The area, with x as longitude and y as latitude, and the range of sizes on screen in pixels,
 * within which a feature is shown.
 */
public class Region {

	private double minLodPixels;
	private double maxLodPixels;
	private Envelope envelope;

	public double getMinLodPixels() {
		return minLodPixels;
	}

	public void setMinLodPixels(double minLodPixels) {
		this.minLodPixels = minLodPixels;
	}

	public double getMaxLodPixels() {
		return maxLodPixels;
	}

	public void setMaxLodPixels(double maxLodPixels) {
		this.maxLodPixels = maxLodPixels;
	}

	public Envelope getEnvelope() {
		return envelope;
	}

	public void setEnvelope(Envelope envelope) {
		this.envelope = envelope;
	}
}
