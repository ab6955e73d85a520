/*
 * Builds the Schema formatter once, in the constructor: the id and name attributes, then a nested
 * SimpleField formatter applied to each item of the simpleFields property.
 */
package com.ixvirix.pub.kml.xml;

import com.ixvirix.pub.kml.KML;
import com.ixvirix.xmf2.stax.DynamicFormatter;
import com.ixvirix.xmf2.text.TextFormatter;

/**
 * Writes a Schema with its SimpleFields.
 */
public class SchemaFormatter extends DynamicFormatter
{
    public SchemaFormatter()
    {
        super(KML.SCHEMA);
        addAttributeFormatter("id", "id");
        addAttributeFormatter("name", "name");
        DynamicFormatter field = new DynamicFormatter(KML.SIMPLE_FIELD);
        field.addAttributeFormatter("name", "name");
        // Field types are written in lower case
        field.addAttributeFormatter("type", "type", new TextFormatter()
        {
            public String format(Object value)
            {
                // The Type constants are capitalised, so toLowerCase turns Uint into uint and Bool
                // into bool.
                return value.toString().toLowerCase();
            }
        });
        field.addTextPropertyFormatter(KML.DISPLAY_NAME, "displayName");
        addPropertyFormatter(field, "simpleFields");
    }
}
