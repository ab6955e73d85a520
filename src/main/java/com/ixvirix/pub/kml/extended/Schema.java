/*
 * Holds a KML Schema, whose id is what SchemaData's schemaUrl points to; Document keeps its
 * schemas keyed by that id.
 */
package com.ixvirix.pub.kml.extended;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML Schema: the typed fields that SchemaData refers to.
 */
public class Schema {

	private String id;
	private String name;
	/**
	 * There is no setter; fields are added through the returned list and keep the order they were
	 * added in.
	 */
	private List<SimpleField> simpleFields = new ArrayList<SimpleField>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<SimpleField> getSimpleFields() {
		return simpleFields;
	}
}
