/*
 * Streams the KML model through a StAX writer: format sends a Container to marshalContainer, a
 * MapFeature to marshalFeature, and any other object to the marshal context. Each method opens its
 * element, writes its children and closes what it opened, so start and end calls have to balance;
 * a Document opens two elements and closes two. Containers write schemas, LookAt, name,
 * visibility, description, styles and region before recursing into their children. Features add
 * geometry, link, bounding box, colour and draw order, region, time and Atom updated and author
 * elements, and linkBase is prepended to relative hrefs.
 */
package com.ixvirix.pub.kml.xml;

import com.ixvirix.cx.http.RefreshMode;
import com.ixvirix.cx.http.ViewRefreshMode;
import com.ixvirix.cx.wms.WMC;
import com.ixvirix.pub.atom.ATOM;
import com.ixvirix.pub.atom.Entry;
import com.ixvirix.pub.kml.Container;
import com.ixvirix.pub.kml.Document;
import com.ixvirix.pub.kml.Folder;
import com.ixvirix.pub.kml.GroundOverlay;
import com.ixvirix.pub.kml.KML;
import com.ixvirix.pub.kml.MapFeature;
import com.ixvirix.pub.kml.MapGeometry;
import com.ixvirix.pub.kml.MapLink;
import com.ixvirix.pub.kml.MapObject;
import com.ixvirix.pub.kml.NetworkLink;
import com.ixvirix.pub.kml.Overlay;
import com.ixvirix.pub.kml.Placemark;
import com.ixvirix.pub.kml.extended.Schema;
import com.ixvirix.pub.kml.style.Style;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.StringUtils;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.util.stax.StaxUtils;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.StaxFormatter;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

public class FeatureFormatter extends StaxFormatter {

    /**
     * Matched on exact runtime class, so a subclass of these three finds no tag.
     */
    private static final Map<Class, QName>	featureTagMap	= new HashMap<Class, QName>();
    static {
        featureTagMap.put(Placemark.class, KML.PLACEMARK);
        featureTagMap.put(GroundOverlay.class, KML.GROUND_OVERLAY);
        featureTagMap.put(NetworkLink.class, KML.NETWORK_LINK);
    }
    /**
     * Prefixed to relative hrefs in marshalLink by plain concatenation.
     */
    private String							linkBase	= "";

    public FeatureFormatter(String linkBase) {
        super();
        this.linkBase = linkBase;
    }

    protected void marshalContainer(MarshalContext context, Container container, ExtendedXMLStreamWriter writer)
            throws XMLStreamException {
        if (container instanceof Document) {
            // The default namespace is bound before kml is opened, so it is in effect for that
            // element and everything nested in it.
            writer.setDefaultNamespace(KML.NAMESPACE);
            writer.writeStartElement(KML.KML);
            writer.writeStartElement(KML.DOCUMENT);
            // Schemas are emitted first inside Document, in the iteration order of the schema
            // map's values.
            for (Schema schema : ((Document) container).getSchemas().values()) {
                context.marshal(schema, writer);
            }
        }
        else if (container instanceof Folder) {
            writer.writeStartElement(KML.FOLDER);
        }

        if (container.getLookAt() != null) {
            KMLModule.formatLookAt(context, container.getLookAt(), writer);
        }

        // The text elements follow the LookAt, so a container's LookAt comes before its name in
        // the output.
        writer.element(KML.NAME, container.getName());
        writer.element(KML.NAME_FORMAT, container.getNameFormat());
        writer.element(KML.VISIBILITY, container.isVisible() ? "1" : "0");
        writer.element(KML.DESCRIPTION, container.getDescription());

        for (Style style : container.getStyles()) {
            context.marshal(style, writer);
        }

        if (container.getRegion() != null) {
            context.marshal(container.getRegion(), writer);
        }

        // Children come after styles and region and are written in iteration order, with nested
        // containers recursing.
        for (MapObject child : container) {

            if (child instanceof Container)
                marshalContainer(context, (Container) child, writer);
            else if (child instanceof MapFeature)
                marshalFeature(context, (MapFeature) child, writer);
            else throw new MarshalException("Unsupported Object type!");
        }
        // Closes the Folder or Document element opened above.
        writer.writeEndElement();
        // a Document is additionally wrapped in the kml root element
        if (container instanceof Document)
            writer.writeEndElement();
    }

