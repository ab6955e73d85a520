package com.ixvirix.pub.kml.xml;

import com.ixvirix.pub.kml.AddressDetails;
import com.ixvirix.pub.kml.AddressPart;
import com.ixvirix.pub.kml.KML;
import com.ixvirix.util.StringUtils;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.stax.StaxFormatter;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Writes AddressDetails with its Accuracy attribute and one Part element per part, for example
 * {@literal <Part type="country" code="US" scheme="ISO 3166-1">United States</Part>}. Null details
 * write nothing, and the context is not used, so it may be null.
 */
public class AddressDetailsFormatter extends StaxFormatter {

	private static final QName ADDRESS_DETAILS = new QName(KML.NAMESPACE, "AddressDetails");
	private static final QName PART = new QName(KML.NAMESPACE, "Part");

	@Override
	public Object format(MarshalContext ctx, Object object, ExtendedXMLStreamWriter writer) throws MarshalException, XMLStreamException {
		AddressDetails details = (AddressDetails)object;
		if(details != null) {
			writer.writeStartElement(ADDRESS_DETAILS);
			writer.writeAttribute("Accuracy", String.valueOf(details.getAccuracy()));
			for(AddressPart part : details.getParts()) {
				writer.writeStartElement(PART);
				writer.writeAttribute("type", part.getType());
				if(part.getCode().getValue() != null) {
					writer.writeAttribute("code", part.getCode().getValue());
				}
				if(StringUtils.isNotEmpty(part.getCode().getScheme())) {
					writer.writeAttribute("scheme", part.getCode().getScheme());
				}
				if(part.getName().getValue() != null) {
					writer.writeCharacters(part.getName().getValue());
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();
		}
		return writer;
	}
}
