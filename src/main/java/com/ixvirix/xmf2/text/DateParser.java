package com.ixvirix.xmf2.text;

import com.ixvirix.xmf2.MarshalException;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Reads a Date from an XML Schema dateTime, the form of Atom dates.
 */
public class DateParser extends TextParser {

	public Object parse(String text) {
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim()).toGregorianCalendar().getTime();
		} catch(DatatypeConfigurationException | IllegalArgumentException e) {
			throw new MarshalException("Not a date: " + text, e);
		}
	}
}
