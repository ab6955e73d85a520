package com.ixvirix.pub.kml.xml;

import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.dom.DomParser;

import org.w3c.dom.Element;

/**
 * Parses a WMC ViewContext into a Document of overlays and network links. StAX input is read
 * into DOM first, so it hands on to the KMLDOMModule parser.
 */
public class ViewContextParser extends DomParser
{
    private final DomParser parser = new KMLDOMModule().new KMLViewContextParser();

    public static DomParser getServerParser()
    {
        return new KMLDOMModule().new KMLViewContextParser().getServerParser();
    }

    public static DomParser getLayerParser()
    {
        return new KMLDOMModule().new KMLViewContextParser().getLayerParser();
    }

    public Object parse(MarshalContext ctx, Element in, Object out) throws MarshalException
    {
        return parser.parse(ctx, in, out);
    }
}
