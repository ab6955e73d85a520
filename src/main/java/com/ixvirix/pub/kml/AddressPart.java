package com.ixvirix.pub.kml;

/**
 * One part of an address, such as its country or city: a code, a name, and the kind of part.
 */
public class AddressPart {

	private PartValue code;
	private PartValue name;
	private String type;

	public AddressPart(PartValue code, PartValue name, String type) {
		this.code = code;
		this.name = name;
		this.type = type;
	}

	public PartValue getCode() {
		return code;
	}

	public PartValue getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
