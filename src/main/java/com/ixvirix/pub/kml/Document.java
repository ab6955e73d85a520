package com.ixvirix.pub.kml;

import com.ixvirix.pub.kml.extended.Schema;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A KML Document: a container that also holds schemas by id, in the order they were added.
 */
public class Document extends Container {

	private Map<String, Schema> schemas = new LinkedHashMap<String, Schema>();

	public Map<String, Schema> getSchemas() {
		return schemas;
	}
}
