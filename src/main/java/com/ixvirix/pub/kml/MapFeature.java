/*
 * Holds the values every KML feature carries, which subclasses such as Placemark, Container,
 * NetworkLink and Overlay extend with their own parts. Most fields start null. visible starts
 * true, and the style list and the Atom entry are created with the feature and never replaced.
 */
package com.ixvirix.pub.kml;

import com.ixvirix.pub.atom.Entry;
import com.ixvirix.pub.kml.extended.ExtendedData;
import com.ixvirix.pub.kml.style.Style;
import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields that every KML feature has.
 */
public class MapFeature extends MapObject {

	private String name;
	private String nameFormat;
	private String description;
	private String descriptionFormat;
	private String address;
	private String phoneNumber;
	private String snippet;
	private String styleUrl;
	private String SRS;
	/**
	 * Starts true, matching KML's default visibility of 1, so a feature whose setVisible is never
	 * called is shown.
	 */
	private boolean visible = true;
	private LookAt lookAt;
	/**
	 * There is no setter, so callers add styles through the returned list, which lasts as long as
	 * the feature.
	 */
	private List<Style> styles = new ArrayList<Style>();
	private ExtendedData extendedData;
	private Region region;
	/**
	 * setTime accepts any object, so a reader must check with instanceof before casting to
	 * TimeSpan or TimeStamp.
	 */
	private Object time;
	/**
	 * Serves both a NetworkLink's Link and, through Overlay.setIcon, an overlay's Icon, so which
	 * KML element it stands for depends on the feature's class.
	 */
	private MapLink link;
	/**
	 * JTS Envelope's four-argument constructor takes x1, x2, y1, y2, the order that
	 * LatLonBoundingBoxParser passes minx, maxx, miny, maxy.
	 */
	private Envelope boundingBox;
	/**
	 * There is no setter, so Atom values such as author or updated are put into this Entry rather
	 * than replacing it.
	 */
	private Entry atomExtensions = new Entry();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameFormat() {
		return nameFormat;
	}

	public void setNameFormat(String nameFormat) {
		this.nameFormat = nameFormat;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescriptionFormat() {
		return descriptionFormat;
	}

	public void setDescriptionFormat(String descriptionFormat) {
		this.descriptionFormat = descriptionFormat;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getStyleUrl() {
		return styleUrl;
	}

	public void setStyleUrl(String styleUrl) {
		this.styleUrl = styleUrl;
	}

	public String getSRS() {
		return SRS;
	}

	public void setSRS(String SRS) {
		this.SRS = SRS;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public LookAt getLookAt() {
		return lookAt;
	}

	public void setLookAt(LookAt lookAt) {
		this.lookAt = lookAt;
	}

	public List<Style> getStyles() {
		return styles;
	}

	public ExtendedData getExtendedData() {
		return extendedData;
	}

	public void setExtendedData(ExtendedData extendedData) {
		this.extendedData = extendedData;
	}

	public Region getRegion() {
		return region;
	}

	public void setRegion(Region region) {
		this.region = region;
	}

	/**
	 * A TimeSpan or a TimeStamp.
	 */
	public Object getTime() {
		return time;
	}

	public void setTime(Object time) {
		this.time = time;
	}

	public MapLink getLink() {
		return link;
	}

	public void setLink(MapLink link) {
		this.link = link;
	}

	public Envelope getBoundingBox() {
		return boundingBox;
	}

	public void setBoundingBox(Envelope boundingBox) {
		this.boundingBox = boundingBox;
	}

	public Entry getAtomExtensions() {
		return atomExtensions;
	}
}
