/*
 * Geocodes free-text queries through Google's HTTP geocoding endpoint and turns its XML reply into
 * a page of placemarks. Every lookup kind ends in find(query, start, count), which URL-encodes the
 * text, appends a key from the key list, fetches the reply and hands the stream to
 * parseSearchResults. That method checks the status code, slices the Placemark elements by start
 * and count, and has parsePlacemark build each one from the address text, AddressDetails parts
 * located through getValue, and the point from parsePoint. The agent, key list and geometry
 * factory are per-instance state shared by every request.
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
import com.vividsolutions.jts.geom.Point;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements an interface to the Google Geocoder service.
 * This geocoder takes an address query. 
 * <ul>
 * <li>The find(query, start, count) methods return the slice of the
 * result list between start and start + count.</li>
 * <li>Keys can be assigned to the geocoder; one is picked at random per request.</li>
 * </ul>
 */
public class GoogleGeocoder implements Geocoder {

    private UserAgent agent = new UserAgent();
    /**
     * getKeys returns this list itself and setKeys replaces it; with the no-argument constructor
     * it stays empty, so requests carry an empty key.
     */
    private List<String> keys = new ArrayList<String>();
    
    //shared factory for parsed points
    private GeometryFactory factory = new GeometryFactory();
    
    private static final String SEARCH_URL = "http://maps.google.com/maps/geo?q=";
    private static final String FORMAT = "xml";
    
    public GoogleGeocoder() {
    	
    }
    
    /**
     * Registers one key and sets both HTTP timeouts to 60000 ms.
     */
    public GoogleGeocoder(String key) {
    	getKeys().add(key);
    	setTimeout(1000 * 60);
    }
    
    

	/**
     * Search query could be a regular street address
     * or a location of interest, plus the postal code or 
     * area name.    
     * {@inheritDoc}
     */
	@Override
	public Page<Placemark> find(Object query) throws Exception  {
        // The one-argument lookups all use start 0 and count 10.
        return find(query, 0, 10);
	}
	
    /**
     * Searches for a single place name.
     * {@inheritDoc}
     */
    @Override
    public Page<Placemark> findByPlaceName(String name) throws Exception {
        return findByPlaceName(name, 0, 10);
    }
    
    /**
     * Searches for a single postal code
     * {@inheritDoc}
     */
    @Override
    public Page<Placemark> findByPostalCode(String postal) throws Exception {
        return findByPostalCode(postal, 0, 10);
    }

    /**
     * A regular free text query is supported by this 
     * service. 
     * @param query specify a place name like Portland (or) a postal code like 97221
     * {@inheritDoc}
     */
    @Override
    public Page<Placemark> find(Object query, int start, int count) throws Exception {
	    // A non-String query makes no request and returns an empty page that carries start and
	    // count.
	    if(query instanceof String) {
	        String qstr = "";
	        try {
				qstr = URLEncoder.encode((String)query, "UTF-8");
			} catch (UnsupportedEncodingException ueex) {
				//UTF-8 is always supported.
			}
            // URLEncoder turns spaces into '+', so "Portland OR" is sent as q=Portland+OR; a key
            // is chosen again on every request.
            String url = SEARCH_URL + qstr + "&output=" + FORMAT + "&key=" + getRandomKey();
            InputStream in = agent.get(url).getResponseStream();
            if(in == null) {
            	// A missing response stream becomes an exception; the servlet logs it and answers
            	// with an empty page.
            	throw new Exception("Geo-location failed or timed out, please try again");
            }
            return parseSearchResults(in, start, count);
        } else {
            return new Page<Placemark>(Collections.EMPTY_LIST, 0, start, count);
        }
    }
    
