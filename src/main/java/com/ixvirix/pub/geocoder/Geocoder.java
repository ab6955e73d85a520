package com.ixvirix.pub.geocoder;

import com.ixvirix.pub.kml.Placemark;
import com.ixvirix.util.Page;

/**
 * Contract for geocoding back ends. In the three-argument forms, start is a row offset and count
 * is the page size. The returned Page's total can exceed the number of items it holds, and the
 * one-argument forms use the implementation's default page.
 */
public interface Geocoder {
	
	/**
	 * Set socket timeout in milliseconds.
	 * @param timeout timeout in milliseconds
	 */
	public void setTimeout(int timeout);
	
	/**
	 * Find a Placemark based on the given query, e.g. a String
	 * containing an address or place name.
	 * @param query query object
	 * @return a collection of Placemark objects or an empty response if none were found
	 */
	public Page<Placemark> find(Object query) throws Exception;

	/**
	 * Find a Placemark based on the given place name.
	 * @param name place name
	 * @return a collection of Placemark objects or an empty response if none were found
	 */
	public Page<Placemark> findByPlaceName(String name) throws Exception;
	
	/**
	 * Find a Placemark based on the given postal code (e.g. zip code).
	 * @param postal postal code (e.g. zip code)
	 * @return a collection of Placemark objects or an empty response if none were found
	 */
	public Page<Placemark> findByPostalCode(String postal) throws Exception;
	
	/**
	 * Find a Placemark based on the given query, e.g. a String
	 * containing an address or place name.
	 * @param query query object
	 * @param start start index
	 * @param count maximum items per page
	 * @return a collection of Placemark objects or an empty collection if none were found
	 */
	public Page<Placemark> find(Object query, int start, int count) throws Exception;

	/**
	 * Find a Placemark based on the given place name.
	 * @param name place name
	 * @param start start index
	 * @param count maximum items per page
	 * @return a collection of Placemark objects or an empty collection if none were found
	 */
	public Page<Placemark> findByPlaceName(String name, int start, int count) throws Exception;
	
	/**
	 * Find a Placemark based on the given postal code (e.g. zip code).
	 * @param postal postal code (e.g. zip code)
	 * @param start start index
	 * @param count maximum items per page
	 * @return a collection of Placemark objects or an empty collection if none were found
	 */
	public Page<Placemark> findByPostalCode(String postal, int start, int count) throws Exception;
}
