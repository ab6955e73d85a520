package com.ixvirix.pub.geocoder;

import com.ixvirix.cx.http.UserAgent;
import com.ixvirix.pub.kml.AddressDetails;
import com.ixvirix.pub.kml.AddressPart;
import com.ixvirix.pub.kml.MapGeometry;
import com.ixvirix.pub.kml.PartValue;
import com.ixvirix.pub.kml.Placemark;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.Page;
import com.ixvirix.util.StringUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements an interface to 
 * the Geocoder.us CSV geocoder service.
 */
public class GeocoderUSGeocoder implements Geocoder {
    
    /**
     * Each instance has its own agent, and setTimeout only affects that instance.
     */
    private UserAgent agent = new UserAgent();

	private static final String SEARCH_URL = "http://geocoder.us/service/csv/geocode?"; 
    
    /**
     * Returns a geocoded result set for an address query.
     * @see #find(Object, int, int)
     * {@inheritDoc}
     */
	@Override
	public Page<Placemark> find(Object query) throws Exception  {
        return find(query, 0, 10);
	}
	
    /**
     * Returns a geocoded result set for a place name.
     * @see #findByPlaceName(String, int, int)
     * @see #findByPostalCode(String)
     * @param name a name like 'Portland' or 'Portland, OR'
     * {@inheritDoc}
     */
    @Override
    public Page<Placemark> findByPlaceName(String name) throws Exception {
        return findByPlaceName(name, 0, 10);
    }
    
    /**
     * Returns a geocoded result set for a postal code.
     * The record contains AddressDetails.
     * @see #findByPlaceName(String, int, int)
     * @see #findByPostalCode(String, int, int)
     * @param postal a 5-character or a full zip code
     * {@inheritDoc}
     */
    @Override
    public Page<Placemark> findByPostalCode(String postal) throws Exception {
        return findByPostalCode(postal, 0, 10);
    }

    /**
     * Sends a String query to the service as an address search;
     * any other query type gives an empty page.
     * @see #findByPlaceName(String, int, int)
     * @see #findByPostalCode(String, int, int)
     * {@inheritDoc}
     */
    @Override
    public Page<Placemark> find(Object query, int start, int count) throws Exception {
	    // Spaces already encoded as "%20" are turned back into spaces first, so they are not
	    // encoded twice as "%2520". start and count are not applied to the service's lines. Every
	    // line is returned.
	    if(query instanceof String) {
	    	String qstr = (String)query;
	    	qstr = qstr.replaceAll("%20", " ");
	    	qstr = qstr.replaceAll("\\s+", " ");
            String url = SEARCH_URL + "address=" + URLEncoder.encode(qstr, "UTF-8");
            String text = agent.get(url).getResponseText();
            return parseSearchResults(text);
        } else {
            // A non-String query gives an empty page and makes no request.
            return new Page<Placemark>(Collections.EMPTY_LIST, 0, start, count);
        }
    }
    
    /**
     * Splits the name at the comma into city and state
     * and searches by both.
     * {@inheritDoc}
     */
    @Override
    public Page<Placemark> findByPlaceName(String name, int start, int count) throws Exception {
        // "Portland, OR" gives city "Portland" and state "OR". Without a comma the state is empty.
        // With more than one comma, the whole trimmed name becomes the city.
        String cityName = "";
        String stateName = "";
        
    	name = name.trim();
    	String[] parts = name.split(",");
    	if(parts.length == 2) {
    		cityName = parts[0].trim();
    		stateName = parts[1].trim();
    	} else if(parts.length == 1) {
    		cityName = parts[0].trim();
    	} else {
    		cityName = name;
    	}
    	String url = SEARCH_URL + "city=" + URLEncoder.encode(cityName, "UTF-8") + "&state=" + URLEncoder.encode(stateName, "UTF-8");
        String text = agent.get(url).getResponseText();
        return parseSearchResults(text);
    }
    
    /**
     * Searches by zip code.
     * {@inheritDoc}
     */
    @Override
    public Page<Placemark> findByPostalCode(String postal, int start, int count) throws Exception {
        // start and count are unused, and the postal code is sent as given.
        String url = SEARCH_URL + "zip=" + URLEncoder.encode(postal, "UTF-8");
        String text = agent.get(url).getResponseText();
        return parsePostalResults(text);
    }
    
