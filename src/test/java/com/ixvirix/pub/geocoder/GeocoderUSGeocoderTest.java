/*
 * Checks that GeocoderUSGeocoder builds its CSV service requests and turns the CSV answer lines
 * into Placemarks. Each line is comma-separated: latitude, longitude, then address fields, where
 * street lines carry one more field than place lines.
 */
package com.ixvirix.pub.geocoder;

import static org.junit.Assert.assertEquals;

import com.ixvirix.pub.kml.Placemark;
import com.ixvirix.util.Page;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class GeocoderUSGeocoderTest {

	@Rule
	public ServiceFixture service = new ServiceFixture();

	@Test
	public void readsStreetAndPlaceLines() throws Exception {
		// The lines end in CRLF and LF, with a blank line between them that must not count as a
		// result.
		service.answers.put("/service/csv/geocode",
			"30.27,-97.74,1100 Congress Ave,Austin,TX,78701\r\n\r\n30.5,-97.68,Round Rock,TX,78664\n");
		// %20 is decoded and a run of spaces collapses to one, so the request carries
		// 1100+Congress+Ave.
		Page<Placemark> page = new GeocoderUSGeocoder().find("1100%20Congress  Ave");
		assertEquals("http://geocoder.us/service/csv/geocode?address=1100+Congress+Ave", service.requests.get(0));
		assertEquals(2, page.getTotalSize());
		List<Placemark> items = GeoNamesGeocoderTest.list(page);
		// A line with a street field yields accuracy 8.
		assertEquals("1100 Congress Ave Austin, TX 78701", items.get(0).getAddress());
		assertEquals(8, items.get(0).getAddressDetails().getAccuracy());
		// A line without a street yields accuracy 4, and its address starts with a space where the
		// street would go.
		assertEquals(" Round Rock, TX 78664", items.get(1).getAddress());
		assertEquals(4, items.get(1).getAddressDetails().getAccuracy());
		assertEquals(-97.68, items.get(1).getMapGeometry().getGeometry().getCoordinate().x, 0);
	}

	@Test
	public void searchesCityStateAndZip() throws Exception {
		service.answers.put("/service/csv/geocode", "39.8,-89.6,Sangamon County,Springfield,IL");
		GeocoderUSGeocoder geocoder = new GeocoderUSGeocoder();
		Placemark p = GeoNamesGeocoderTest.list(geocoder.findByPostalCode("62701")).get(0);
		assertEquals("Springfield, IL", p.getAddress());
		// Part index 2 holds the third CSV field, the county.
		assertEquals("Sangamon County", p.getAddressDetails().getParts().get(2).getName().getValue());

		geocoder.findByPlaceName("Springfield, IL");
		// The text is split at the comma into the city and state parameters.
		assertEquals("http://geocoder.us/service/csv/geocode?city=Springfield&state=IL", service.requests.get(1));
	}
}
