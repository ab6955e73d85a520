package com.ixvirix.cx.ows.xml;

import com.ixvirix.util.Coerce;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.dom.DomParser;
import com.vividsolutions.jts.geom.Envelope;

import org.w3c.dom.Element;

/**
 * Reads a LatLonBoundingBox element's minx, miny, maxx and maxy attributes into an envelope.
 */
public class LatLonBoundingBoxParser extends DomParser {

	public Object parse(MarshalContext ctx, Element in, Object out) {
		return new Envelope(
				Coerce.toDouble(in.getAttribute("minx")),
				Coerce.toDouble(in.getAttribute("maxx")),
				Coerce.toDouble(in.getAttribute("miny")),
				Coerce.toDouble(in.getAttribute("maxy")));
	}
}
