/*
 * Writes the pub.kml model through KMLDOMModule into a DOM document and through KMLModule into an
 * ExtendedXMLStreamWriter, then reads the result back with KMLReadingTest's helpers and compares
 * dumps. It also checks that WMC documents and Atom feeds come out as KML, the order in which each
 * formatter writes feature children, how link hrefs are chosen, and how geometry is written. The
 * class starts the reading test's style server, since sample.kml's StyleMap refers to a remote
 * style.
 */
package com.ixvirix.pub.kml.xml;

import static com.ixvirix.pub.kml.xml.KMLReadingTest.children;
import static com.ixvirix.pub.kml.xml.KMLReadingTest.dump;
import static com.ixvirix.pub.kml.xml.KMLReadingTest.open;
import static com.ixvirix.pub.kml.xml.KMLReadingTest.readDom;
import static com.ixvirix.pub.kml.xml.KMLReadingTest.readStax;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvirix.pub.atom.ATOM;
import com.ixvirix.pub.atom.Entry;
import com.ixvirix.pub.atom.Feed;
import com.ixvirix.pub.atom.Person;
import com.ixvirix.pub.georss.GEORSS;
import com.ixvirix.pub.kml.Document;
import com.ixvirix.pub.kml.Folder;
import com.ixvirix.pub.kml.GroundOverlay;
import com.ixvirix.pub.kml.KML;
import com.ixvirix.pub.kml.LookAt;
import com.ixvirix.pub.kml.MapFeature;
import com.ixvirix.pub.kml.MapGeometry;
import com.ixvirix.pub.kml.MapLink;
import com.ixvirix.pub.kml.MapObject;
import com.ixvirix.pub.kml.NetworkLink;
import com.ixvirix.pub.kml.Placemark;
import com.ixvirix.pub.kml.Region;
import com.ixvirix.pub.kml.TimeSpan;
import com.ixvirix.pub.kml.extended.ExtendedData;
import com.ixvirix.util.DOMUtils;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.util.stax.StaxUtils;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.stax.StaxAdaptersModule;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Writes KML through both modules, and WMC and Atom as KML, and reads it back.
 */
public class KMLWritingTest {

    /**
     * The fixed start of a WMS GetMap URL for the roads layer; the test appends the bounding box
     * and the image parameters.
     */
    private static final String GET_MAP = "wms?SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS=roads&STYLES=&SRS=EPSG:4326&BBOX=";

    @BeforeClass
    public static void startStyleServer() throws Exception {
        // Reuses the reading test's server together with its saving and restoring of the proxy
        // properties.
        KMLReadingTest.startStyleServer();
    }

    @AfterClass
    public static void stopStyleServer() {
        KMLReadingTest.stopStyleServer();
    }

    @Test
    public void writesKmlThroughDomAndReadsItBack() throws Exception {
        Document doc = sample(true);
        // dump of the DOM gives XML text, which readDom parses because it starts with <.
        assertEquals(dump(doc), dump(readDom(dump(dom(doc)))));
    }

    @Test
    public void writesKmlThroughStaxWithLinkBaseAndReadsItBack() throws Exception {
        Document doc = sample(false);
        // Writes through a context whose KMLModule carries a link base, then reads back through
        // StAX.
        assertEquals(dump(doc), dump(readStax(stax(linkBase("http://base.test/"), doc))));
    }

