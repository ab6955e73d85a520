/*
 * Describes where and when a KML Link or Icon is fetched. A link taken from a Web Map Context
 * layer also carries the server details needed for a WMS GetMap URL. The refresh fields keep KML's
 * own values. computeGetMapHref reads onlineResource, version and owsName together with the box
 * passed in.
 */
package com.ixvirix.pub.kml;

import com.ixvirix.cx.http.RefreshMode;
import com.ixvirix.cx.http.ViewRefreshMode;
import com.vividsolutions.jts.geom.Envelope;

/**
 * A KML Link or Icon, with the server of a Web Map Context layer (service, version, title, online
 * resource and layer name) where it came from one.
 */
public class MapLink {

	private String href;
	private RefreshMode refreshMode;
	/**
	 * A primitive double, so an unset interval reads 0.0 and cannot be told apart from an explicit
	 * zero; the same holds for viewRefreshTime and viewBoundScale.
	 */
	private double refreshInterval;
	private ViewRefreshMode viewRefreshMode;
	private double viewRefreshTime;
	private double viewBoundScale;
	private String viewFormat;
	private String httpQuery;
	private String service;
	private String version;
	private String title;
	private String onlineResource;
	private String owsName;

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public RefreshMode getRefreshMode() {
		return refreshMode;
	}

	public void setRefreshMode(RefreshMode refreshMode) {
		this.refreshMode = refreshMode;
	}

	/**
	 * A name that RefreshMode lacks, such as "never", leaves the mode null.
	 */
	public void setRefreshMode(String refreshMode) {
		try {
			// Enum.valueOf throws NullPointerException for a null name, which this catch does not
			// handle.
			this.refreshMode = RefreshMode.valueOf(refreshMode);
		} catch (IllegalArgumentException e) {
			this.refreshMode = null;
		}
	}

	public double getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(double refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public ViewRefreshMode getViewRefreshMode() {
		return viewRefreshMode;
	}

	public void setViewRefreshMode(ViewRefreshMode viewRefreshMode) {
		this.viewRefreshMode = viewRefreshMode;
	}

	public void setViewRefreshMode(String viewRefreshMode) {
		// Unlike setRefreshMode(String), nothing is caught here: text outside ViewRefreshMode's
		// names throws IllegalArgumentException to the caller.
		this.viewRefreshMode = ViewRefreshMode.valueOf(viewRefreshMode);
	}

	public double getViewRefreshTime() {
		return viewRefreshTime;
	}

	public void setViewRefreshTime(double viewRefreshTime) {
		this.viewRefreshTime = viewRefreshTime;
	}

	public double getViewBoundScale() {
		return viewBoundScale;
	}

	public void setViewBoundScale(double viewBoundScale) {
		this.viewBoundScale = viewBoundScale;
	}

	public String getViewFormat() {
		return viewFormat;
	}

	public void setViewFormat(String viewFormat) {
		this.viewFormat = viewFormat;
	}

	public String getHttpQuery() {
		return httpQuery;
	}

	public void setHttpQuery(String httpQuery) {
		this.httpQuery = httpQuery;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOnlineResource() {
		return onlineResource;
	}

	public void setOnlineResource(String onlineResource) {
		this.onlineResource = onlineResource;
	}

	public String getOwsName() {
		return owsName;
	}

	public void setOwsName(String owsName) {
		this.owsName = owsName;
	}

	/**
	 * A WMS GetMap request for this layer over the box. The box is a layer's LatLonBoundingBox,
	 * so the SRS is always EPSG:4326; the image is a 256 by 256 PNG.
	 */
	public String computeGetMapHref(Envelope bbox) {
		// Picks how the parameters join onlineResource, which must be set or indexOf throws
		// NullPointerException. /wms has no query yet, so it gets ?. /wms?map=a gets &. /wms? or
		// one ending in & gets nothing.
		String separator = "";
		if (onlineResource.indexOf('?') < 0)
			separator = "?";
		else if (!onlineResource.endsWith("?") && !onlineResource.endsWith("&"))
			separator = "&";
		// Values are concatenated as they are, with no URL encoding, and a null version or owsName
		// appears as the text null. BBOX is minX,minY,maxX,maxY. A box from 10 to 20 in x and 40
		// to 50 in y gives BBOX=10.0,40.0,20.0,50.0.
		return onlineResource + separator
				+ "SERVICE=WMS&REQUEST=GetMap&VERSION=" + version
				+ "&LAYERS=" + owsName + "&STYLES="
				+ "&SRS=EPSG:4326"
				+ "&BBOX=" + bbox.getMinX() + "," + bbox.getMinY() + "," + bbox.getMaxX() + "," + bbox.getMaxY()
				+ "&WIDTH=256&HEIGHT=256&FORMAT=image/png";
	}
}
