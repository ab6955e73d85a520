/*
 * Registers the parsers and formatters that read and write KML, plus a few WMC elements, into the
 * StAX marshalling configuration. configure() adds parser finders keyed by element name and
 * formatter finders keyed by Java class, which the marshal context uses to pick an adapter. Static
 * factory methods build the geometry formatters; the polygon formatter, formatGeometry and
 * configure all reuse them, and each call builds a fresh instance. The constructor stores
 * linkBase, and configure hands it to the one FeatureFormatter that writes every feature type.
 */
package com.ixvirix.pub.kml.xml;

import com.ixvirix.cx.ows.xml.LatLonBoundingBoxParser;
import com.ixvirix.cx.wms.WMC;
import com.ixvirix.pub.atom.Entry;
import com.ixvirix.pub.kml.Document;
import com.ixvirix.pub.kml.Folder;
import com.ixvirix.pub.kml.GroundOverlay;
import com.ixvirix.pub.kml.KML;
import com.ixvirix.pub.kml.LookAt;
import com.ixvirix.pub.kml.MapFeature;
import com.ixvirix.pub.kml.NetworkLink;
import com.ixvirix.pub.kml.Overlay;
import com.ixvirix.pub.kml.Placemark;
import com.ixvirix.pub.kml.Region;
import com.ixvirix.pub.kml.ScreenOverlay;
import com.ixvirix.pub.kml.TimeSpan;
import com.ixvirix.pub.kml.TimeStamp;
import com.ixvirix.pub.kml.extended.ExtendedData;
import com.ixvirix.pub.kml.extended.Schema;
import com.ixvirix.pub.kml.style.Style;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.Configuration;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;
import com.ixvirix.xmf2.stax.DynamicFormatter;
import com.ixvirix.xmf2.stax.DynamicParser;
import com.ixvirix.xmf2.stax.StaxAdaptersModule;
import com.ixvirix.xmf2.stax.StaxFormatter;
import com.ixvirix.xmf2.stax.StaxFormatterFinder;
import com.ixvirix.xmf2.stax.StaxParserFinder;
import com.ixvirix.xmf2.stax.TextElementFormatter;
import com.ixvirix.xmf2.stax.TextElementParser;
import com.ixvirix.xmf2.text.DoubleParser;
import com.ixvirix.xmf2.text.TextParser;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

public class KMLModule extends StaxAdaptersModule
{
    /**
     * Set only by the constructors and read only in configure, where it is passed to the
     * FeatureFormatter.
     */
    private String linkBase;

    /**
     * Writes only x and y; any z value is dropped. Pairs are separated by a single space with no
     * trailing space, so coordinates (1,2) and (3,4) become "1.0,2.0 3.0,4.0".
     */
    static class CoordinatesFormatter extends StaxFormatter
    {
        /**
         * Format a {@link Coordinate} or a Coordinate[] array as KML
         * coordinates.
         */
        @Override
        public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException,
                XMLStreamException
        {
            Coordinate[] coordinates = null;

            // A single Coordinate is wrapped in a one-element array so one loop serves both input
            // shapes. Any other object, including null, writes nothing and returns the writer
            // unchanged.
            if (object instanceof Coordinate) coordinates = new Coordinate[] { (Coordinate) object };
            else if (object instanceof Coordinate[])
                coordinates = (Coordinate[]) object;
            else
                return writer;

            // An empty array still writes an empty coordinates element.
            writer.writeStartElement(KML.COORDINATES);
            for (int index = 0; index < coordinates.length; index++) {
                double x = coordinates[index].x;
                double y = coordinates[index].y;
                // The space is appended to every pair except the last, which keeps the list free
                // of a trailing separator.
                if (index < coordinates.length - 1) {
                    writer.writeCharacters(x + "," + y + " ");
                }
                else writer.writeCharacters(x + "," + y);
            }
            writer.writeEndElement();
            return writer;
        }
    }

