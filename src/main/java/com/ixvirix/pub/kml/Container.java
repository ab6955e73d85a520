package com.ixvirix.pub.kml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A feature that holds other features and geometries, in the order they were added.
 */
public class Container extends MapFeature implements Iterable<MapObject> {

	private List<MapObject> children = new ArrayList<MapObject>();

	public void add(MapObject child) {
		children.add(child);
	}

	public Iterator<MapObject> iterator() {
		return children.iterator();
	}
}
