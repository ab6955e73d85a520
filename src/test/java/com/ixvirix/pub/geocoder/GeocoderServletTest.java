/*
 * Exercises GeocoderServlet directly. Each test builds the servlet from a mock config whose
 * geocoder init parameter names the geocoder class, sends it a mock request, and parses the XML
 * answer. The tests check the result document, how the query is routed to a postal search, a place
 * search or a coordinate lookup, and the error statuses. ServiceFixture serves canned GeoNames
 * answers and records each outgoing request in order.
 */
package com.ixvirix.pub.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvirix.util.DOMUtils;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.w3c.dom.Element;

public class GeocoderServletTest {

	/**
	 * A single match for Springfield with a reported total of 3. The controller and Google tests
	 * reuse this answer.
	 */
	static final String SEARCH = "<geonames><totalResultsCount>3</totalResultsCount>"
		+ "<geoname><name>Springfield</name><lat>39.8</lat><lng>-89.6</lng><countryCode>US</countryCode>"
		+ "<countryName>United States</countryName><adminCode1>IL</adminCode1><adminName1>Illinois</adminName1>"
		+ "<adminCode2>167</adminCode2><adminName2>Sangamon County</adminName2><fcl>P</fcl><fclName>city</fclName>"
		+ "<fcode>PPLA</fcode><fcodeName>seat</fcodeName></geoname></geonames>";

	@Rule
	public ServiceFixture service = new ServiceFixture();

	@Before
	public void start() throws Exception {
		service.answers.put("/search", SEARCH);
		// Postal searches find nothing, so only the routing of those calls is checked.
		service.answers.put("/postalCodeSearch", "<geonames><totalResultsCount>0</totalResultsCount></geonames>");
	}

	/**
	 * The servlet as web.xml declares it at /geonames.
	 */
	static GeocoderServlet servlet(String geocoder) throws Exception {
		// The config is named as in web.xml; init reads the geocoder class name from its init
		// parameters.
		MockServletConfig config = new MockServletConfig("geonames");
		// A null leaves the parameter out, so the servlet has no geocoder; the 500 test relies on
		// this.
		if(geocoder != null) {
			config.addInitParameter("geocoder", geocoder);
		}
		GeocoderServlet servlet = new GeocoderServlet();
		servlet.init(config);
		return servlet;
	}

	/**
	 * Sends a request with the given method and raw query string, and returns the filled mock
	 * response.
	 */
	static MockHttpServletResponse call(GeocoderServlet servlet, String method, String query) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/geonames");
		request.setQueryString(query);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	/**
	 * Asserts a 200 status before parsing, so an error body fails here with the status rather than
	 * failing later as a parse error.
	 */
	static Element results(MockHttpServletResponse response) throws Exception {
		assertEquals(200, response.getStatus());
		return DOMUtils.parseDocument(new ByteArrayInputStream(response.getContentAsByteArray())).getDocumentElement();
	}