    /**
     * Each member geometry goes through ctx.marshal rather than a fixed formatter, so the
     * class-keyed finders registered in configure pick its element, and nested collections
     * recurse. An empty collection yields an empty MultiGeometry element.
     */
    static class GeometryCollectionFormatter extends StaxFormatter
    {

        /**
         * Writes a <MultiGeometry> element from the provided collection, with
         * the nested geometries marshalled through the context.
         */
        @Override
        public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException,
                XMLStreamException
        {
            // Any object that is not a GeometryCollection fails this cast with a
            // ClassCastException.
            GeometryCollection geometry = (GeometryCollection) object;

            // Passes only the local part of the element name, unlike the QName-based calls in the
            // other formatters.
            writer.writeStartElement(KML.MULTI_GEOMETRY.getLocalPart());
            int count = geometry.getNumGeometries();
            for (int i = 0; i < count; i++) {
                ctx.marshal(geometry.getGeometryN(i), writer);
            }
            writer.writeEndElement();
            return writer;
        }

    }

    /**
     * Maps each LookAt bean property to a text child element with the matching KML name. Used by
     * formatLookAt and registered for LookAt in configure.
     */
    public static class LookAtFormatter extends DynamicFormatter
    {
        public LookAtFormatter()
        {
            super(KML.LOOK_AT);
            addTextPropertyFormatter(KML.LONGITUDE, "longitude");
            addTextPropertyFormatter(KML.LATITUDE, "latitude");
            addTextPropertyFormatter(KML.ALTITUDE, "altitude");
            addTextPropertyFormatter(KML.HEADING, "heading");
            addTextPropertyFormatter(KML.TILT, "tilt");
            addTextPropertyFormatter(KML.RANGE, "range");
            addTextPropertyFormatter(KML.ALTITUDE_MODE, "altitudeMode");
        }
    }

    /**
     * Parses LookAt children into a LookAt and clamps angles into range instead of rejecting them.
     * For example, longitude 200 becomes 180, latitude -95 becomes -90, heading 400 becomes 360
     * and tilt -5 becomes 0. Altitude and range are taken as parsed.
     */
    static class LookAtParser extends DynamicParser
    {
        public LookAtParser()
        {
            super(LookAt.class);
            addPropertyParser(
                    new TextElementParser(new DoubleParser()
                    {
                        public Object parse(String text)
                        {
                            Double v = (Double) super.parse(text);
                            // Clamps to [-180, 180] by taking the max with the lower bound first,
                            // then the min with the upper bound.
                            return Math.min(Math.max(v, -180d), 180d);
                        }
                    }), "longitude").localPart(KML.LONGITUDE);
            addPropertyParser(
                    new TextElementParser(new DoubleParser()
                    {
                        public Object parse(String text)
                        {
                            Double v = (Double) super.parse(text);
                            return Math.min(Math.max(v, -90d), 90d);
                        }
                    }), "latitude").localPart(KML.LATITUDE);
            addPropertyParser(new TextElementParser(new DoubleParser()), "altitude").localPart(KML.ALTITUDE);
            addPropertyParser(
                    new TextElementParser(new DoubleParser()
                    {
                        public Object parse(String text)
                        {
                            Double v = (Double) super.parse(text);
                            // Heading is limited to [0, 360], so a negative heading such as -30
                            // becomes 0 and is not wrapped to 330.
                            return Math.min(Math.max(v, 0d), 360d);
                        }
                    }), "heading").localPart(KML.HEADING);
            addPropertyParser(
                    new TextElementParser(new DoubleParser()
                    {
                        public Object parse(String text)
                        {
                            Double v = (Double) super.parse(text);
                            // Tilt is limited to [0, 90].
                            return Math.min(Math.max(v, 0d), 90d);
                        }
                    }), "tilt").localPart(KML.TILT);
            addPropertyParser(
                    new TextElementParser(new DoubleParser()
                    {
                        public Object parse(String text)
                        {
                            // The override only delegates, so range parses like a plain
                            // DoubleParser with no bounds.
                            return super.parse(text);
                        }
                    }), "range").localPart(KML.RANGE);
            addPropertyParser(
                    new TextElementParser(new TextParser()
                    {
                        protected Object parse(String text)
                        {
                            try {
                                // valueOf needs the exact enum constant name. Any failure,
                                // including null or differently cased text, falls back to
                                // clampToGround.
                                return LookAt.AltitudeMode.valueOf(text);
                            }
                            catch (Exception e) {
                                return LookAt.AltitudeMode.clampToGround;
                            }
                        }
                    }), "altitudeMode").localPart(KML.ALTITUDE_MODE);
        }
    }

