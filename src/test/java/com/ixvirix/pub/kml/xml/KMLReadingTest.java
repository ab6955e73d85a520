/*
 * Reads KML and WMC into the pub.kml model through both KMLDOMModule, from a DOM element, and
 * KMLModule, from a StAX reader, each driven by a MarshalContext. Field checks pin the values
 * down, and dump renders any model object reflectively as text, so that the two modules' results
 * can be compared as strings. A class-wide local server answers the remote StyleMap style, reached
 * through the JVM proxy properties; the previous proxy settings are saved in static fields and put
 * back afterwards. KMLWritingTest calls the server methods and the static helpers here.
 */
package com.ixvirix.pub.kml.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvirix.cx.http.RefreshMode;
import com.ixvirix.cx.http.ViewRefreshMode;
import com.ixvirix.geo.xform.CoordinateTransform;
import com.ixvirix.pub.kml.Container;
import com.ixvirix.pub.kml.Document;
import com.ixvirix.pub.kml.GroundOverlay;
import com.ixvirix.pub.kml.LookAt;
import com.ixvirix.pub.kml.MapObject;
import com.ixvirix.pub.kml.NetworkLink;
import com.ixvirix.pub.kml.Placemark;
import com.ixvirix.pub.kml.extended.Data;
import com.ixvirix.pub.kml.extended.SchemaData;
import com.ixvirix.pub.kml.extended.SimpleField;
import com.ixvirix.pub.kml.style.IconStyle;
import com.ixvirix.pub.kml.style.Style;
import com.ixvirix.pub.kml.style.StyleMap;
import com.ixvirix.util.DOMUtils;
import com.ixvirix.xmf2.MarshalContext;
import com.sun.net.httpserver.HttpServer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads KML and WMC through both modules. Remote styles are served by a local server that the
 * JVM proxy properties point at.
 */
public class KMLReadingTest {

    /**
     * Started once per class and shared with KMLWritingTest through the static start and stop
     * methods.
     */
    private static HttpServer server;
    /**
     * Captured when the class is loaded, before startStyleServer overwrites the properties, so
     * that stopStyleServer can restore them.
     */
    private static String proxyHost = System.getProperty("http.proxyHost");
    private static String proxyPort = System.getProperty("http.proxyPort");

    @BeforeClass
    public static void startStyleServer() throws Exception {
        // Port 0 lets the system pick a free port; its number is then written to the proxy
        // property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /remote.kml is answered: a document whose style blue has a line width of 4.
        server.createContext("/remote.kml", exchange -> {
            byte[] body = ("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Style id=\"blue\">"
                    + "<LineStyle><width>4</width></LineStyle></Style></Document></kml>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response after the body is written.
            exchange.close();
        });
        server.start();
        // Every plain HTTP URL now goes to this server whatever its host, so the remote style
        // reference resolves here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stopStyleServer() {
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
        server.stop(0);
    }

    /**
     * A null means the property was not set before, so it is cleared rather than set.
     */
    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }

