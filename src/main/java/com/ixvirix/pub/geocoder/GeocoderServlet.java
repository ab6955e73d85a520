/*
 * Answers HTTP GET geocoding requests with an XML document of placemarks, and refuses POST, PUT
 * and DELETE with 405. init loads the Geocoder implementation named by the "geocoder" init
 * parameter once, and every request shares it. doGet turns the raw query string into a map with
 * lowercased keys and passes it to handleGeoCodeRequest. That method picks one lookup (postal
 * code, coordinate text, zip-like text or free text) and streams a GeoCodingResults document. A
 * failed lookup is logged and replaced by an empty page, so an XML body is still written.
 */
package com.ixvirix.pub.geocoder;

import com.ixvirix.pub.atom.OPENSEARCH;
import com.ixvirix.pub.georss.xml.GeoRSSFormatter;
import com.ixvirix.pub.kml.KML;
import com.ixvirix.pub.kml.MapGeometry;
import com.ixvirix.pub.kml.Placemark;
import com.ixvirix.pub.kml.xml.AddressDetailsFormatter;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.Page;
import com.ixvirix.util.StringUtils;
import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.util.stax.StaxUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GeocoderServlet extends HttpServlet {
	Log log = LogFactory.getLog(getClass());
	
	/**
	 * Assigned only in init, so it stays null when the init parameter is empty or the class cannot
	 * be found, instantiated or accessed; handleGeoCodeRequest then answers every request with a
	 * 500.
	 */
	private Geocoder defaultGeocoder;

	public void init() {
		String clsName = getInitParameter("geocoder");
		if(StringUtils.isNotEmpty(clsName)) {
			try {
				Class<?> geocoderClass = Class.forName(clsName);
				if(geocoderClass != null) {
					// newInstance needs a public no-argument constructor; for GoogleGeocoder that
					// constructor registers no key and sets no timeout.
					defaultGeocoder = (Geocoder)geocoderClass.newInstance();
				}
			} catch (ClassNotFoundException cnfe) {
				//not found
			} catch (InstantiationException ie) {
				// not instantiable
			} catch (IllegalAccessException ia) {
				//not visible
			}
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}


	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The map is built from the raw query string rather than the container's parameter
		// parsing, so the splitting and lowercasing rules below decide what each key holds.
		Map<String,String> parameters = new HashMap<String,String>();
		
		// A request without a query string has no parameters.
		String queryString = StringUtils.defaultString(request.getQueryString());
		
		// An empty query string splits into one empty piece, which the isNotEmpty check skips; for
		// example "Q=Portland%20OR&count=5" yields {q=Portland OR, count=5}, and "=x" is dropped.
		String[] queryStringParams = queryString.split("&");
		for(String param : queryStringParams) {
			// Only the text between the first and second '=' is kept as the value. Keys are
			// lowercased and trimmed, but values are not, and a repeated key keeps its last value.
			// Keys and values are decoded as UTF-8 after the split, so an encoded '&' or '='
			// stays in the value.
			String[] parts = param.split("=");
			if(StringUtils.isNotEmpty(parts[0])) {
				parameters.put(URLDecoder.decode(parts[0], "UTF-8").toLowerCase().trim(), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
		}
		
		try {
			// Any Throwable raised while handling becomes a 500 carrying the exception message.
			handleGeoCodeRequest(parameters, response);
		} catch (Throwable t) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage());
		}
	}

	/**
	 * Reads the OpenSearch paging values, runs one lookup against defaultGeocoder, then writes the
	 * totals and one Placemark element per result.
	 */
	public void handleGeoCodeRequest(Map<String,String> parameters, HttpServletResponse response) throws ServletException, IOException {
		if(this.defaultGeocoder == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Service is not configured with a default " + Geocoder.class.getCanonicalName() + " implementation");
			return;
		}
		
		// OpenSearch standard params
		int max = 10;
		if(parameters.keySet().contains("count")){
			// count replaces the default page size of 10 and is also the page size used to turn
			// startpage into an offset.
			max = Coerce.toInteger(parameters.get("count"));
		}
		
		//default to 0-based index
		int start = 0;
		// Both startpage and startindex must be present; startpage is 1-based and clamped at 0
		// after subtracting one, so startpage=3, startindex=2, count=10 gives start 2*10+2=22,
		// while startpage 0 or 1 adds nothing.
		if(parameters.keySet().contains("startpage") && parameters.keySet().contains("startindex")) {
			int startPage = Math.max(Coerce.toInteger(parameters.get("startpage")) - 1, 0);
			int startIndex = Coerce.toInteger(parameters.get("startindex"));
			start = (startPage * max) + startIndex;
		}

		
		Page<Placemark> results = null;
		try {
			// An explicit postalcode parameter takes precedence over q.
			if(parameters.keySet().contains("postalcode")) {
				String postal = parameters.get("postalcode");
				results = defaultGeocoder.findByPostalCode(postal, start, max);
			} else {
				String query = parameters.get("q");
				// Without a q, the geocoder is given null and answers an empty page.
				if(query != null && isCoordinates(query)) {
					results = parsePlacemarkFromCoordinates(query);
				} else if(query != null && isZipCode(query)) {
					results = defaultGeocoder.findByPostalCode(query, start, max);
				} else {
					results = defaultGeocoder.find(query, start, max);
				}
			}
		} catch (Throwable t) {
			// The Throwable is swallowed here, so a geocoder failure reaches the client as an
			// empty result document rather than an error status.
			log.error("Error querying geocoder, returning empty results", t);
		}
		// return something that allows the system to continue working
		if(results == null) {
			results = new Page<Placemark>(Collections.EMPTY_LIST, 0); 
		}
		
		// Only a style equal to "FULL", compared case-sensitively, writes the AddressDetails
		// block; any other value leaves it out.
		String style = Coerce.toString(parameters.get("style"), "FULL");
		
		// The content type is set before getOutputStream so it is in place before any bytes are
		// written.
		response.setContentType("text/xml");
		OutputStream out = response.getOutputStream();
		try {
			ExtendedXMLStreamWriter writer = StaxUtils.createExtendedXMLStreamWriter(out);
	
			writer.setDefaultNamespace(KML.NAMESPACE);
			writer.writeStartElement("GeoCodingResults");
			// totalResults is the full hit count reported by the geocoder, while itemsPerPage is
			// the size of this page.
			writer.writeTextElement(OPENSEARCH.TOTAL_RESULTS, results.getTotalSize(), true);
			writer.writeTextElement(OPENSEARCH.ITEMS_PER_PAGE, results.getPageSize(), true);
		
			AddressDetailsFormatter adf = new AddressDetailsFormatter();
			for(Placemark p : results) {
				writer.writeStartElement(KML.PLACEMARK);
				writer.writeTextElement(KML.NAME, p.getName(), true);
				writer.writeTextElement(KML.ADDRESS, p.getAddress(), true);
				if("FULL".equals(style)) {
					adf.format(null, p.getAddressDetails(), writer);
				}
				GeoRSSFormatter.formatGeometry(p.getMapGeometry().getGeometry(), writer);
				writer.writeEndElement();
			}
			writer.writeEndElement();
			// The root element is closed before close so the document ends well-formed; a failure
			// part-way is only logged, leaving a truncated body.
			writer.close();
		} catch (Throwable t) {
			log.error("Error writing geocoder response", t);
		}
	}

	/**
	 * Accepts five digits, or ten characters that split on '-' into exactly two all-digit parts,
	 * e.g. "97221-1234"; "97221 1234" fails because it has no dash.
	 */
	protected boolean isZipCode(String value) {
		if(value.length() == 5) {
			//might be a zip code
			for(int i=0; i < value.length(); i++) {
				if(!Character.isDigit(value.charAt(i))) {
					return false;
				}
			}
			return true;
		} else if(value.length()==10) {
			//might be zip+4
			String[] parts = value.split("-");
			if(parts.length == 2) {
				for(int i=0; i < parts[0].length(); i++) {
					if(!Character.isDigit(parts[0].charAt(i))) {
						return false;
					}
				}
				for(int i=0; i < parts[1].length(); i++) {
					if(!Character.isDigit(parts[1].charAt(i))) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Commas and whitespace runs collapse to single spaces, then the token count must be even and
	 * every token a number within -180 to 180, e.g. "45.5, -122.6" passes, while "45.5 -122.6 10"
	 * (odd count) and a blank string (one empty token) fail.
	 */
	protected boolean isCoordinates(String text) {
		String temp = text.trim();
		temp = temp.replaceAll(",", " ").replaceAll("\\s+", " ");
		
		String[] parts = temp.split(" ");
		if(parts.length % 2 == 0) {
			for(String part : parts) {
				Double coerced = Coerce.toDouble(part, null);
				if(coerced == null) {
					//not a double
					return false;
				}

				//and a valid double is not necessarily in range.
				if(coerced < -180.0 || coerced > 180.0) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds placemarks straight from coordinate text, except with GoogleGeocoder, where the
	 * reversed first pair is geocoded as text.
	 */
	protected Page<Placemark> parsePlacemarkFromCoordinates(String text) throws Exception {
		text = text.trim();
		text = text.replaceAll(",", " ").replaceAll("\\s+", " ");
		
		String[] parts = text.split(" ");
		
		Page<Placemark> results = null;
		
		if(this.defaultGeocoder instanceof GoogleGeocoder) {
			//the first pair is passed to the text search with its order swapped
			if(parts.length >= 2) {
				// Only the first pair is sent, swapped, through the default find with start 0 and
				// count 10: "45.5 -122.6" becomes the query "-122.6,45.5".
				results = this.defaultGeocoder.find(parts[1] + "," + parts[0]);
			} else {
				results = new Page<Placemark>(Collections.EMPTY_LIST, 0);
			}
		} else {
			List<Placemark> places = new ArrayList<Placemark>();
			if(parts.length%2==0) {
				//support multiple coordinates, each pair read as 'x y'
				for(int i=0; i < parts.length; i+=2) {
					// Each pair reads as x then y, so "45.5 -122.6" yields the point (45.5,
					// -122.6) named "45.5,-122.6".
					double x = Coerce.toDouble(parts[i]);
					double y = Coerce.toDouble(parts[i+1]);
					GeometryFactory factory = new GeometryFactory();
					Point point = factory.createPoint(new Coordinate(x, y));
					MapGeometry geometry = new MapGeometry();
					geometry.setGeometry(point);
					
					// name and address are set to the coordinate text
					Placemark placemark = new Placemark();
					placemark.setName(x + "," + y);
					placemark.setAddress(x + "," + y);
					placemark.setMapGeometry(geometry);
					places.add(placemark);
				}
			} 
			// An odd token count skips the loop and yields an empty page; otherwise the total
			// equals the number of points built.
			results = new Page<Placemark>(places, places.size());
		}
		return results;
	}

}
