package com.ixvirix.pub.kml;

/**
 * A feature that loads more KML from its link.
 */
public class NetworkLink extends MapFeature {
}
