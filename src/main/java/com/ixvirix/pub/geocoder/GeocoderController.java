/*
 * Serves geocoding over HTTP GET: it parses the raw query string into a map with lowercased keys,
 * chooses a lookup on the configured Geocoder from those parameters, and writes the resulting page
 * as XML placemarks with OpenSearch totals. A postalcode parameter takes precedence over q. A q
 * made of coordinate pairs becomes points directly, a q shaped like a US ZIP code goes to the
 * postal lookup, and any other q goes to find. The geocoder must be set through setGeocoder before
 * requests arrive, or every GET ends with a 500.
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

import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class GeocoderController extends AbstractController {

	Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Injected through setGeocoder; null until then.
	 */
	private Geocoder geocoder;
		
	/**
	 * Returns null in every case because the response is written or errored directly, leaving
	 * Spring no view to render.
	 */
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if("GET".equals(request.getMethod())) {
			Map<String,String> parameters = new HashMap<String,String>();
			// A request without a query string has no parameters.
			String queryString = StringUtils.defaultString(request.getQueryString());
			// The query string is split on "&" and "=" before each key and value is decoded, so a
			// value containing an encoded "&" or "=" keeps it.
			String[] queryStringParams = queryString.split("&");
			for(String param : queryStringParams) {
				String[] parts = param.split("=");
				// Keys are lowercased and trimmed, and values are kept as sent; a key without a
				// value gets "". If a key repeats, the later value replaces the earlier one.
				if(StringUtils.isNotEmpty(parts[0]))
					parameters.put(URLDecoder.decode(parts[0],"UTF-8").toLowerCase().trim(),parts.length > 1 ? URLDecoder.decode(parts[1],"UTF-8") : "");
			}
			try {
				handleGeoCodeRequest(parameters,response);
			} catch(Throwable t) {
				// Any failure in handling, including the missing-geocoder exception, becomes a 500
				// carrying the exception message.
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,t.getMessage());
			}
		} else {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		}
		return null;
	}
	
	public void handleGeoCodeRequest(Map<String, String> parameters, HttpServletResponse response) throws Exception {
		if(geocoder == null)
			throw new Exception("Service is not configured with a default "+
					Geocoder.class.getCanonicalName()+" implementation");
		// Page size defaults to 10, and a count parameter replaces it.
		int max = 10;
		if(parameters.keySet().contains("count"))
			max = Coerce.toInteger(parameters.get("count"));
		// start offset from the 1-based startPage and the startIndex
		int start = 0;
		// Both startpage and startindex must be present, or start stays 0; e.g. startpage=3,
		// startindex=2 and count=10 give (3-1)*10+2 = 22, and a startpage of 0 or below counts as
		// page 1.
		if(parameters.keySet().contains("startpage")&&parameters.keySet().contains("startindex")) {
			int sp = Math.max(Coerce.toInteger(parameters.get("startpage"))-1,0);
			int si = Coerce.toInteger(parameters.get("startindex"));
			start = (sp*max)+si;
		}
		Page<Placemark> results = null;
		try {
			// A postalcode key wins even when its value is empty.
			if(parameters.keySet().contains("postalcode")) {
				String postal = parameters.get("postalcode");
				results = geocoder.findByPostalCode(postal, start, max);
			} else {
				String query = parameters.get("q");
				// A q made of coordinate pairs is handled by parsePlacemarkFromCoordinates, not by
				// a text or postal search. Without a q, the geocoder is given null and answers an
				// empty page.
				if(query != null && isCoordinates(query)) {
					// Coordinate results ignore start and max.
					results = parsePlacemarkFromCoordinates(query);
				} else if(query != null && isZipCode(query)){
					results = geocoder.findByPostalCode(query, start, max);
				} else {
					results = geocoder.find(query, start, max);
				}
			}
		} catch (Throwable t) {
			log.error("Error querying geocoder, returning empty results",t);
			// A lookup failure ends the request with a 500, and no XML is written.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,t.getMessage());
			return;
		}
		if(results == null)
			results = new Page<Placemark>(Collections.EMPTY_LIST,0);
		// style=FULL also writes the address details
		String style = Coerce.toString(parameters.get("style"),"FULL");
		response.setContentType("text/xml");
		OutputStream out = response.getOutputStream();
		try {
			ExtendedXMLStreamWriter writer = StaxUtils.createExtendedXMLStreamWriter(out);
			writer.setDefaultNamespace(KML.NAMESPACE);
			writer.writeStartElement("GeoCodingResults");
			// Totals come from the page itself, so a coordinate query reports the number of points
			// it parsed.
			writer.writeTextElement(OPENSEARCH.TOTAL_RESULTS, results.getTotalSize(), true);
			writer.writeTextElement(OPENSEARCH.ITEMS_PER_PAGE, results.getPageSize(), true);
			AddressDetailsFormatter adf = new AddressDetailsFormatter();
			for(Placemark p : results) {
				writer.writeStartElement(KML.PLACEMARK);
				writer.writeTextElement(KML.NAME, p.getName(), true);
				writer.writeTextElement(KML.ADDRESS, p.getAddress(), true);
				if("FULL".equals(style)) {
					adf.format(null,p.getAddressDetails(), writer);
				}
				// Every placemark here must carry a MapGeometry; both the geocoder results and the
				// coordinate path set one.
				GeoRSSFormatter.formatGeometry(p.getMapGeometry().getGeometry(), writer);
				writer.writeEndElement();
			}
			writer.writeEndElement();
			// Write errors below are only logged, since part of the body may already have been
			// sent.
			writer.close();
		} catch (Throwable t) {
			log.error("Error writing geocoder response",t);
		}
	}
	
	/**
	 * Accepts five digits, e.g. "77846", or ten characters that split on "-" into exactly two runs
	 * of digits, e.g. "90210-1421" giving "90210" and "1421".
	 */
	protected boolean isZipCode(String str) {
		if(str.length() == 5) {  // i.e. 77846
			for(int i = 0; i < str.length(); i++)
				if(!Character.isDigit(str.charAt(i)))
					return false;
			return true;
		}
		if(str.length() == 10) {  // i.e. 90210-1421
			String[] parts = str.split("-");
			if(parts.length == 2) {
				for(int i = 0; i < parts[0].length(); i++)
					if(!Character.isDigit(parts[0].charAt(i)))
						return false;
				for(int i = 0; i < parts[1].length(); i++)
					if(!Character.isDigit(parts[1].charAt(i)))
						return false;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Commas and runs of whitespace both act as separators, and there must be an even number of
	 * parts, each a number between -180 and 180; e.g. "30.6, -96.3" becomes two parts and passes,
	 * while "77846" is a single part and fails, so the ZIP check runs next.
	 */
	protected boolean isCoordinates(String str) {
		String temp = str.trim();
		temp = temp.replaceAll(",", " ").replaceAll("\\s+", " ");
		String[] parts = temp.split(" ");
		if(parts.length%2 == 0) {
			for(String part: parts) {
				Double coerced = Coerce.toDouble(part,null);
				if(coerced == null)
					return false;
				if(coerced<-180||coerced>180)
					return false;
			}
			return true;
		} else {
			return false;
		}
	}
	
	protected Page<Placemark> parsePlacemarkFromCoordinates(String str) throws Exception {
		str = str.trim();
		str = str.replaceAll(",", " ").replaceAll("\\s+", " ");
		String[] parts = str.split(" ");
		Page<Placemark> results = null;
		// For the Google geocoder only the first pair is sent, swapped and joined as
		// "second,first", as one query string.
		if(geocoder instanceof GoogleGeocoder) {
			if(parts.length >= 2) {
				// swap the coordinate order for the Google geocoder
				results = geocoder.find(parts[1]+","+parts[0]);
			} else {
				results = new Page<Placemark>(Collections.EMPTY_LIST,0);
			}
		} else {
			List<Placemark> places = new ArrayList<Placemark>();
			if(parts.length % 2 == 0) {
				// Each pair becomes one point, taking x from the first number and y from the
				// second, and its name and address are the doubles joined by a comma, e.g. "10 20"
				// gives "10.0,20.0".
				for(int i = 0; i < parts.length; i+=2) {
					double x = Coerce.toDouble(parts[i]);
					double y = Coerce.toDouble(parts[i+1]);
					GeometryFactory factory = new GeometryFactory();
					Point point = factory.createPoint(new Coordinate(x,y));
					MapGeometry geometry = new MapGeometry();
					geometry.setGeometry(point);
					Placemark placemark = new Placemark();
					placemark.setName(x+","+y);
					placemark.setAddress(x+ ","+y);
					placemark.setMapGeometry(geometry);
					places.add(placemark);
				}
			}
			// The total equals the number of points built, since there is no larger result set to
			// page through.
			results = new Page<Placemark>(places,places.size());
		}
		return results;
	}
	
	public void setGeocoder(Geocoder geocoder) {
		this.geocoder = geocoder;
	}

	public Geocoder getGeocoder() {
		return geocoder;
	}
}
