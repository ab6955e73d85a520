/*
 * Geocodes free-text queries, place names and postal codes by building GeoNames web service URLs,
 * fetching the XML reply through one shared UserAgent, and turning each result element into a
 * Placemark with a point geometry and a list of address parts. The one-argument lookups delegate
 * to their paged forms with start 0 and count 10. Text and name searches share parseSearchResults,
 * which reads geoname elements. Postal searches use parsePostalResults, which reads code elements.
 * setTimeout changes the socket timeout of the agent that every request uses, so it applies to all
 * later lookups.
 */
package com.ixvirix.pub.geocoder;

import com.ixvirix.cx.http.UserAgent;
import com.ixvirix.pub.kml.AddressDetails;
import com.ixvirix.pub.kml.AddressPart;
import com.ixvirix.pub.kml.MapGeometry;
import com.ixvirix.pub.kml.PartValue;
import com.ixvirix.pub.kml.Placemark;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.DOMUtils;
import com.ixvirix.util.Page;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Uses the GeoNames web service for geocoding.
 */
public class GeoNamesGeocoder implements Geocoder {
	
	/**
	 * One agent serves every request; setTimeout reconfigures its HTTP client rather than any
	 * single call.
	 */
	private UserAgent agent = new UserAgent();
	
	private static final String SEARCH_URL = "http://ws.geonames.org/search?";
	private static final String POSTAL_URL = "http://ws.geonames.org/postalCodeSearch?";

	@Override
	public Page<Placemark> find(Object query) throws Exception {
		return find(query,0,10);
	}

	@Override
	public Page<Placemark> findByPlaceName(String name) throws Exception {
		return findByPlaceName(name,0,10);
	}

	@Override
	public Page<Placemark> findByPostalCode(String postal) throws Exception {
		return findByPostalCode(postal,0,10);
	}

	@Override
	public Page<Placemark> find(Object query, int start, int count)
			throws Exception {
		// Only String queries reach the service; any other type, including null, yields an empty
		// page with total 0 that echoes the requested start and count.
		if(query instanceof String) {
			String qstr = "";
			try {
				// Encoding keeps spaces and separators in the query from splitting the URL, e.g.
				// "new york" is sent as new+york.
				qstr = URLEncoder.encode((String)query, "UTF-8");
			} catch(UnsupportedEncodingException uee) {}
			// start and count go into startRow and maxRows unchanged, and the reply is asked for
			// as XML in the FULL style that carries the admin and feature fields read below.
			String url = SEARCH_URL + "q=" + qstr + 
				"&startRow=" + start + "&maxRows=" + count + 
				"&type=xml"+
				"&style=FULL";
			InputStream in = agent.get(url).getResponseStream();
			return parseSearchResults(in);
		}
		return new Page<Placemark>(Collections.EMPTY_LIST,0,start,count);
	}		

	@Override
	public Page<Placemark> findByPlaceName(String name, int start, int count)
			throws Exception {
		// A null name skips encoding, and string concatenation then writes the literal text null
		// into the URL.
		String qname = name == null ? null : URLEncoder.encode(name, "UTF-8");
		String url = SEARCH_URL + "name=" + qname + 
			"&startRow=" + start + "&maxRows=" + count + 
			"&type=xml"+
			"&style=FULL";
		InputStream in = agent.get(url).getResponseStream();
		return parseSearchResults(in);
	}

	@Override
	public Page<Placemark> findByPostalCode(String postal, int start, int count)
			throws Exception {
		String qpostal = postal == null ? null : URLEncoder.encode(postal, "UTF-8");
		String url = POSTAL_URL + "postalcode=" + qpostal + 
			"&startRow=" + start + "&maxRows=" + count + 
			"&type=xml"+
			"&style=FULL";
		InputStream in = agent.get(url).getResponseStream();
		return parsePostalResults(in);
	}
	
