package com.ixvirix.pub.kml.style;

import java.util.HashMap;
import java.util.Map;

/**
 * A KML StyleMap: a style for each key, normal and highlight. It is a Style so that it goes
 * wherever a style does.
 */
public class StyleMap extends Style {

	public enum Key {
		normal, highlight
	}

	private Map<Key, Style> styles = new HashMap<Key, Style>();

	public void addStyle(Key key, Style style) {
		styles.put(key, style);
	}
}
