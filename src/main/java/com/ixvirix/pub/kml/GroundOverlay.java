package com.ixvirix.pub.kml;

/**
 * An image laid on the ground within the feature's bounding box.
 */
public class GroundOverlay extends Overlay {
}
