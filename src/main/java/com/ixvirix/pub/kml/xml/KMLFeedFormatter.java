/*
 * Turns an Atom feed into KML: a Feed becomes a kml root holding a Document whose name and
 * description come from the feed's title and summary, with one Placemark for each located entry,
 * while any other object is treated as a single Entry.
 */
package com.ixvirix.pub.kml.xml;

import com.ixvirix.pub.atom.ATOM;
import com.ixvirix.pub.atom.Entry;
import com.ixvirix.pub.atom.Feed;
import com.ixvirix.pub.georss.GEORSS;
import com.ixvirix.pub.kml.KML;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.StringUtils;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.util.stax.StaxUtils;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.StaxFormatter;
import com.vividsolutions.jts.geom.Geometry;

import javax.xml.stream.XMLStreamException;

public class KMLFeedFormatter extends StaxFormatter {

    @Override
    public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException {
        if (object instanceof Feed) {
            writer.setDefaultNamespace(KML.NAMESPACE);
            writer.writeStartElement(KML.NAMESPACE, "kml");
            // writeDefaultNamespace puts the xmlns declaration on kml itself, and Document is
            // opened in the same namespace.
            writer.writeDefaultNamespace(KML.NAMESPACE);
            writer.writeStartElement(KML.NAMESPACE, KML.DOCUMENT.getLocalPart());
            Feed feed = (Feed) object;
            String title = Coerce.toString(feed.get(ATOM.TITLE));
            String desc = Coerce.toString(feed.get(ATOM.SUMMARY));
            StaxUtils.appendElementWithText(writer, KML.NAME, title);
            StaxUtils.appendElementWithText(writer, KML.DESCRIPTION, desc);

            // Each feed entry is cast to Entry, so any other element type in the list throws
            // ClassCastException.
            for (Object entry : feed.getEntries()) {
                marshalEntry(ctx, (Entry) entry, writer);
            }
            // Closes Document, then kml.
            writer.writeEndElement();
            writer.writeEndElement();
        }
        else {
            // A non-Feed object has to be an Entry; it is written as a bare Placemark with no kml
            // or Document wrapper.
            marshalEntry(ctx, (Entry) object, writer);
        }
        return writer;
    }

    protected void marshalEntry(MarshalContext ctx, Entry entry, ExtendedXMLStreamWriter writer) throws MarshalException,
            XMLStreamException {
        // entries without a location are skipped
        Geometry where = (Geometry) entry.get(GEORSS.WHERE);
        if (where != null) {
            writer.writeStartElement(KML.PLACEMARK.getLocalPart());
            String title = Coerce.toString(entry.get(ATOM.TITLE));
            String description = Coerce.toString(entry.get(ATOM.SUMMARY));
            String styleUrl = Coerce.toString(entry.get(KML.STYLE_URL));

            StaxUtils.appendElementWithText(writer, KML.NAME.getLocalPart(), title);
            StaxUtils.appendElementWithText(writer, KML.DESCRIPTION.getLocalPart(), description);
            // styleUrl is left out when empty, while name and description are always appended.
            if (StringUtils.isNotEmpty(styleUrl))
                StaxUtils.appendElementWithText(writer, KML.STYLE_URL.getLocalPart(), styleUrl);

            // The geometry is passed to the marshal context after the name, description and style
            // elements, so it follows them inside the Placemark.
            ctx.marshal(where, writer);

            writer.writeEndElement();
        }
    }

}
