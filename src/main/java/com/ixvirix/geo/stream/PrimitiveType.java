package com.ixvirix.geo.stream;

/**
 * The kinds of primitive a geometry builder can be asked to build.
 */
public enum PrimitiveType {
	Point, LinearRing
}
