package com.ixvirix.pub.kml;

/**
 * The moment of a feature, as KML dateTime text.
 */
public class TimeStamp {

	private String when;

	public String getWhen() {
		return when;
	}

	public void setWhen(String when) {
		this.when = when;
	}
}