    /**
     * The envelope's maxY, minY, maxX and minX become north, south, east and west. An envelope
     * spanning x -10..10 and y 40..50 writes north 50, south 40, east 10 and west -10.
     */
    static class RegionFormatter extends StaxFormatter
    {
        /**
         * Format a {@link Region} as
         * {@literal <Region><Lod/><LatLonAltBox/></Region>}.
         */
        @Override
        public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException,
                XMLStreamException
        {
            Region region = (Region) object;

            // Each one-argument element call opens an element that a later end() closes. The
            // value-bearing calls get no end(), so the three end() calls here balance the Region,
            // Lod and LatLonAltBox opens.
            writer.element(KML.REGION);
            
            writer.element(KML.LOD);
            writer.element(KML.MIN_LOD_PIXELS, region.getMinLodPixels());
            writer.element(KML.MAX_LOD_PIXELS, region.getMaxLodPixels());
            writer.end();
            
            writer.element(KML.LAT_LON_ALT_BOX);
            // Needs a non-null envelope; the getter result is dereferenced directly.
            writer.element(KML.NORTH, region.getEnvelope().getMaxY());
            writer.element(KML.SOUTH, region.getEnvelope().getMinY());
            writer.element(KML.EAST, region.getEnvelope().getMaxX());
            writer.element(KML.WEST, region.getEnvelope().getMinX());
            writer.end();
            
            // Closes Region. It must come after the LatLonAltBox end() so that Lod and
            // LatLonAltBox nest inside it.
            writer.end();
            return writer;
        }
    }

    /**
     * Dispatches by runtime geometry type; LinearRing is tested before LineString, which it
     * extends. Any other geometry type writes nothing.
     */
    public static void formatGeometry(MarshalContext context, Geometry geometry, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException
    {
        // A new formatter is built on every call. GeometryCollection is not among the dispatched
        // types.
        if (geometry instanceof Point) getPointFormatter().format(context, geometry, writer);
        else if (geometry instanceof LinearRing)
            getLinearRingFormatter().format(context, geometry, writer);
        else if (geometry instanceof LineString)
            getLineStringFormatter().format(context, geometry, writer);
        else if (geometry instanceof Polygon)
            getPolygonFormatter().format(context, geometry, writer);
    }

    /**
     * Formats through a fresh LookAtFormatter and bypasses the finder registry, so callers can
     * write a LookAt without a configured lookup.
     */
    public static void formatLookAt(MarshalContext context, LookAt lookAt, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException
    {
        new LookAtFormatter().format(context, lookAt, writer);
    }

    /**
     * Like formatLookAt, this formats through a fresh StyleFormatter without going through the
     * finder registry.
     */
    public static void formatStyle(MarshalContext context, Style style, ExtendedXMLStreamWriter writer)
            throws MarshalException, XMLStreamException
    {
        new StyleFormatter().format(context, style, writer);
    }

    /**
     * Reads the "coordinates" bean property, which JTS geometries expose as a Coordinate[], and
     * hands it to CoordinatesFormatter.
     */
    protected static DynamicFormatter getLinearRingFormatter()
    {
        DynamicFormatter result = new DynamicFormatter(KML.LINEAR_RING);
        result.addPropertyFormatter(new CoordinatesFormatter(), "coordinates");
        return result;
    }

    protected static DynamicFormatter getLineStringFormatter()
    {
        DynamicFormatter result = new DynamicFormatter(KML.LINE_STRING);
        result.addPropertyFormatter(new CoordinatesFormatter(), "coordinates");
        return result;
    }

    /**
     * Uses the singular "coordinate" property, which JTS Point returns as one Coordinate.
     * CoordinatesFormatter wraps that value in an array.
     */
    protected static DynamicFormatter getPointFormatter()
    {
        DynamicFormatter result = new DynamicFormatter(KML.POINT);
        result.addPropertyFormatter(new CoordinatesFormatter(), "coordinate");
        return result;
    }

    /**
     * Writes the exterior ring under outerBoundaryIs, then one innerBoundaryIs per hole in index
     * order. A polygon with two holes therefore produces one outer and two inner boundary
     * elements, each holding a LinearRing.
     */
    protected static StaxFormatter getPolygonFormatter()
    {
        StaxFormatter result = new StaxFormatter()
        {
            public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer)
                    throws MarshalException, XMLStreamException
            {
                Polygon polygon = (Polygon) object;

                writer.element(KML.POLYGON);

                writer.element(KML.OUTER_BOUNDARY_IS);
                LineString ring = polygon.getExteriorRing();
                // Calls the linear-ring formatter directly instead of ctx.marshal, so every ring
                // is written as a LinearRing element whatever its runtime class.
                KMLModule.getLinearRingFormatter().format(ctx, ring, writer);
                writer.end();

                for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                    writer.element(KML.INNER_BOUNDARY_IS);
                    ring = polygon.getInteriorRingN(i);
                    KMLModule.getLinearRingFormatter().format(ctx, ring, writer);
                    writer.end();
                }

                writer.end();
                return writer;
            }
        };

        return result;
    }