    @Test
    public void readsKmlThroughDomModule() throws Exception {
        Document doc = (Document) readDom("/sample.kml");
        assertEquals("Sample", doc.getName());
        // Schemas are looked up by their id.
        SimpleField field = doc.getSchemas().get("trail").getSimpleFields().get(0);
        assertEquals(SimpleField.Type.Double, field.getType());
        assertEquals("Length", field.getDisplayName());

        // Style index 0 is red; index 1 is the StyleMap examined in the remote-style test.
        Style red = doc.getStyles().get(0);
        assertEquals(2.0, red.getLineStyle().getWidth(), 0);
        assertEquals(Boolean.FALSE, red.getPolyStyle().getFill());
        IconStyle icon = red.getIconStyle();
        assertEquals("pin.png", icon.getHref());
        assertEquals(0.5, icon.getXoffset(), 0);
        assertEquals(IconStyle.Units.pixels, icon.getYunits());
        assertEquals(0.8, red.getLabelStyle().getScale(), 0);

        List<MapObject> top = children(doc);
        // The first top-level child is a container whose first child is the Office placemark.
        Placemark office = (Placemark) children((Container) top.get(0)).get(0);
        assertEquals("Office", office.getName());
        assertFalse(office.isVisible());
        assertEquals("555-0100", office.getPhoneNumber());
        assertEquals("Open daily", office.getSnippet());
        assertEquals("#map", office.getStyleUrl());
        assertEquals("Ann", office.getAtomExtensions().getAuthor().getName());
        assertEquals(1209643200000L, office.getAtomExtensions().getUpdated().getTime());
        assertEquals(LookAt.AltitudeMode.absolute, office.getLookAt().getAltitudeMode());
        // Extended data keeps Data, SchemaData and unknown elements, the last as raw DOM Elements,
        // in document order.
        List<Object> data = office.getExtendedData().getElements();
        assertEquals("3", ((Data) data.get(0)).getValue());
        assertEquals("2.5", ((SchemaData) data.get(1)).getEntries().get(0).getValue());
        assertEquals("note", ((Element) data.get(2)).getLocalName());
        // X is the longitude from the coordinates text.
        assertEquals(-122.1, ((Point) office.getMapGeometry().getGeometry()).getX(), 0);

        // At the top level, index 1 is the ground overlay and index 2 the network link.
        MapObject overlay = top.get(1);
        assertEquals("http://tiles.test/aerial.png", ((GroundOverlay) overlay).getLink().getHref());
        assertEquals(RefreshMode.onInterval, ((GroundOverlay) overlay).getLink().getRefreshMode());
        NetworkLink link = (NetworkLink) top.get(2);
        assertEquals(ViewRefreshMode.onStop, link.getLink().getViewRefreshMode());
        assertEquals(3.0, link.getLink().getViewRefreshTime(), 0);
    }

    @Test
    public void readsKmlThroughStaxModuleIntoTheSameModel() throws Exception {
        Object stax = readStax("/sample.kml");
        assertTrue(stax instanceof Document);
        // Equal dumps mean every field, down through nested project objects, holds the same value.
        assertEquals(dump(readDom("/sample.kml")), dump(stax));
    }

    @Test
    public void clampsLookAtAnglesInBothModules() throws Exception {
        // Every angle is out of range and the altitude mode is unknown, so each one shows its
        // clamp or default.
        String xml = "<LookAt xmlns='http://earth.google.com/kml/2.2'><longitude>200</longitude><latitude>-100</latitude>"
                + "<heading>-10</heading><tilt>100</tilt><range>5</range><altitudeMode>high</altitudeMode></LookAt>";
        for (Object read : new Object[] { readDom(xml), readStax(xml) }) {
            LookAt lookAt = (LookAt) read;
            // 200 clamps to 180, -100 to -90, a heading of -10 to 0 and a tilt of 100 to 90; the
            // unknown mode high falls back to clampToGround.
            assertEquals(180.0, lookAt.getLongitude(), 0);
            assertEquals(-90.0, lookAt.getLatitude(), 0);
            assertEquals(0.0, lookAt.getHeading(), 0);
            assertEquals(90.0, lookAt.getTilt(), 0);
            assertEquals(5.0, lookAt.getRange(), 0);
            assertEquals(LookAt.AltitudeMode.clampToGround, lookAt.getAltitudeMode());
        }
    }

    @Test
    public void acceptsBothKmlNamespacesWithFeaturesUnderTheRoot() throws Exception {
        // Both namespace URIs are accepted, and a feature directly under kml is still returned
        // inside a Document.
        for (String ns : new String[] { "http://earth.google.com/kml/2.2", "http://www.opengis.net/kml/2.2" }) {
            Document doc = (Document) readDom("<kml xmlns='" + ns + "'><Placemark id='p'><name>n</name>"
                    + "<Point><coordinates>1,2</coordinates></Point></Placemark></kml>");
            Placemark placemark = (Placemark) children(doc).get(0);
            assertEquals("n", placemark.getName());
            assertEquals(2.0, ((Point) placemark.getMapGeometry().getGeometry()).getY(), 0);
        }
    }