	@Test
	public void answersGeoNamesMatchesAsPlacemarks() throws Exception {
		GeocoderServlet servlet = servlet(GeoNamesGeocoder.class.getName());
		Element root = results(call(servlet, "GET", "q=Springfield&count=2&startpage=2&startindex=1"));
		// startpage 2, startindex 1, count 2: start 1*2+1
		assertTrue(service.requests.get(0), service.requests.get(0).startsWith("http://ws.geonames.org/search?q=Springfield&startRow=3&maxRows=2"));
		assertEquals("3", DOMUtils.getChildText(root, "totalResults"));
		// itemsPerPage counts the placemarks actually returned (one), not the count of 2 that was
		// asked for.
		assertEquals("1", DOMUtils.getChildText(root, "itemsPerPage"));
		Element placemark = DOMUtils.getChild(root, "Placemark");
		// Placemarks are written in the KML 2.2 namespace.
		assertEquals("http://earth.google.com/kml/2.2", placemark.getNamespaceURI());
		assertEquals("Springfield", DOMUtils.getChildText(placemark, "name"));
		assertEquals("Springfield, IL US", DOMUtils.getChildText(placemark, "address"));
		assertEquals("4", DOMUtils.getChild(placemark, "AddressDetails").getAttribute("Accuracy"));
		// The full style writes six Part elements under AddressDetails.
		assertEquals(6, DOMUtils.getChildren(DOMUtils.getChild(placemark, "AddressDetails"), "Part").size());
		assertEquals("39.8 -89.6", DOMUtils.getChildText(placemark, "point"));

		// The SHORT style leaves out the admin area names, so the state name never appears.
		assertFalse(results(call(servlet, "GET", "q=Springfield&style=SHORT")).getTextContent().contains("Illinois"));

		// an encoded '&' or '=' stays in the value
		call(servlet, "GET", "q=Smith%20%26%20Sons%3D1&count=2");
		// This is request 2 because the SHORT call was request 1; the decoded value is re-encoded
		// with + for the space and %26 and %3D for & and =.
		assertTrue(service.requests.get(2), service.requests.get(2).startsWith("http://ws.geonames.org/search?q=Smith+%26+Sons%3D1&startRow=0&maxRows=2"));
	}

	@Test
	public void routesPostalCodesAndCoordinates() throws Exception {
		GeocoderServlet servlet = servlet(GeoNamesGeocoder.class.getName());
		// A ZIP+4 in q is routed to the postal search with no explicit postalcode parameter.
		call(servlet, "GET", "q=62701-1234");
		// An explicit postalcode parameter wins over q.
		call(servlet, "GET", "postalcode=62701&q=Springfield");
		assertTrue(service.requests.get(0).contains("postalCodeSearch?postalcode=62701-1234&startRow=0&maxRows=10"));
		assertTrue(service.requests.get(1).contains("postalCodeSearch?postalcode=62701&"));

		// Two coordinate pairs separated by a space become two placemarks without any call to the
		// service, so the request count stays at 2.
		Element root = results(call(servlet, "GET", "q=-96.3,30.6%20-97.7,30.2"));
		assertEquals(2, service.requests.size());
		assertEquals("2", DOMUtils.getChildText(root, "totalResults"));
		Element second = DOMUtils.getChildren(root, "Placemark").get(1);
		// The name keeps the pair as typed, while the point is written latitude first: 30.2 -97.7.
		assertEquals("-97.7,30.2", DOMUtils.getChildText(second, "name"));
		assertEquals("30.2 -97.7", DOMUtils.getChildText(second, "point"));
	}

	@Test
	public void refusesOtherMethodsAndAnswers500WithoutGeocoder() throws Exception {
		assertEquals(405, call(servlet(GeoNamesGeocoder.class.getName()), "POST", "q=Austin").getStatus());
		// Without a geocoder init parameter the servlet answers 500.
		assertEquals(500, call(servlet(null), "GET", "q=Austin").getStatus());
	}

	@Test
	public void detectsZipCodesAndCoordinates() throws Exception {
		// isZipCode and isCoordinates need no init, so the servlet is not initialised here.
		GeocoderServlet servlet = new GeocoderServlet();
		assertTrue(servlet.isZipCode("62701"));
		assertTrue(servlet.isZipCode("62701-1234"));
		assertFalse(servlet.isZipCode("6270a"));
		// Ten characters ending in a letter match neither the 5-digit nor the 5+4 form.
		assertFalse(servlet.isZipCode("627011234x"));
		assertTrue(servlet.isCoordinates("45.5, -122.6"));
		// Exactly two numbers are accepted, a third is refused, and so is a value out of range
		// such as -190.
		assertFalse(servlet.isCoordinates("45.5 -122.6 3"));
		assertFalse(servlet.isCoordinates("45.5 -190"));
		assertFalse(servlet.isCoordinates("Austin TX"));
	}
}