    /**
     * Matches text to the query options.
     * {@inheritDoc}
     */
    @Override
    public Page<Placemark> findByPlaceName(String name, int start, int count) throws Exception {
        // Place names and postal codes go to the same free-text search, so
        // findByPostalCode("97221") sends q=97221.
        return find(name, start, count);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Page<Placemark> findByPostalCode(String postal, int start, int count) throws Exception {
        return find(postal, start, count);
    }
    
    /**
     * Parses the XML response into a page of placemarks,
     * keeping the entries from start up to start + count.
     */
    private Page<Placemark> parseSearchResults(InputStream in, int start, int count) {
        List<Placemark> results = new ArrayList<Placemark>();
        int hits = 0;
        try {
            Document dom = DOMUtils.parseDocument(in);
            Element root = dom.getDocumentElement();
            Element resp = DOMUtils.getChild(root, "Response");
            Element status = DOMUtils.getChild(resp, "Status");
            // A missing or non-numeric status code counts as 500, and any code other than 200
            // returns an empty page with total 0.
            int code = Coerce.toInteger(DOMUtils.getChildText(status, "code"), 500);
            if(code != 200) {
            	//something went wrong... no results
            	return new Page<Placemark>(results, hits);
            }
            List<Element> placemarks = DOMUtils.getChildren(resp, "Placemark");
            hits = placemarks.size();
            for(int i=start; i < Math.min(hits, start+count); i++) {
        		Element result = placemarks.get(i);
        		Placemark placemark = parsePlacemark(result);
        		// An entry that parsePlacemark cannot build is dropped, so the page can hold fewer
        		// items than the slice while the total is unchanged.
        		if(placemark != null) {
        			results.add(placemark);
        		}
            }
        } catch (Exception e) {
            // On a parse error the placemarks gathered so far are still returned with the hit
            // count reached.
            System.err.println("Error parsing geocoder results: " + e);
        }
        return new Page<Placemark>(results, hits);
    }
    
    /**
     * Any Throwable, such as a placemark with no AddressDetails child, leaves the result null and
     * the caller skips it.
     */
    protected Placemark parsePlacemark(Element placemarkNode) {
    	Placemark result = null;
    	
    	try {
	    	String name = DOMUtils.getChildText(placemarkNode, "address");
	    	Element ad = DOMUtils.getChild(placemarkNode, "AddressDetails");
			int accuracy = Coerce.toInteger(ad.getAttribute("Accuracy"));
			
			AddressDetails details = new AddressDetails();
			details.setAccuracy(accuracy);
			
			// Every part lookup uses the namespace of the AddressDetails element, and each part is
			// added only when found, in the order country, state, county, city, street, postal.
			String adNS = ad.getNamespaceURI();
			String countryCode = getValue(placemarkNode, adNS, "Country", "CountryNameCode");
			if(countryCode!=null) {
				details.getParts().add(new AddressPart(new PartValue(countryCode,"","ISO 3166-1"),new PartValue(countryCode),"country"));
			}
			String stateCode = getValue(placemarkNode, adNS, "AdministrativeArea","AdministrativeAreaName");
			if(stateCode!=null) {
				details.getParts().add(new AddressPart(new PartValue(stateCode,"","FIPS PUB 5-2"),new PartValue(stateCode),"state"));
			}
			String countyName = getValue(placemarkNode, adNS, "SubAdministrativeArea", "SubAdministrativeAreaName");
			if(countyName!=null) {
				details.getParts().add(new AddressPart(new PartValue(countyName,"",""),new PartValue(countyName),"county"));
			}
			String townName = getValue(placemarkNode, adNS, "Locality", "LocalityName");
			if(townName!=null) {
				details.getParts().add(new AddressPart(new PartValue(townName),new PartValue(townName),"city"));
			}
			String streetName = getValue(placemarkNode, adNS, "Thoroughfare", "ThoroughfareName");
			if(streetName!=null) {
				details.getParts().add(new AddressPart(new PartValue(streetName),new PartValue(streetName),"street"));
			}
			//how to label "zip+4" aka ZIP code extensions?
			String zipcode = getValue(placemarkNode, adNS, "PostalCode", "PostalCodeNumber");
			if(zipcode!=null) {
				details.getParts().add(new AddressPart(new PartValue(zipcode),new PartValue(zipcode),"postal"));
			}
			
	    	MapGeometry geom = new MapGeometry();
	    	// parsePoint returns null when there is no Point child, leaving the geometry empty.
	    	geom.setGeometry(parsePoint(placemarkNode));
	    	
	    	result = new Placemark();
	    	result.setName(name);
	    	result.setAddress(name);
	    	result.setAddressDetails(details);
	    	result.setMapGeometry(geom);
    	} catch (Throwable t) {
    		
    	}
    	return result;
    }
    
    /**
     * Returns the child text of subTagName under the first matching tagName element, or null when
     * that element is absent.
     */
    protected String getValue(Element parent, String ns, String tagName, String subTagName) {
    	String result = null;
    	Element elem = getFirstElement(parent, ns, tagName);
    	if(elem != null) {
    		result = DOMUtils.getChildText(elem, subTagName);
    	}
    	return result;
    }
    
    /**
     * The coordinates text is split on commas, the first value becoming x and the second y, so
     * "-122.68,45.52,0" gives (-122.68, 45.52) and the third value is ignored.
     */
    protected Point parsePoint(Element parent) {
    	Point result = null;
    	Element point = DOMUtils.getChild(parent, "Point");
    	if(point != null) {
    		String coordStr = DOMUtils.getChildText(point, "coordinates");
    		String[] coords = coordStr.split(",");
    		result = factory.createPoint(new Coordinate(Coerce.toDouble(coords[0]), Coerce.toDouble(coords[1])));
    	}
    	return result;
    }
    
    /**
     * With several keys each is picked with equal chance from a new Random; with one key it is
     * always used; with none an empty key is sent.
     */
    protected String getRandomKey() {
    	int max = getKeys().size();
    	if(max > 1) {
	    	Random rand = new Random();
	    	int index = rand.nextInt(max);
	    	return getKeys().get(index);
    	} else if(!getKeys().isEmpty()) {
    		return getKeys().get(0);
    	} else {
    		return "";
    	}
    }
    
    protected Element getFirstElement(Element parent, String ns, String tagName) {
    	Element result = null;
    	// getElementsByTagNameNS searches all descendants in document order, not just direct
    	// children, so the first match may sit at any depth.
    	NodeList list = parent.getElementsByTagNameNS(ns, tagName);
    	if(list.getLength() > 0) {
    		result = (Element)list.item(0);
    	}
    	return result;
    }

	/**
	 * Stores the caller's list itself, so later changes the caller makes to it affect which keys
	 * are used.
	 */
	public void setKeys(List<String> keys) {
		this.keys = keys;
	}

	public List<String> getKeys() {
		return keys;
	}

	/**
	 * Timeouts are in milliseconds: the socket read timeout and the wait for a connection from the
	 * HttpClient connection manager both get this value.
	 */
	@Override
	public void setTimeout(int timeout) {
	    agent.getHttpClient().getParams().setSoTimeout(timeout);
	    agent.getHttpClient().getParams().setConnectionManagerTimeout(timeout);
	}
}
