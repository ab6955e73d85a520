package com.ixvirix.geo.xform;

/**
 * Leaves coordinates as they are.
 */
public class IdentityCoordinateTransform implements CoordinateTransform {

	public void transform(double x, double y, double[] dst) {
		dst[0] = x;
		dst[1] = y;
	}
}