    /**
     * Create instance, initializing linkBase to empty string.
     */
    public KMLModule()
    {
        this("");
    }

    /**
     * Stores the value as given with no null check.
     */
    public KMLModule(String linkBase)
    {
        this.linkBase = linkBase;
    }

    public void configure(Configuration cfg)
    {
        // The superclass setup runs first, then the StaxAdaptersModule dependency is declared
        // before this module adds its own finders.
        super.configure(cfg);
        cfg.require(StaxAdaptersModule.class);

        // Parsers are chosen by element name here, while the formatters further down are chosen by
        // the Java class of the object.
        addFinder(new StaxParserFinder(new KMLParser()).localPart(KML.KML));
        addFinder(new StaxParserFinder(new KMLParser.FeatureParser(Placemark.class)).localPart(KML.PLACEMARK));
        addFinder(new StaxParserFinder(new KMLParser.OverlayParser()).localPart(KML.GROUND_OVERLAY));
        addFinder(new StaxParserFinder(new KMLParser.NetworkLinkParser()).localPart(KML.NETWORK_LINK));
        // One IconParser instance handles both the Icon and the Link elements.
        addFinder(new StaxParserFinder(new KMLParser.IconParser()).localPart(KML.ICON, KML.LINK));
        // Only Point and Polygon elements get a geometry parser here, although LineString,
        // LinearRing and GeometryCollection get formatters below.
        addFinder(new StaxParserFinder(new KMLParser.GeometryParser()).localPart(KML.POINT, KML.POLYGON));
        addFinder(new StaxParserFinder(new StyleParser()).localPart(KML.STYLE));
        addFinder(new StaxParserFinder(new StyleMapParser()).localPart(KML.STYLE_MAP));
        addFinder(new StaxParserFinder(new SchemaParser()).localPart(KML.SCHEMA));
        addFinder(new StaxParserFinder(new KMLParser.FolderParser()).localPart(KML.FOLDER));
        addFinder(new StaxParserFinder(new KMLParser.DocumentParser()).localPart(KML.DOCUMENT));
        addFinder(new StaxParserFinder(new LookAtParser()).localPart(KML.LOOK_AT));
        addFinder(new StaxParserFinder(KMLParser.getExtendedDataParser()).localPart(KML.EXTENDED_DATA));
        
        // WMC view-context elements are parsed by this same module, next to the KML elements.
        addFinder(new StaxParserFinder(new ViewContextParser()).localPart(WMC.VIEW_CONTEXT));
        addFinder(new StaxParserFinder(ViewContextParser.getServerParser()).localPart(WMC.SERVER));
        addFinder(new StaxParserFinder(ViewContextParser.getLayerParser()).localPart(WMC.LAYER));
        addFinder(new StaxParserFinder(new LatLonBoundingBoxParser()).localPart(WMC.LAT_LON_BOUNDING_BOX));
        
        // The JTS envelope and com.ixvirix.jts.Envelope are both written as LatLonBox.
        addFinder(new StaxFormatterFinder(getEnvelopeFormatter(), Envelope.class, com.ixvirix.jts.Envelope.class));
        // These reuse the same static factories that formatGeometry and the polygon formatter
        // call.
        addFinder(new StaxFormatterFinder(getLinearRingFormatter(), LinearRing.class));
        addFinder(new StaxFormatterFinder(getLineStringFormatter(), LineString.class));
        addFinder(new StaxFormatterFinder(getPointFormatter(), Point.class));
        addFinder(new StaxFormatterFinder(getPolygonFormatter(), Polygon.class));
        addFinder(new StaxFormatterFinder(new GeometryCollectionFormatter(), GeometryCollection.class)); 
        
        // One FeatureFormatter instance, carrying linkBase, is shared by every feature class
        // listed below.
        Marshaller fm = new FeatureFormatter(linkBase);
        addFinder(new StaxFormatterFinder(fm,
                MapFeature.class,
                Document.class,
                Folder.class,
                GroundOverlay.class,
                NetworkLink.class,
                Overlay.class,
                Placemark.class,
                ScreenOverlay.class));
        addFinder(new StaxFormatterFinder(new ExtendedDataFormatter(), ExtendedData.class));
        addFinder(new StaxFormatterFinder(new SchemaFormatter(), Schema.class));
        addFinder(new StaxFormatterFinder(new StyleFormatter(), Style.class));
        addFinder(new StaxFormatterFinder(new LookAtFormatter(), LookAt.class));
        addFinder(new StaxFormatterFinder(getTimeSpanFormatter(), TimeSpan.class));
        addFinder(new StaxFormatterFinder(getTimeStampFormatter(), TimeStamp.class));
        addFinder(new StaxFormatterFinder(new RegionFormatter(), Region.class));
        // Atom Entry objects are written as KML through KMLFeedFormatter.
        addFinder(new StaxFormatterFinder(new KMLFeedFormatter(), Entry.class));
    }

