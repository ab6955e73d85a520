/*
 * Holds a KML LookAt view. Boxed Doubles are used so that each value stays null until set, and
 * null, unlike 0.0, marks a value that was never given.
 */
package com.ixvirix.pub.kml;

/**
 * The view of a feature: the point looked at, in degrees and meters, and the camera's heading,
 * tilt and range.
 */
public class LookAt {

	/**
	 * Constant names match KML altitudeMode text exactly, so valueOf on the text gives the
	 * constant; any other text throws IllegalArgumentException.
	 */
	public enum AltitudeMode {
		clampToGround, relativeToGround, absolute
	}

	private Double longitude;
	private Double latitude;
	/**
	 * Read according to altitudeMode; under KML's rules clampToGround ignores it.
	 */
	private Double altitude;
	private Double heading;
	private Double tilt;
	private Double range;
	private AltitudeMode altitudeMode;

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getAltitude() {
		return altitude;
	}

	public void setAltitude(Double altitude) {
		this.altitude = altitude;
	}

	public Double getHeading() {
		return heading;
	}

	public void setHeading(Double heading) {
		this.heading = heading;
	}

	public Double getTilt() {
		return tilt;
	}

	public void setTilt(Double tilt) {
		this.tilt = tilt;
	}

	public Double getRange() {
		return range;
	}

	public void setRange(Double range) {
		this.range = range;
	}

	public AltitudeMode getAltitudeMode() {
		return altitudeMode;
	}

	public void setAltitudeMode(AltitudeMode altitudeMode) {
		this.altitudeMode = altitudeMode;
	}
}
