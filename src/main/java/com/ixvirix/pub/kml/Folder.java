package com.ixvirix.pub.kml;

/**
 * A KML Folder.
 */
public class Folder extends Container {
}