    /**
     * Builds LatLonBox from the maxY, minY, maxX and minX bean properties, which gives the same
     * north, south, east and west mapping as the LatLonAltBox in RegionFormatter. Both envelope
     * classes registered with it must expose these properties.
     */
    protected DynamicFormatter getEnvelopeFormatter()
    {
        DynamicFormatter result = new DynamicFormatter(KML.LAT_LON_BOX);
        result.addPropertyFormatter(new TextElementFormatter(KML.NORTH), "maxY");
        result.addPropertyFormatter(new TextElementFormatter(KML.SOUTH), "minY");
        result.addPropertyFormatter(new TextElementFormatter(KML.EAST), "maxX");
        result.addPropertyFormatter(new TextElementFormatter(KML.WEST), "minX");
        return result;
    }

    /**
     * Writes the begin and end bean properties as text children of TimeSpan.
     */
    protected DynamicFormatter getTimeSpanFormatter()
    {
        DynamicFormatter result = new DynamicFormatter(KML.TIME_SPAN);
        result.addPropertyFormatter(new TextElementFormatter(KML.BEGIN), "begin");
        result.addPropertyFormatter(new TextElementFormatter(KML.END), "end");
        return result;
    }

    /**
     * Writes the when bean property as the only text child of TimeStamp.
     */
    protected DynamicFormatter getTimeStampFormatter()
    {
        DynamicFormatter result = new DynamicFormatter(KML.TIME_STAMP);
        result.addPropertyFormatter(new TextElementFormatter(KML.WHEN), "when");
        return result;
    }

}
