package com.ixvirix.pub.kml.extended;

import java.util.ArrayList;
import java.util.List;

/**
 * The extended data of a feature: Data, SchemaData and, for any other element, its DOM node.
 */
public class ExtendedData {

	private List<Object> elements = new ArrayList<Object>();

	public List<Object> getElements() {
		return elements;
	}
}
