package com.ixvirix.pub.kml.xml;

/**
 * Parses a Schema with its SimpleFields. StAX input is read into DOM first, so it is the
 * KMLDOMModule parser.
 */
public class SchemaParser extends KMLDOMModule.SchemaParser
{
}
