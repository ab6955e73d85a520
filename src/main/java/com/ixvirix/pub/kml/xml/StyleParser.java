package com.ixvirix.pub.kml.xml;

/**
 * Parses a Style. StAX input is read into DOM first, so it is the KMLDOMModule parser.
 */
public class StyleParser extends KMLDOMModule.StyleParser
{
}
