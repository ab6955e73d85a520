package com.ixvirix.jts;

/**
 * A JTS envelope under this project's name; it is written as a KML LatLonBox like the JTS one.
 */
public class Envelope extends com.vividsolutions.jts.geom.Envelope {
}
