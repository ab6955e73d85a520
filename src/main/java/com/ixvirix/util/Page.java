package com.ixvirix.util;

import java.util.Iterator;
import java.util.List;

/**
 * One page of results. The total is the size of the whole result set, so it can exceed the
 * number of items this page holds.
 */
public class Page<T> implements Iterable<T> {

	private List<T> items;
	private int totalSize;
	private int pageSize;

	/**
	 * The page size is the number of items given.
	 */
	public Page(List<T> items, int totalSize) {
		this(items, totalSize, 0, items.size());
	}

	/**
	 * An empty or partial page keeps the page size that was asked for.
	 */
	public Page(List<T> items, int totalSize, int start, int count) {
		this.items = items;
		this.totalSize = totalSize;
		this.pageSize = count;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public int getPageSize() {
		return pageSize;
	}

	public Iterator<T> iterator() {
		return items.iterator();
	}
}
