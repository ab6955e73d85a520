/*
 * Builds, in its constructor, a tree of formatters for a Style: each of the four sub-style
 * properties gets a color-style formatter from getColorStyleFormatter, and the icon style is
 * extended with Icon and hotSpot children.
 */
package com.ixvirix.pub.kml.xml;

import com.ixvirix.pub.kml.KML;
import com.ixvirix.xmf2.stax.DynamicFormatter;

import javax.xml.namespace.QName;

/**
 * Writes a Style with its line, polygon, icon and label styles.
 */
public class StyleFormatter extends DynamicFormatter
{
    public StyleFormatter()
    {
        super(KML.STYLE);
        addAttributeFormatter("id", "id");
        // Each extra property name doubles as the KML element name, so width is written as a width
        // element.
        addPropertyFormatter(getColorStyleFormatter(KML.LINE_STYLE, "width"), "lineStyle");
        addPropertyFormatter(getColorStyleFormatter(KML.POLY_STYLE, "fill", "outline"), "polyStyle");

        DynamicFormatter iconStyle = getColorStyleFormatter(KML.ICON_STYLE, "scale", "heading");
        DynamicFormatter icon = new DynamicFormatter(KML.ICON);
        icon.addTextPropertyFormatter(KML.HREF, "href");
        // IconStyle holds href and the hot spot's offsets and units as its own fields, with no
        // nested object, so Icon and hotSpot are added with addFormatter instead of being tied to
        // a property.
        iconStyle.addFormatter(icon);
        DynamicFormatter hotSpot = new DynamicFormatter(KML.HOT_SPOT);
        hotSpot.addAttributeFormatter("xoffset", "x");
        hotSpot.addAttributeFormatter("yoffset", "y");
        hotSpot.addAttributeFormatter("xunits", "xunits");
        hotSpot.addAttributeFormatter("yunits", "yunits");
        iconStyle.addFormatter(hotSpot);
        addPropertyFormatter(iconStyle, "iconStyle");

        addPropertyFormatter(getColorStyleFormatter(KML.LABEL_STYLE, "scale"), "labelStyle");
    }

    /**
     * The id, color and color mode of a color style, then each named property as the element of
     * the same name.
     */
    private static DynamicFormatter getColorStyleFormatter(QName tag, String... properties)
    {
        DynamicFormatter result = new DynamicFormatter(tag);
        result.addAttributeFormatter("id", "id");
        result.addTextPropertyFormatter(KML.COLOR, "colorString");
        result.addTextPropertyFormatter(KML.COLOR_MODE, "colorMode");
        // Extra properties follow color and colorMode, in the order given.
        for (String property : properties) {
            result.addTextPropertyFormatter(new QName(KML.NAMESPACE, property), property);
        }
        return result;
    }
}
