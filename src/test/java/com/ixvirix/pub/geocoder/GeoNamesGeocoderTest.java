/*
 * Checks how GeoNamesGeocoder turns the service's XML answers into pages of Placemarks. Each test
 * registers the body that ServiceFixture's local server returns for a request path, runs a search,
 * and then reads the request URIs the fixture recorded. The tests cover a postal search, a place
 * search whose answer holds one unusable entry, and an answer that is cut off partway.
 */
package com.ixvirix.pub.geocoder;

import static org.junit.Assert.assertEquals;

import com.ixvirix.pub.kml.Placemark;
import com.ixvirix.util.Page;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class GeoNamesGeocoderTest {

	/**
	 * As a rule, the fixture starts a fresh server for each test method, so answers and requests
	 * start empty every time.
	 */
	@Rule
	public ServiceFixture service = new ServiceFixture();

	/**
	 * Drains a Page through its forEach into a list; the other geocoder tests in this package call
	 * it too.
	 */
	static List<Placemark> list(Page<Placemark> page) {
		List<Placemark> result = new ArrayList<Placemark>();
		page.forEach(result::add);
		return result;
	}

	@Test
	public void readsPostalResults() throws Exception {
		// Postal answers wrap each match in a code element rather than a geoname.
		service.answers.put("/postalCodeSearch", "<geonames><totalResultsCount>1</totalResultsCount><code>"
			+ "<postalcode>62701</postalcode><name>Springfield</name><lat>39.8</lat><lng>-89.6</lng>"
			+ "<countryCode>US</countryCode><adminCode1>IL</adminCode1><adminName1>Illinois</adminName1>"
			+ "<adminCode2>167</adminCode2><adminName2>Sangamon County</adminName2></code></geonames>");
		Placemark p = list(new GeoNamesGeocoder().findByPostalCode("62701")).get(0);
		// The address is the name, then the first admin code with the postal code, then the
		// country code.
		assertEquals("Springfield, IL 62701 US", p.getAddress());
		assertEquals("62701", p.getAddressDetails().getParts().get(1).getName().getValue());
		// The coordinate's x holds the longitude taken from lng.
		assertEquals(-89.6, p.getMapGeometry().getGeometry().getCoordinate().x, 0);
	}

	@Test
	public void keepsWhatWasReadWhenAnAnswerBreaksOff() throws Exception {
		// the second geoname has no coordinates
		service.answers.put("/search", GeocoderServletTest.SEARCH.replace("</geonames>", "<geoname><name>Bad</name></geoname></geonames>"));
		// A start of 0 and a count of 10 become startRow=0 and maxRows=10 in the request.
		Page<Placemark> page = new GeoNamesGeocoder().findByPlaceName("Springfield", 0, 10);
		// The total comes from totalResultsCount, even though only one placemark survives the
		// read.
		assertEquals(3, page.getTotalSize());
		// list is called twice on the same page, so the page must allow repeated iteration.
		assertEquals(1, list(page).size());
		assertEquals("Springfield", list(page).get(0).getName());
		assertEquals("http://ws.geonames.org/search?name=Springfield&startRow=0&maxRows=10&type=xml&style=FULL", service.requests.get(0));

		// With a truncated answer the geocoder reports a total of 0 and does not throw.
		service.answers.put("/search", "<geonames><totalResultsCount>3</totalRes");
		assertEquals(0, new GeoNamesGeocoder().find("Springfield").getTotalSize());
	}
}
