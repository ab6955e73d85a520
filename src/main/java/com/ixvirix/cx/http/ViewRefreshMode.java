package com.ixvirix.cx.http;

/**
 * How a KML link follows the view; the names are the KML viewRefreshMode values.
 */
public enum ViewRefreshMode {
	never, onStop, onRequest, onRegion
}