    @Test
    public void writesWmcAsKmlThroughEachModule() throws Exception {
        Document wmc = (Document) readDom("/sample-wmc.xml");
        // The DOM output is serialised by dump; the StAX output is already text.
        for (String kml : new String[] { dump(dom(wmc)), stax(new MarshalContext(KMLModule.class), wmc) }) {
            List<MapObject> layers = children((Document) readStax(kml));
            // The WMS layer without an href gets a GetMap URL whose BBOX is minx,miny,maxx,maxy =
            // -10,40,5,52, at 256 by 256 PNG.
            assertEquals("http://maps.test/" + GET_MAP + "-10.0,40.0,5.0,52.0&WIDTH=256&HEIGHT=256&FORMAT=image/png",
                    ((GroundOverlay) layers.get(0)).getLink().getHref());
            assertEquals("http://maps.test/wms?", ((GroundOverlay) layers.get(1)).getLink().getHref());
            assertEquals("http://feeds.test/live.kml", ((NetworkLink) layers.get(2)).getLink().getHref());
            // LatLonBox is written north, south, east, west, and a half alpha becomes 80 in
            // aabbggrr.
            assertTrue(kml, kml.contains("<LatLonBox><north>52.0</north><south>40.0</south><east>5.0</east>"
                    + "<west>-10.0</west></LatLonBox><color>80ffffff</color>"));
        }
    }

    @Test
    public void writesAtomFeedAsKmlWithOnePlacemarkPerEntryThatHasALocation() throws Exception {
        MarshalContext context = new MarshalContext(KMLModule.class);
        Feed feed = new Feed();
        feed.put(ATOM.TITLE, "News");
        feed.put(ATOM.SUMMARY, "Today");
        // Three entries, one of them without a location.
        feed.getEntries().add(entry("Fire", "POINT (1 2)", "#hot"));
        feed.getEntries().add(entry("Rumour", null, "#hot"));
        feed.getEntries().add(entry("Flood", "POINT (3 4)", null));
        String kml = stax(context, feed);
        // The feed title becomes the Document name and its summary the description.
        assertTrue(kml, kml.contains("<Document><name>News</name><description>Today</description><Placemark>"));
        List<MapObject> placemarks = children((Document) readStax(kml));
        // The entry without georss:where is dropped, leaving 2 placemarks.
        assertEquals(2, placemarks.size());
        Placemark fire = (Placemark) placemarks.get(0);
        assertEquals("#hot", fire.getStyleUrl());
        assertEquals("POINT (1 2)", fire.getMapGeometry().getGeometry().toString());

        // A single entry marshalled alone gives a Placemark root with the same geometry.
        Placemark lone = (Placemark) readStax(stax(context, feed.getEntries().get(0)));
        assertEquals("Fire", lone.getName());
        assertEquals(dump(fire.getMapGeometry()), dump(lone.getMapGeometry()));
    }

    @Test
    public void writesFeatureChildrenInFormatterOrderWithColourAsAabbggrr() throws Exception {
        // Starts from a WMC overlay and adds fields that only one of the two formatters writes.
        GroundOverlay overlay = (GroundOverlay) children((Document) readDom("/sample-wmc.xml")).get(0);
        overlay.setNameFormat("f");
        overlay.setStyleUrl("#s");
        overlay.setAddress("a");
        overlay.setLookAt(new LookAt());
        overlay.setColor(new Color(1, 2, 3));
        overlay.setRegion(new Region());
        overlay.getRegion().setEnvelope(new Envelope(1, 2, 3, 4));
        overlay.setTime(new TimeSpan());
        overlay.getAtomExtensions().setUpdated(new Date(0));
        overlay.getAtomExtensions().setAuthor(new Person("Ann", null));
        String common = "name nameFormat visibility description styleUrl SRS address LookAt Icon LatLonBox color";
        Element dom = dom(overlay).getDocumentElement();
        Element stax = root(stax(new MarshalContext(KMLModule.class), overlay));
        // The DOM formatter writes only the common children.
        assertEquals(common, names(dom));
        // The StAX formatter adds drawOrder, Region, TimeSpan and the Atom fields after the common
        // ones, in this order.
        assertEquals(common + " drawOrder Region TimeSpan updated author", names(stax));
        assertEquals("Lod LatLonAltBox", names(DOMUtils.getChild(stax, KML.REGION)));
        for (Element e : new Element[] { dom, stax }) {
            assertEquals("refreshMode refreshInterval viewRefreshMode viewRefreshTime href SRS", names(DOMUtils.getChild(e, KML.ICON)));
            // Color(1,2,3) becomes ff030201: alpha ff, then blue 03, green 02, red 01.
            assertEquals("ff030201", DOMUtils.getChildText(e, KML.COLOR, null));
        }
    }

