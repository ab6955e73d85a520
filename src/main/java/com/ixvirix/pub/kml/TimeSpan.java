package com.ixvirix.pub.kml;

/**
 * The time a feature covers, with begin and end as KML dateTime text.
 */
public class TimeSpan {

	private String begin;
	private String end;

	public String getBegin() {
		return begin;
	}

	public void setBegin(String begin) {
		this.begin = begin;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}
}
