/*
 * Builds a KML DOM tree from the map model: format sends a Container to marshalContainer, a
 * MapFeature to marshalFeature, and any other object back to the marshal context. Containers
 * recurse over their children, so a Document yields a kml root holding a Document element with
 * nested Folders, Placemarks, GroundOverlays and NetworkLinks. Each feature writes its shared text
 * elements, then geometry for a Placemark, or a link, bounding box and colour for overlays and
 * network links. The only instance state is linkBase, which marshalLink prepends to relative
 * hrefs.
 */
package com.ixvirix.pub.kml.xml;

import com.ixvirix.cx.http.RefreshMode;
import com.ixvirix.cx.http.ViewRefreshMode;
import com.ixvirix.cx.wms.WMC;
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
import com.ixvirix.util.Coerce;
import com.ixvirix.util.DOMUtils;
import com.ixvirix.util.StringUtils;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.dom.DomFormatter;
import com.vividsolutions.jts.geom.Envelope;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FeatureDomFormatter extends DomFormatter {

    /**
     * Keyed by exact runtime class, so the lookup in marshalFeature finds a tag only for these
     * three classes and not for their subclasses.
     */
    private static final Map<Class, QName>	featureTagMap	= new HashMap<Class, QName>();
    static {
        featureTagMap.put(Placemark.class, KML.PLACEMARK);
        featureTagMap.put(GroundOverlay.class, KML.GROUND_OVERLAY);
        featureTagMap.put(NetworkLink.class, KML.NETWORK_LINK);
    }
    /**
     * Prefix for hrefs that do not start with "http"; it is joined by plain concatenation, so it
     * has to carry its own trailing separator.
     */
    private String							linkBase	= "";

    public FeatureDomFormatter(String linkBase) {
        super();
        this.linkBase = linkBase;
    }

    protected void marshalContainer(MarshalContext context, Container container, Node parent) {
        Element node = null;
        // A Document is written as two elements, kml carrying the KML namespace as its xmlns
        // attribute and Document inside it, and node ends as the inner one so children land there.
        if (container instanceof Document) {
            node = DOMUtils.appendElement(parent, KML.KML);
            node.setAttribute("xmlns", KML.NAMESPACE);
            node = DOMUtils.appendElement(node, KML.DOCUMENT);
        }
        else if (container instanceof Folder) {
            node = DOMUtils.appendElement(parent, KML.FOLDER);
        }

        // When the container is neither a Document nor a Folder, node stays null and the LookAt
        // goes under parent instead.
        if (container.getLookAt() != null) {
            KMLDOMModule.formatLookAt(context, container.getLookAt(), node != null ? node : parent);
        }

        // Children are written in the container's iteration order; a nested Container recurses, a
        // MapFeature becomes one element, and any other MapObject stops marshalling with a
        // MarshalException.
        for (MapObject child : container) {
            if (child instanceof Container)
                marshalContainer(context, (Container) child, node);
            else if (child instanceof MapFeature)
                marshalFeature(context, (MapFeature) child, node);
            else throw new MarshalException("Unsupported Object type!");
        }
    }

    protected void marshalFeature(MarshalContext context, MapFeature feature, Node parent) {
        // The element name comes from featureTagMap by the feature's class, and the id attribute
        // is set only when the id is non-empty.
        QName tag = featureTagMap.get(feature.getClass());
        Element fnode = DOMUtils.appendElement(parent, tag);
        String id = feature.getId();
        if (StringUtils.isNotEmpty(id))
            fnode.setAttribute(KML.ID.getLocalPart(), id);
        DOMUtils.appendElementWithText(fnode, KML.NAME, feature.getName());
        DOMUtils.appendElementWithText(fnode, KML.NAME_FORMAT, feature.getNameFormat());
        // Visibility is written as "1" or "0", not true or false.
        DOMUtils.appendElementWithText(fnode, KML.VISIBILITY, feature.isVisible() ? "1" : "0");
        DOMUtils.appendElementWithText(fnode, KML.DESCRIPTION, feature.getDescription());
        DOMUtils.appendElementWithText(fnode, KML.STYLE_URL, feature.getStyleUrl());
        DOMUtils.appendElementWithText(fnode, WMC.SRS, feature.getSRS());
        DOMUtils.appendElementWithText(fnode, KML.ADDRESS, feature.getAddress());

        if (feature.getLookAt() != null) {
            KMLDOMModule.formatLookAt(context, feature.getLookAt(), fnode);
        }

        // The geometry goes back through format, which hands anything that is not a Container or
        // MapFeature to the marshal context.
        if (feature instanceof Placemark) {
            Placemark pm = (Placemark) feature;
            MapGeometry geo = pm.getMapGeometry();
            format(context, geo.getGeometry(), fnode);
        }

        // Overlays and network links carry a link and a bounding box; the link is skipped when
        // null, but the bounding box is passed to the context either way.
        if (feature instanceof Overlay || feature instanceof NetworkLink) {
            MapLink link = feature.getLink();
            if (link != null)
                marshalLink(context, link, feature, fnode);
            Envelope bbox = feature.getBoundingBox();
            context.marshal(bbox, fnode);
            if (feature instanceof Overlay) {
                Color color = ((Overlay) feature).getColor();
                if (color != null) {
                    // Each component is two hex digits; alpha 255, blue 128, green 64, red 32
                    // gives "ff804020".
                    int red = color.getRed();
                    int green = color.getGreen();
                    int blue = color.getBlue();
                    int alpha = color.getAlpha();
                    // KML orders color components as alpha, blue, green, red
                    DOMUtils.appendElementWithText(fnode, KML.COLOR, String.format("%02x%02x%02x%02x", alpha, blue, green, red));
                }
            }
        }

    }

    protected void marshalLink(MarshalContext context, MapLink icon, MapFeature feature, Node parent) {
        Element link = null;
        // Overlays get an Icon element and everything else, here network links, a Link element.
        if (feature instanceof Overlay)
            link = DOMUtils.appendElement(parent, KML.ICON);
        else link = DOMUtils.appendElement(parent, KML.LINK);

        DOMUtils.appendElementWithText(link, KML.REFRESH_MODE, Coerce.toString(icon.getRefreshMode()));
        // The interval is written only for onInterval refresh, and below the view refresh time
        // only for onStop, each cast to float before being turned into text.
        if (icon.getRefreshMode() == RefreshMode.onInterval)
            DOMUtils.appendElementWithText(link, KML.REFRESH_INTERVAL, Coerce.toString((float) icon.getRefreshInterval()));

        DOMUtils.appendElementWithText(link, KML.VIEW_REFRESH_MODE, Coerce.toString(icon.getViewRefreshMode()));
        if (icon.getViewRefreshMode() == ViewRefreshMode.onStop)
            DOMUtils.appendElementWithText(link, KML.VIEW_REFRESH_TIME, Coerce.toString((float) icon.getViewRefreshTime()));

        String href = icon.getHref();
        if (StringUtils.isNotEmpty(href))
            DOMUtils.appendElementWithText(link, KML.HREF, icon.getHref());
        else {
            // With no explicit href the link's online resource is used, unless the service is
            // "WMS", in which case computeGetMapHref builds the href from the feature's bounding
            // box.
            String computedHref = icon.getOnlineResource();
            if ("WMS".equals(icon.getService())) {
                computedHref = icon.computeGetMapHref(feature.getBoundingBox());
            }
            // relative references are resolved against the link base
            if (computedHref != null && !computedHref.startsWith("http"))
                computedHref = linkBase + computedHref;
            DOMUtils.appendElementWithText(link, KML.HREF, computedHref);
        }

        // The feature's SRS is written here inside the link as well as on the feature element
        // itself.
        DOMUtils.appendElementWithText(link, WMC.SRS, feature.getSRS());
    }

    @Override
    public Object format(MarshalContext context, Object object, Node parent) throws MarshalException {
        if (object instanceof Container) {
            marshalContainer(context, (Container) object, parent);
        }
        else if (object instanceof MapFeature) {
            marshalFeature(context, (MapFeature) object, parent);
        }
        else {
            context.marshal(object, parent);
        }
        // Returns the parent node it was given, not any element it created.
        return parent;
    }

}
