package com.ixvirix.geo.stream;

/**
 * Builds geometries one primitive at a time from streamed coordinates; the result is the last
 * primitive completed, so one builder can be used for a shell and then for each of its holes.
 */
public interface GeometryBuilder<T> {

	void startPrimitive(PrimitiveType type);

	void addCoordinate(double x, double y, double z);

	void endPrimitive();

	T getResult();
}