    @Test
    public void usesHrefAsGivenElseGetMapOrOnlineResourcePrefixingRelativeOnesWithLinkBase() throws Exception {
        Document doc = new Document();
        // Four cases: an href given as is, a WMS link without an href, a relative KML resource,
        // and an absolute URL with no service.
        doc.add(feature(new GroundOverlay(), link("a.png", "wms?", "WMS")));
        doc.add(feature(new GroundOverlay(), link(null, "wms?", "WMS")));
        doc.add(feature(new GroundOverlay(), link(null, "tiles/x.png", "KML")));
        doc.add(feature(new NetworkLink(), link(null, "https://feeds.test/f.kml", null)));
        StringBuilder hrefs = new StringBuilder();
        for (MapObject read : children((Document) readStax(stax(linkBase("http://base.test/"), doc)))) {
            hrefs.append(((MapFeature) read).getLink().getHref()).append(' ');
        }
        // A given href is kept even when relative; relative online resources get the link base;
        // absolute ones are left alone. Envelope(1,2,3,4) gives BBOX 1,3,2,4.
        assertEquals("a.png http://base.test/" + GET_MAP + "1.0,3.0,2.0,4.0&WIDTH=256&HEIGHT=256&FORMAT=image/png "
                + "http://base.test/tiles/x.png https://feeds.test/f.kml ", hrefs.toString());
    }

    @Test
    public void writesSimpleDataAsSiblingsInsideSchemaDataInBothModules() throws Exception {
        // Two SimpleData entries in one SchemaData must come back as siblings under a single
        // SchemaData.
        ExtendedData data = (ExtendedData) readDom("<ExtendedData xmlns='http://earth.google.com/kml/2.2'>"
                + "<Data name='floor'><value>3</value></Data><SchemaData schemaUrl='#trail'>"
                + "<SimpleData name='length'>2.5</SimpleData><SimpleData name='width'>1</SimpleData></SchemaData></ExtendedData>");
        assertEquals(dump(data), dump(readDom(dump(dom(data)))));
        // The StAX output is read back through the DOM reader, which checks that the two modules
        // agree.
        assertEquals(dump(data), dump(readDom(stax(new MarshalContext(KMLModule.class), data))));
    }

    @Test
    public void writesLinearRingAsLinearRingAlsoInsideMultiGeometry() throws Exception {
        MarshalContext context = new MarshalContext(KMLModule.class);
        Placemark placemark = new Placemark();
        placemark.setMapGeometry(new MapGeometry());
        // A geometry collection holding a single linear ring.
        placemark.getMapGeometry().setGeometry(geometry("GEOMETRYCOLLECTION (LINEARRING (0 0, 1 0, 1 1, 0 0))"));
        Geometry ring = placemark.getMapGeometry().getGeometry().getGeometryN(0);
        // formatGeometry on the ring alone writes a LinearRing element.
        assertEquals("LinearRing", root(stax(w -> KMLModule.formatGeometry(context, ring, w))).getLocalName());
        org.w3c.dom.Document dom = dom(placemark);
        // The DOM writer wraps the collection in exactly one MultiGeometry.
        assertEquals(1, dom.getElementsByTagNameNS(KML.NAMESPACE, "MultiGeometry").getLength());
        for (String kml : new String[] { dump(dom), stax(context, placemark) }) {
            assertTrue(kml, kml.contains("<MultiGeometry><LinearRing><coordinates>0.0,0.0 1.0,0.0 1.0,1.0 0.0,0.0"
                    + "</coordinates></LinearRing></MultiGeometry>"));
        }
    }

