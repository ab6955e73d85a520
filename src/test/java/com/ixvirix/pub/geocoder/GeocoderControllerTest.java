/*
 * Runs the geocoding through Spring's DispatcherServlet, configured from the webapp directory, and
 * checks that its answer matches the document GeocoderServletTest expects. Each test builds a new
 * dispatcher after the search answer is registered, then sends mock requests to
 * /controller/geocode.
 */
package com.ixvirix.pub.geocoder;

import static org.junit.Assert.assertEquals;

import com.ixvirix.util.DOMUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.w3c.dom.Element;

public class GeocoderControllerTest {

	@Rule
	public ServiceFixture service = new ServiceFixture();

	/**
	 * Built anew in start for each test.
	 */
	DispatcherServlet dispatcher;

	@Before
	public void start() throws Exception {
		service.answers.put("/search", GeocoderServletTest.SEARCH);
		// the dispatcher as web.xml declares it, reading WEB-INF/controller-servlet.xml
		MockServletContext context = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
		dispatcher = new DispatcherServlet();
		// The servlet name given here decides which servlet configuration file the dispatcher
		// loads.
		dispatcher.init(new MockServletConfig(context, "controller"));
	}

	/**
	 * Sets the servlet path and the path info separately, so that the dispatcher's mapping sees
	 * /geocode under /controller.
	 */
	MockHttpServletResponse call(String method, String query) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/controller/geocode");
		request.setServletPath("/controller");
		request.setPathInfo("/geocode");
		request.setQueryString(query);
		MockHttpServletResponse response = new MockHttpServletResponse();
		dispatcher.service(request, response);
		return response;
	}

	@Test
	public void answersTheServletsDocument() throws Exception {
		// The paging arithmetic is the servlet's: startpage 2, startindex 1 and count 2 give
		// startRow 1*2+1 = 3.
		Element root = GeocoderServletTest.results(call("GET", "q=Springfield&count=2&startpage=2&startindex=1"));
		assertEquals("http://ws.geonames.org/search?q=Springfield&startRow=3&maxRows=2&type=xml&style=FULL", service.requests.get(0));
		assertEquals("3", DOMUtils.getChildText(root, "totalResults"));
		Element placemark = DOMUtils.getChild(root, "Placemark");
		assertEquals("Springfield, IL US", DOMUtils.getChildText(placemark, "address"));
		assertEquals("39.8 -89.6", DOMUtils.getChildText(placemark, "point"));

		// a parameter with an empty value takes its default, FULL
		root = GeocoderServletTest.results(call("GET", "q=Springfield&style="));
		assertEquals("4", DOMUtils.getChild(DOMUtils.getChild(root, "Placemark"), "AddressDetails").getAttribute("Accuracy"));

		// Only GET is mapped, so a POST gets 405.
		assertEquals(405, call("POST", "q=Springfield").getStatus());
	}
}
