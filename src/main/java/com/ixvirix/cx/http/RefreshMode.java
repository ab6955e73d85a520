package com.ixvirix.cx.http;

/**
 * When a KML link is fetched again; the names are the KML refreshMode values.
 */
public enum RefreshMode {
	onChange, onInterval, onExpire
}