    @Test
    public void resolvesStyleMapStylesInTheFileAndRemotely() throws Exception {
        Document doc = (Document) readDom("/sample.kml");
        // The resolved styles sit in a private field, so they are read by reflection.
        Field field = StyleMap.class.getDeclaredField("styles");
        field.setAccessible(true);
        Map<?, ?> styles = (Map<?, ?>) field.get(doc.getStyles().get(1));
        // normal points at red in the same file; highlight is fetched from remote.kml through the
        // local server.
        assertEquals("red", ((Style) styles.get(StyleMap.Key.normal)).getId());
        Style blue = (Style) styles.get(StyleMap.Key.highlight);
        assertEquals("blue", blue.getId());
        assertEquals(4.0, blue.getLineStyle().getWidth(), 0);
    }

    @Test
    public void readsPolygonHolesThroughTheContextTransform() throws Exception {
        MarshalContext context = new MarshalContext(KMLDOMModule.class);
        // The context property is keyed by the transform's class name; the lambda shifts only x by
        // 100, and the assertions expect y unchanged.
        context.setProperty(CoordinateTransform.class.getName(), (CoordinateTransform) (x, y, dst) -> dst[0] = x + 100);
        Document doc = (Document) context.marshal(DOMUtils.parseDocument(open("/sample.kml")));
        // The park is the second child of the folder.
        Placemark park = (Placemark) children((Container) children(doc).get(0)).get(1);
        Polygon polygon = (Polygon) park.getMapGeometry().getGeometry();
        assertEquals(new Coordinate(110, 10), polygon.getExteriorRing().getCoordinateN(2));
        // Both holes pass through the transform as well as the outer ring.
        assertEquals(2, polygon.getNumInteriorRing());
        assertEquals(new Coordinate(101, 1), polygon.getInteriorRingN(0).getCoordinateN(0));
        assertEquals(new Coordinate(106, 6), polygon.getInteriorRingN(1).getCoordinateN(2));
    }

    @Test
    public void readsViewContextLayersAsOverlaysAndLinks() throws Exception {
        Document doc = (Document) readDom("/sample-wmc.xml");
        assertEquals("City maps", doc.getName());
        assertEquals("Two maps and a feed", doc.getSnippet());
        // The JTS Envelope takes x1, x2, y1, y2, so x spans -10 to 5 and y spans 40 to 52.
        assertEquals(new Envelope(-10, 5, 40, 52), doc.getBoundingBox());
        List<MapObject> layers = children(doc);
        assertEquals(3, layers.size());

        GroundOverlay roads = (GroundOverlay) layers.get(0);
        assertEquals("roads", roads.getId());
        assertEquals("Roads", roads.getName());
        assertEquals("Main roads", roads.getDescription());
        assertEquals("EPSG:4326", roads.getSRS());
        assertTrue(roads.isVisible());
        // White at half alpha.
        assertEquals(new Color(1f, 1f, 1f, 0.5f), roads.getColor());
        assertEquals(new Envelope(-10, 5, 40, 52), roads.getBoundingBox());
        assertEquals("http://maps.test/wms?", roads.getLink().getOnlineResource());
        assertEquals("roads", roads.getLink().getOwsName());
        assertEquals(RefreshMode.onInterval, roads.getLink().getRefreshMode());
        assertEquals(30.0, roads.getLink().getRefreshInterval(), 0);
        assertEquals(ViewRefreshMode.onStop, roads.getLink().getViewRefreshMode());

        GroundOverlay rivers = (GroundOverlay) layers.get(1);
        // A hidden layer with no colour and no refresh mode still carries its view refresh mode
        // and time.
        assertFalse(rivers.isVisible());
        assertNull(rivers.getColor());
        assertNull(rivers.getLink().getRefreshMode());
        assertEquals(ViewRefreshMode.never, rivers.getLink().getViewRefreshMode());
        assertEquals(4.0, rivers.getLink().getViewRefreshTime(), 0);

        NetworkLink live = (NetworkLink) layers.get(2);
        assertEquals("Live feed", live.getName());
        // A layer whose service is KML becomes a NetworkLink rather than a GroundOverlay.
        assertEquals("KML", live.getLink().getService());
        assertEquals("http://feeds.test/live.kml", live.getLink().getOnlineResource());
    }

