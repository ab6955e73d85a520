package com.ixvirix.pub.kml;

/**
 * A value of an address part, with the code system it comes from where it has one, such as
 * "ISO 3166-1".
 */
public class PartValue {

	private String value;
	private String scheme;

	public PartValue(String value) {
		this(value, "", "");
	}

	/**
	 * Every caller passes "" as the second argument, which is not kept.
	 */
	public PartValue(String value, String unused, String scheme) {
		this.value = value;
		this.scheme = scheme;
	}

	public String getValue() {
		return value;
	}

	public String getScheme() {
		return scheme;
	}
}
