package com.ixvirix.pub.kml;

/**
 * An image fixed on the screen.
 */
public class ScreenOverlay extends Overlay {
}