    @Test
    public void readsViewContextThroughStaxModuleIntoTheSameModel() throws Exception {
        Object stax = readStax("/sample-wmc.xml");
        assertTrue(stax instanceof Document);
        assertEquals(dump(readDom("/sample-wmc.xml")), dump(stax));
    }

    /**
     * A leading < marks inline XML, which is read as UTF-8 bytes; anything else is a classpath
     * resource path.
     */
    static InputStream open(String resourceOrXml) {
        return resourceOrXml.startsWith("<")
                ? new ByteArrayInputStream(resourceOrXml.getBytes(StandardCharsets.UTF_8))
                : KMLReadingTest.class.getResourceAsStream(resourceOrXml);
    }

    /**
     * Parses into a DOM, then hands the root element to a context built for the DOM module.
     */
    static Object readDom(String resourceOrXml) throws Exception {
        Element root = DOMUtils.parseDocument(open(resourceOrXml)).getDocumentElement();
        return new MarshalContext(KMLDOMModule.class).marshal(root);
    }

    /**
     * Reads through a new StAX reader over the same kind of input, using the StAX module.
     */
    static Object readStax(String resourceOrXml) throws Exception {
        return new MarshalContext(KMLModule.class).marshal(XMLInputFactory.newInstance().createXMLStreamReader(open(resourceOrXml)));
    }

    /**
     * Copies a container's children through its forEach, in order.
     */
    static List<MapObject> children(Container container) {
        List<MapObject> result = new ArrayList<MapObject>();
        container.forEach(result::add);
        return result;
    }

    /**
     * The fields of the project's objects, recursively; DOM nodes as their XML, anything else as
     * its text. Map entries with a null value are left out, as if absent.
     */
    static String dump(Object o) throws Exception {
        // DOM nodes are serialised as XML without a declaration, so they compare by their markup.
        if (o instanceof Node) {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource((Node) o), new StreamResult(out));
            return out.toString();
        }
        // Collections keep their order, with each item followed by a comma.
        if (o instanceof Collection) {
            StringBuilder b = new StringBuilder("[");
            for (Object item : (Collection<?>) o) b.append(dump(item)).append(',');
            return b.append(']').toString();
        }
        // Keys are sorted as strings, so maps with different iteration orders dump the same, and
        // null values are dropped as if the key were absent.
        if (o instanceof Map) {
            Map<String, String> sorted = new TreeMap<String, String>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (e.getValue() != null) sorted.put(String.valueOf(e.getKey()), dump(e.getValue()));
            }
            return sorted.toString();
        }
        // A colour becomes its ARGB value in hex, alpha included.
        if (o instanceof Color) return Integer.toHexString(((Color) o).getRGB());
        // Nulls, enums and classes outside the project, such as strings, dates and JTS geometries,
        // compare by their toString text.
        if (o == null || o.getClass().isEnum() || !o.getClass().getName().startsWith("com.ixvirix.")) return String.valueOf(o);
        StringBuilder b = new StringBuilder(o.getClass().getSimpleName()).append('{');
        // Walks up to Object so that inherited fields are included; static fields are skipped.
        for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                b.append(f.getName()).append('=').append(dump(f.get(o))).append(';');
            }
        }
        return b.append('}').toString();
    }
}
