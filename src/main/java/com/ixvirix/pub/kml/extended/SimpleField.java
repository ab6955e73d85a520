package com.ixvirix.pub.kml.extended;

/**
 * One field of a schema. The type names are the KML ones with the first letter in upper case.
 */
public class SimpleField {

	public enum Type {
		String, Int, Uint, Short, Ushort, Float, Double, Bool
	}

	private String name;
	private Type type;
	private String displayName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