    protected void marshalFeature(MarshalContext context, MapFeature feature, ExtendedXMLStreamWriter writer)
            throws XMLStreamException {
        // The start tag and id attribute come first because StAX only accepts attributes before
        // any child content is written.
        QName tag = featureTagMap.get(feature.getClass());
        writer.writeStartElement(tag);
        String id = feature.getId();
        if (StringUtils.isNotEmpty(id))
            writer.writeAttribute(KML.ID.getLocalPart(), id);
        writer.element(KML.NAME, feature.getName());
        writer.element(KML.NAME_FORMAT, feature.getNameFormat());
        // Visibility is written as "1" or "0", not true or false.
        writer.element(KML.VISIBILITY, feature.isVisible() ? "1" : "0");
        writer.element(KML.DESCRIPTION, feature.getDescription());
        writer.element(KML.STYLE_URL, feature.getStyleUrl());
        writer.element(WMC.SRS, feature.getSRS());
        writer.element(KML.ADDRESS, feature.getAddress());

        if (feature.getLookAt() != null) {
            KMLModule.formatLookAt(context, feature.getLookAt(), writer);
        }

        if (feature instanceof Placemark) {
            Placemark pm = (Placemark) feature;
            MapGeometry geo = pm.getMapGeometry();
            // The geometry goes through format, which passes it to the marshal context unless it
            // is a Container or MapFeature.
            format(context, geo.getGeometry(), writer);
        }

        if (feature instanceof Overlay || feature instanceof NetworkLink) {
            MapLink link = feature.getLink();
            if (link != null)
                marshalLink(context, link, feature, writer);
            Envelope bbox = feature.getBoundingBox();
            context.marshal(bbox, writer);
            if (feature instanceof Overlay) {
                Color color = ((Overlay) feature).getColor();
                if (color != null) {
                    // Example: red 255, green 0, blue 0, alpha 128 gives "800000ff"; each %02x
                    // renders one 0 to 255 component as two lowercase hex digits.
                    int red = color.getRed();
                    int green = color.getGreen();
                    int blue = color.getBlue();
                    int alpha = color.getAlpha();
                    // KML orders color components as alpha, blue, green, red
                    writer
                            .element(KML.COLOR, String.format("%02x%02x%02x%02x", alpha, blue, green, red));
                }
                // Draw order is written for every Overlay, even when its colour is null.
                writer.element(KML.DRAW_ORDER, ((Overlay) feature).getDrawOrder());
            }
        }

        // Region and time are handed to the marshal context only when present, after any link and
        // bounding box.
        if (feature.getRegion() != null) {
            context.marshal(feature.getRegion(), writer);
        }
        if (feature.getTime() != null) {
            context.marshal(feature.getTime(), writer);
        }

        // The Atom extensions add an updated element and an author element holding only a name
        // child, each only when set.
        Entry entry = feature.getAtomExtensions();
        if (entry.getUpdated() != null) {
            writer.element(ATOM.UPDATED, entry.getUpdated());
        }
        if (entry.getAuthor() != null) {
            writer.element(ATOM.AUTHOR).element(ATOM.NAME, entry.getAuthor().getName()).end();
        }

        // Closes the feature element opened from featureTagMap.
        writer.writeEndElement();

    }

    protected void marshalLink(MarshalContext context, MapLink icon, MapFeature feature, ExtendedXMLStreamWriter writer)
            throws XMLStreamException {
        // Overlays get an Icon element and others a Link element, both written by local part only.
        if (feature instanceof Overlay)
            writer.writeStartElement(KML.ICON.getLocalPart());
        else writer.writeStartElement(KML.LINK.getLocalPart());

        writer.element(KML.REFRESH_MODE, Coerce.toString(icon.getRefreshMode()));
        // Refresh interval is written only for onInterval and view refresh time only for onStop,
        // each cast to float before conversion to text.
        if (icon.getRefreshMode() == RefreshMode.onInterval)
            writer.element(KML.REFRESH_INTERVAL, Coerce.toString((float) icon.getRefreshInterval()));

        writer.element(KML.VIEW_REFRESH_MODE, Coerce.toString(icon.getViewRefreshMode()));
        if (icon.getViewRefreshMode() == ViewRefreshMode.onStop)
            writer.element(KML.VIEW_REFRESH_TIME, Coerce.toString((float) icon.getViewRefreshTime()));

        String href = icon.getHref();
        // A non-empty explicit href wins; otherwise the online resource is used, or for the "WMS"
        // service an href computed by computeGetMapHref from the feature's bounding box.
        if (StringUtils.isNotEmpty(href))
            StaxUtils.appendElementWithText(writer, KML.HREF.getLocalPart(), icon.getHref());
        else {
            String computedHref = icon.getOnlineResource();
            if ("WMS".equals(icon.getService())) {
                computedHref = icon.computeGetMapHref(feature.getBoundingBox());
            }
            // relative references are resolved against the link base
            if (computedHref != null && !computedHref.startsWith("http"))
                computedHref = linkBase + computedHref;
            writer.element(KML.HREF, computedHref);
        }

        // The SRS goes inside the link as well as on the feature, and then the link element is
        // closed.
        writer.element(WMC.SRS, feature.getSRS());
        writer.writeEndElement();
    }

    @Override
    public Object format(MarshalContext context, Object object, ExtendedXMLStreamWriter writer) throws MarshalException,
            XMLStreamException {
        if (object instanceof Container) {
            marshalContainer(context, (Container) object, writer);
        }
        else if (object instanceof MapFeature) {
            marshalFeature(context, (MapFeature) object, writer);
        }
        else {
            context.marshal(object, writer);
        }
        // Returns the writer it was given, not any element it created.
        return writer;
    }

}
