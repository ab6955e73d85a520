package com.ixvirix.pub.kml.extended;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Values for the fields of the schema that schemaUrl names, one entry for each SimpleData.
 */
public class SchemaData implements Iterable<SchemaData.Entry> {

	/**
	 * The value of one field, by the field's name.
	 */
	public static class Entry {

		private String name;
		private String value;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	private String schemaUrl;
	private List<Entry> entries = new ArrayList<Entry>();

	public String getSchemaUrl() {
		return schemaUrl;
	}

	public void setSchemaUrl(String schemaUrl) {
		this.schemaUrl = schemaUrl;
	}

	public List<Entry> getEntries() {
		return entries;
	}

	public Iterator<Entry> iterator() {
		return entries.iterator();
	}
}