    /**
     * sample.kml less what FeatureFormatter leaves out (container ids, phone, snippet, extended
     * data, author email, StyleMap) and, for FeatureDomFormatter, container names, schemas,
     * styles and Atom fields; plus a placemark with an address and no geometry.
     */
    private static Document sample(boolean dom) throws Exception {
        Document doc = (Document) readDom("/sample.kml");
        Folder folder = (Folder) children(doc).get(0);
        Placemark office = (Placemark) children(folder).get(0);
        doc.setId("");
        folder.setId("");
        office.setPhoneNumber(null);
        office.setSnippet(null);
        office.setExtendedData(null);
        // The StAX formatter writes the author without its email; for DOM the author is removed.
        office.getAtomExtensions().setAuthor(dom ? null : new Person("Ann", null));
        // Removes the StyleMap at index 1, which neither formatter writes.
        doc.getStyles().remove(1);
        // The added placemark has an address and no geometry.
        Placemark hall = new Placemark();
        hall.setId("");
        hall.setName("Town hall");
        hall.setAddress("1 Civic Sq");
        folder.add(hall);
        if (dom) {
            doc.setName("");
            folder.setName("");
            doc.getSchemas().clear();
            doc.getStyles().clear();
            office.getAtomExtensions().setUpdated(null);
        }
        return doc;
    }

    /**
     * Adds KMLModule's configuration with a link base to a context built on the StAX adapters, so
     * relative link resources get the base prefixed.
     */
    private static MarshalContext linkBase(String linkBase) {
        MarshalContext context = new MarshalContext(StaxAdaptersModule.class);
        new KMLModule(linkBase).configure(context.getConfiguration());
        return context;
    }

    /**
     * The version and layer name match VERSION=1.1.1 and LAYERS=roads in GET_MAP.
     */
    private static MapLink link(String href, String onlineResource, String service) {
        MapLink link = new MapLink();
        link.setHref(href);
        link.setOnlineResource(onlineResource);
        link.setService(service);
        link.setVersion("1.1.1");
        link.setOwsName("roads");
        return link;
    }

    /**
     * The bounding box supplies the GetMap BBOX.
     */
    private static MapFeature feature(MapFeature feature, MapLink link) {
        feature.setLink(link);
        feature.setBoundingBox(new Envelope(1, 2, 3, 4));
        return feature;
    }

    private static Entry entry(String title, String where, String styleUrl) throws Exception {
        Entry entry = new Entry();
        entry.put(ATOM.TITLE, title);
        // A null location leaves the entry without georss:where.
        entry.put(GEORSS.WHERE, where == null ? null : geometry(where));
        entry.put(KML.STYLE_URL, styleUrl);
        return entry;
    }

    private static Geometry geometry(String wkt) throws Exception {
        return new WKTReader().read(wkt);
    }

    private static Element root(String xml) throws Exception {
        return DOMUtils.parseDocument(open(xml)).getDocumentElement();
    }

    /**
     * Joins the local names of the element children, separated by spaces.
     */
    private static String names(Element parent) {
        StringBuilder names = new StringBuilder();
        DOMUtils.visitChildren(parent, e -> names.append(' ').append(e.getLocalName()));
        return names.toString().trim();
    }

    /**
     * Marshals into a new empty DOM document, which becomes the output.
     */
    private static org.w3c.dom.Document dom(Object object) throws Exception {
        org.w3c.dom.Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        new MarshalContext(KMLDOMModule.class).marshal(object, document);
        return document;
    }

    private static String stax(MarshalContext context, Object object) throws Exception {
        return stax(w -> context.marshal(object, w));
    }

    /**
     * Lets the stax helper run either a full marshal or a single formatGeometry call against the
     * same writer.
     */
    private interface Writing {
        void to(ExtendedXMLStreamWriter writer) throws Exception;
    }

    private static String stax(Writing writing) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExtendedXMLStreamWriter writer = StaxUtils.createExtendedXMLStreamWriter(out);
        writing.to(writer);
        // The bytes are read only after the writer is closed, then decoded as UTF-8.
        writer.close();
        return out.toString("UTF-8");
    }
}
