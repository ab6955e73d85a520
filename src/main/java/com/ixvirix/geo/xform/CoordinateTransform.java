package com.ixvirix.geo.xform;

/**
 * Transforms one coordinate, writing the new x and y into dst[0] and dst[1].
 */
public interface CoordinateTransform {

	void transform(double x, double y, double[] dst);
}
