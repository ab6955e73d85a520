package com.ixvirix.pub.geocoder;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;

/**
 * A local server that the geocoders reach through the JVM proxy properties. It answers each path
 * with the body a test gives, and keeps the URIs it was asked for. It runs for each test it is a
 * rule of.
 */
public class ServiceFixture extends ExternalResource {

	public final Map<String,String> answers = new HashMap<String,String>();
	public final List<String> requests = new ArrayList<String>();
	private HttpServer server;

	@Override
	protected void before() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			String body = answers.get(exchange.getRequestURI().getPath());
			byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@Override
	protected void after() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
