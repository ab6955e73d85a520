package com.ixvirix.pub.kml.xml;

/**
 * Parses a StyleMap and resolves the styles of its pairs. StAX input is read into DOM first, so
 * it is the KMLDOMModule parser.
 */
public class StyleMapParser extends KMLDOMModule.StyleMapParser
{
}
