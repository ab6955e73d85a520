/*
 * Checks GoogleGeocoder against KML 2.0 geocoder answers served by ServiceFixture. The tests cover
 * request building with one of several keys, reading AddressDetails into typed parts, slicing the
 * results by start and count, dropping placemarks without details, handling a non-200 status, and
 * the servlet swapping coordinates for a reverse lookup.
 */
package com.ixvirix.pub.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvirix.pub.kml.Placemark;
import com.ixvirix.util.Page;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class GoogleGeocoderTest {

	/**
	 * One match whose AddressDetails nest country, state, city and street in the xAL namespace;
	 * coordinates are longitude, latitude, altitude.
	 */
	static final String AUSTIN = "<Placemark><address>1100 Congress Ave, Austin, TX</address>"
		+ "<AddressDetails Accuracy=\"8\" xmlns=\"urn:oasis:names:tc:ciq:xsdschema:xAL:2.0\"><Country><CountryNameCode>US</CountryNameCode>"
		+ "<AdministrativeArea><AdministrativeAreaName>TX</AdministrativeAreaName><Locality><LocalityName>Austin</LocalityName>"
		+ "<Thoroughfare><ThoroughfareName>1100 Congress Ave</ThoroughfareName></Thoroughfare></Locality></AdministrativeArea>"
		+ "</Country></AddressDetails><Point><coordinates>-97.74,30.27,0</coordinates></Point></Placemark>";

	@Rule
	public ServiceFixture service = new ServiceFixture();

	/**
	 * Wraps placemarks in a Response whose Status code the geocoder checks.
	 */
	static String answer(int status, String placemarks) {
		return "<kml xmlns=\"http://earth.google.com/kml/2.0\"><Response><Status><code>" + status + "</code></Status>"
			+ placemarks + "</Response></kml>";
	}

	@Test
	public void findsPlacemarksWithOneOfItsKeys() throws Exception {
		service.answers.put("/maps/geo", answer(200, AUSTIN));
		GoogleGeocoder geocoder = new GoogleGeocoder("k1");
		// With two keys the request may carry either, so the assertion below accepts k1 or k2.
		geocoder.getKeys().add("k2");
		Placemark p = GeoNamesGeocoderTest.list(geocoder.find("Austin TX")).get(0);
		assertTrue(service.requests.get(0), service.requests.get(0).matches("http://maps.google.com/maps/geo\\?q=Austin\\+TX&output=xml&key=k[12]"));
		assertEquals("1100 Congress Ave, Austin, TX", p.getName());
		assertEquals(8, p.getAddressDetails().getAccuracy());
		// The part types follow the nesting of Country, AdministrativeArea, Locality and
		// Thoroughfare.
		List<String> types = Arrays.asList("country", "state", "city", "street");
		for(int i = 0; i < types.size(); i++) {
			assertEquals(types.get(i), p.getAddressDetails().getParts().get(i).getType());
		}
		// y is the latitude, the second number in coordinates.
		assertEquals(30.27, p.getMapGeometry().getGeometry().getCoordinate().y, 0);
	}

	@Test
	public void slicesTheAnswerAndDropsPlacemarksWithoutDetails() throws Exception {
		// A placemark with no AddressDetails, which the geocoder drops.
		String bare = "<Placemark><address>nowhere</address></Placemark>";
		service.answers.put("/maps/geo", answer(200, AUSTIN + bare + AUSTIN.replace("Austin", "Round Rock")));
		// Start 1 and count 5 take the bare entry and Round Rock; the bare one is dropped, leaving
		// one item while the total still counts all three.
		Page<Placemark> page = new GoogleGeocoder().find("Congress", 1, 5);
		assertEquals(3, page.getTotalSize());
		List<Placemark> items = GeoNamesGeocoderTest.list(page);
		assertEquals(1, items.size());
		assertEquals("1100 Congress Ave, Round Rock, TX", items.get(0).getName());

		service.answers.put("/maps/geo", answer(602, AUSTIN));
		// Any status other than 200 gives an empty page with total 0.
		assertEquals(0, new GoogleGeocoder().find("Atlantis").getTotalSize());
	}

	@Test
	public void servletSendsCoordinatesSwappedToTheReverseLookup() throws Exception {
		service.answers.put("/maps/geo", answer(200, AUSTIN));
		GeocoderServlet servlet = GeocoderServletTest.servlet(GoogleGeocoder.class.getName());
		// The servlet sees longitude then latitude and sends latitude,longitude, with the comma
		// encoded as %2C.
		GeocoderServletTest.call(servlet, "GET", "q=-97.74%2030.27");
		assertTrue(service.requests.get(0), service.requests.get(0).startsWith("http://maps.google.com/maps/geo?q=30.27%2C-97.74&"));
	}
}
