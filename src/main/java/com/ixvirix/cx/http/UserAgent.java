package com.ixvirix.cx.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Makes HTTP GET requests through one HttpClient of its own. When the JVM's http.proxyHost and
 * http.proxyPort properties are set, the requests go through that proxy.
 */
public class UserAgent {

	private HttpClient httpClient = new HttpClient();

	/**
	 * The body of a response; both forms are null when the request failed or timed out.
	 */
	public static class Response {
		private byte[] body;

		Response(byte[] body) {
			this.body = body;
		}

		public InputStream getResponseStream() {
			return body == null ? null : new ByteArrayInputStream(body);
		}

		public String getResponseText() {
			return body == null ? null : new String(body, StandardCharsets.UTF_8);
		}
	}

	public UserAgent() {
		String proxyHost = System.getProperty("http.proxyHost");
		if(proxyHost != null && proxyHost.length() > 0) {
			httpClient.getHostConfiguration().setProxy(proxyHost, Integer.parseInt(System.getProperty("http.proxyPort", "80")));
		}
	}

	/**
	 * Gets the URL, which carries its own query. Any status other than 200 counts as a failure.
	 */
	public Response get(String url) {
		GetMethod method = new GetMethod(url);
		try {
			if(httpClient.executeMethod(method) == HttpStatus.SC_OK) {
				return new Response(method.getResponseBody());
			}
		} catch(Exception e) {
			// failed or timed out
		} finally {
			method.releaseConnection();
		}
		return new Response(null);
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}
}
