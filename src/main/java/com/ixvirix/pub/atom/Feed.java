package com.ixvirix.pub.atom;

import java.util.ArrayList;
import java.util.List;

/**
 * An Atom feed: its own values, as an entry has, and its entries.
 */
public class Feed extends Entry {

	private List<Entry> entries = new ArrayList<Entry>();

	public List<Entry> getEntries() {
		return entries;
	}
}