    /**
     * Parses the CSV lines of an address or city search
     * into a page of placemarks with address details and points.
     */
    private Page<Placemark> parseSearchResults(String text) {
    	GeometryFactory geomFactory = new GeometryFactory();
        List<Placemark> results = new ArrayList<Placemark>();
        int hits = 0;
        try {
            // CR becomes LF and runs of line breaks collapse, so each line is one record:
            // "a\r\n\r\nb" becomes "a\nb".
            text = text.replaceAll("\\r", "\n");
            text = text.replaceAll("\\n+", "\n");
        	
        	String[] lines = text.split("\\n");
            // hits counts every line, including any that fail to parse.
            hits = lines.length;
            for(String line : lines) {
            	String[] parts = line.split(",");
            	//if have street address:[lat,lon,st_address,city, state, zip] 
            	String street = "";
            	String countryCode = "US";
                String countryName = "United States";
            	String placeName;
                String stateName;
                String postalCode;
            	// CSV gives latitude first. A line with fewer than five fields throws, which ends
            	// parsing but keeps the records already read.
            	Double lat = Coerce.toDouble(parts[0]);
            	Double lon = Coerce.toDouble(parts[1]);
            	// Six fields mean a street result. Otherwise the line is read as [lat, lon, city,
            	// state, zip].
            	if(parts.length == 6) {
	            	street = parts[2].trim();
	            	placeName = parts[3].trim();
	            	stateName = parts[4].trim();
	            	postalCode = parts[5].trim();
            	} else {
            		placeName = parts[2].trim();
            		stateName = parts[3].trim();
            		postalCode = parts[4].trim();
            	}

            	// street results get accuracy 8, others 4
    			AddressDetails details = new AddressDetails();
    			details.setAccuracy(parts.length==6?8:4);
                details.getParts().add(new AddressPart(new PartValue(countryCode,"","ISO 3166-1"),new PartValue(countryName),"country"));
				details.getParts().add(new AddressPart(new PartValue(stateName,"","FIPS PUB 5-2"),new PartValue(stateName),"state"));
				details.getParts().add(new AddressPart(new PartValue(placeName),new PartValue(placeName),"city"));
				details.getParts().add(new AddressPart(new PartValue("postalCode"),new PartValue(postalCode),"postal"));
				if(StringUtils.isNotEmpty(street)) {
					details.getParts().add(new AddressPart(new PartValue("streetCode"),new PartValue(street),"street"));
				}
				
            	MapGeometry geom = new MapGeometry();
            	// Coordinate is (x, y), so longitude goes first.
            	geom.setGeometry(geomFactory.createPoint(new Coordinate(lon, lat)));
            	
            	// With no street the address starts with a space: " Portland, OR 97201".
            	String address = street + " " + placeName + ", " + stateName + " " + postalCode;
            	Placemark p = new Placemark();
            	p.setName(placeName);
            	p.setAddress(address);
            	p.setAddressDetails(details);
            	p.setMapGeometry(geom);
            	results.add(p);
            }
        } catch (Exception e) {
            System.err.println("Error parsing geocoder results: " + e);
        }
        return new Page<Placemark>(results, hits);
    }
    
    /**
     * Parses the CSV lines of a zip code search
     * into a page of placemarks with address details and points.
     */
    private Page<Placemark> parsePostalResults(String text) {
    	// Unlike parseSearchResults, nothing is caught here, so a short or non-numeric line throws
    	// out to the caller.
    	GeometryFactory geomFactory = new GeometryFactory();
        List<Placemark> results = new ArrayList<Placemark>();
        int hits = 0;
    	text = text.replaceAll("\\r", "\n");
    	text = text.replaceAll("\\n+", "\n");
        
        String[] lines = text.split("\\n");
        hits = lines.length;
        for(String line : lines) {
        	String[] parts = line.split(",");
        	//read as [lat, lon, county, place, state]
        	Double lat = Coerce.toDouble(parts[0]);
        	Double lon = Coerce.toDouble(parts[1]);
        	String countyName = parts[2].trim();
        	String placeName = parts[3].trim();
        	String stateName = parts[4].trim();
            String countryCode = "US";
            String countryName = "United States";
        	
			AddressDetails details = new AddressDetails();
			details.setAccuracy(4);
            details.getParts().add(new AddressPart(new PartValue(countryCode,"","ISO 3166-1"),new PartValue(countryName),"country"));
			details.getParts().add(new AddressPart(new PartValue(stateName,"","FIPS PUB 5-2"),new PartValue(stateName),"state"));
			// The county code is left empty.
			details.getParts().add(new AddressPart(new PartValue("","","FIPS PUB 6-4"),new PartValue(countyName),"county"));
			details.getParts().add(new AddressPart(new PartValue(placeName),new PartValue(placeName),"city"));

			MapGeometry geom = new MapGeometry();
            geom.setGeometry(geomFactory.createPoint(new Coordinate(lon, lat)));

            Placemark p = new Placemark();
        	p.setName(placeName);
        	// No postal part is added, and the address is just "place, state".
        	p.setAddress(placeName + ", " + stateName);
        	p.setAddressDetails(details);
        	p.setMapGeometry(geom);
        	results.add(p);
        }
        return new Page<Placemark>(results, hits);
    }

	@Override
	public void setTimeout(int timeout) {
	    // Sets only the socket read timeout. With HttpClient this is in milliseconds.
	    agent.getHttpClient().getParams().setSoTimeout(timeout);
	}

}