	/**
	 * Reads totalResultsCount from the root and builds one Placemark per geoname child, in
	 * document order.
	 */
	private Page<Placemark> parseSearchResults(InputStream in) {
		GeometryFactory geomFactory = new GeometryFactory();
		List<Placemark> results = new ArrayList<Placemark>();
		int hits = 0;
		try {
			Document dom = DOMUtils.parseDocument(in);
			Element root = dom.getDocumentElement();
			// number of hits
			hits = Coerce.toInteger(DOMUtils.getChildText(root, "totalResultsCount"));
			List<Element> geonames = DOMUtils.getChildren(root, "geoname");
			for(Element result : geonames) {
				String placeName = DOMUtils.getChildText(result, "name");
				Double lat = Coerce.toDouble(DOMUtils.getChildText(result, "lat"));
				Double lon = Coerce.toDouble(DOMUtils.getChildText(result, "lng"));
				String countryCode = DOMUtils.getChildText(result, "countryCode");
				String countryName = DOMUtils.getChildText(result, "countryName");
				String stateCode = DOMUtils.getChildText(result, "adminCode1");
				String stateName = DOMUtils.getChildText(result, "adminName1");
				String countyCode = DOMUtils.getChildText(result, "adminCode2");
				String countyName = DOMUtils.getChildText(result, "adminName2");
				String featureClassCode = DOMUtils.getChildText(result, "fcl");
				String featureClassName = DOMUtils.getChildText(result, "fclName");
				String featureCodeCode = DOMUtils.getChildText(result, "fcode");
				String featureCodeName = DOMUtils.getChildText(result, "fcodeName");
				AddressDetails details = new AddressDetails();
				details.setAccuracy(4);
				// state and county codes are labelled as US FIPS codes
				details.getParts().add(new AddressPart(new PartValue(countryCode,"","ISO 3166-1"),new PartValue(countryName),"country"));
				details.getParts().add(new AddressPart(new PartValue(stateCode,"","FIPS PUB 5-2"),new PartValue(stateName),"state"));
				details.getParts().add(new AddressPart(new PartValue(countyCode,"","FIPS PUB 6-4"),new PartValue(countyName),"county"));
				// The place name fills both the code and the name of the city part, since the
				// reply gives no separate code for it.
				details.getParts().add(new AddressPart(new PartValue(placeName),new PartValue(placeName),"city"));
				// The two feature parts keep the service's class and code values, each paired with
				// its readable name.
				details.getParts().add(new AddressPart(new PartValue(featureClassCode),new PartValue(featureClassName),"featureClass"));
				details.getParts().add(new AddressPart(new PartValue(featureCodeCode),new PartValue(featureCodeName),"featureCode"));
				MapGeometry geom = new MapGeometry();
				// JTS coordinates take x before y, so longitude goes first and latitude second.
				geom.setGeometry(geomFactory.createPoint(new Coordinate(lon,lat)));
				Placemark p = new Placemark();
				p.setName(placeName);
				p.setAddress(placeName+", "+stateCode+" "+countryCode);  // good for US, bad elsewhere
				p.setAddressDetails(details);
				p.setMapGeometry(geom);
				results.add(p);
			}
		} catch(Exception e) {
			// return whatever was parsed so far
			System.err.println("Error parsing geocoder results: "+e);
		}
		// hits is the service's total across all pages, not the size of results; it stays 0 if
		// parsing fails before totalResultsCount is read.
		return new Page<Placemark>(results,hits);
	}
	
	/**
	 * Works like parseSearchResults but reads code elements, adds a postal part and has no feature
	 * parts; failures are swallowed without any message.
	 */
	private Page<Placemark> parsePostalResults(InputStream in) {
		GeometryFactory geomFactory = new GeometryFactory();
		List<Placemark> results = new ArrayList<Placemark>();
		int hits = 0;
		try {
			Document dom = DOMUtils.parseDocument(in);
			Element root = dom.getDocumentElement();
			// number of hits
			hits = Coerce.toInteger(DOMUtils.getChildText(root, "totalResultsCount"));
			List<Element> codeResults = DOMUtils.getChildren(root, "code");
			for(Element result : codeResults) {
				String postalCode = DOMUtils.getChildText(result, "postalcode");
				String placeName = DOMUtils.getChildText(result, "name");
				Double lat = Coerce.toDouble(DOMUtils.getChildText(result, "lat"));
				Double lon = Coerce.toDouble(DOMUtils.getChildText(result, "lng"));
				String countryCode = DOMUtils.getChildText(result, "countryCode");
				String stateCode = DOMUtils.getChildText(result, "adminCode1");
				String stateName = DOMUtils.getChildText(result, "adminName1");
				String countyCode = DOMUtils.getChildText(result, "adminCode2");
				String countyName = DOMUtils.getChildText(result, "adminName2");
				AddressDetails details = new AddressDetails();
				details.setAccuracy(4);
				// The postal reply is read without a country name, so the country code stands in
				// as the part's name too.
				details.getParts().add(new AddressPart(new PartValue(countryCode,"","ISO 3166-1"),new PartValue(countryCode),"country"));
				// The postal part's code slot holds the fixed label "postalCode", and the value
				// read from the reply goes in its name slot.
				details.getParts().add(new AddressPart(new PartValue("postalCode"),new PartValue(postalCode),"postal"));
				details.getParts().add(new AddressPart(new PartValue(stateCode,"","FIPS PUB 5-2"),new PartValue(stateName),"state"));
				details.getParts().add(new AddressPart(new PartValue(countyCode,"","FIPS PUB 6-4"),new PartValue(countyName),"county"));
				details.getParts().add(new AddressPart(new PartValue(placeName),new PartValue(placeName),"city"));
				MapGeometry geom = new MapGeometry();
				geom.setGeometry(geomFactory.createPoint(new Coordinate(lon,lat)));
				Placemark p = new Placemark();
				p.setName(placeName);
				// For name "Beverly Hills", state "CA", postal "90210" and country "US" this gives
				// "Beverly Hills, CA 90210 US".
				p.setAddress(placeName+", "+stateCode+" "+postalCode+" "+countryCode);  // good for US, bad elsewhere
				p.setAddressDetails(details);
				p.setMapGeometry(geom);
				results.add(p);
			}
		} catch(Exception e) {
			// return whatever was parsed so far
		}
		return new Page<Placemark>(results,hits);
	}

	@Override
	public void setTimeout(int timeout) {
		// The value is a socket read timeout in milliseconds, as the interface documents, set on
		// the shared client's parameters.
		agent.getHttpClient().getParams().setSoTimeout(timeout);
	}
}
