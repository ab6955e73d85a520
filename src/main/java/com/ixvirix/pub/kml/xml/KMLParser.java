package com.ixvirix.pub.kml.xml;

import com.ixvirix.pub.kml.Folder;
import com.ixvirix.pub.kml.MapFeature;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;
import com.ixvirix.xmf2.dom.DomDynamicParser;
import com.ixvirix.xmf2.dom.DomParser;

import org.w3c.dom.Element;

/**
 * Parses a kml root into a Document. StAX input is read into DOM before it is parsed, so this
 * class and its nested classes hand each element on to the KMLDOMModule parser of the same name.
 */
public class KMLParser extends DomParser
{
    private final DomParser parser;

    public KMLParser()
    {
        this(new KMLDOMModule().new KMLParser());
    }

    KMLParser(Marshaller parser)
    {
        this.parser = (DomParser) parser;
    }

    public Object parse(MarshalContext ctx, Element in, Object out) throws MarshalException
    {
        return parser.parse(ctx, in, out);
    }

    public static DomDynamicParser getExtendedDataParser()
    {
        return KMLDOMModule.getExtendedDataParser();
    }

    /**
     * Parses the common elements of a feature of the given class.
     */
    public static class FeatureParser extends KMLParser
    {
        public FeatureParser(Class<? extends MapFeature> cls)
        {
            super(new KMLDOMModule().new FeatureParser(cls));
        }
    }

    /**
     * Parses a GroundOverlay with its Icon.
     */
    public static class OverlayParser extends KMLParser
    {
        public OverlayParser()
        {
            super(new KMLDOMModule().getOverlayParser());
        }
    }

    /**
     * Parses a NetworkLink with its Link.
     */
    public static class NetworkLinkParser extends KMLParser
    {
        public NetworkLinkParser()
        {
            super(new KMLDOMModule().getNetworkLinkParser());
        }
    }

    /**
     * Parses an Icon or a Link into a MapLink.
     */
    public static class IconParser extends KMLParser
    {
        public IconParser()
        {
            super(new KMLDOMModule().getIconParser());
        }
    }

    /**
     * Parses a Point or a Polygon into a MapGeometry.
     */
    public static class GeometryParser extends KMLParser
    {
        public GeometryParser()
        {
            super(new KMLDOMModule().getGeometryParser());
        }
    }

    /**
     * Parses a Folder's own elements; the kml root parser adds its children.
     */
    public static class FolderParser extends KMLParser
    {
        public FolderParser()
        {
            super(new KMLDOMModule().new FeatureParser(Folder.class));
        }
    }

    /**
     * Parses a Document with its children, as the kml root parser does.
     */
    public static class DocumentParser extends KMLParser
    {
        public Object parse(MarshalContext ctx, Element in, Object out) throws MarshalException
        {
            return new KMLDOMModule().new KMLParser().parseObject(ctx, in);
        }
    }
}
