// A stand-in for the three public geocoding services the geocoders call (GeoNames, Google's old
// geo service and the Geocoder.us CSV service), for local runs and tests. It is not the real
// services: every answer is worked out from the small gazetteer file beside it.
//
// Run it from the project root as
//   java stubs/GeoServices.java PORT [GAZETTEER]
// and point the JVM of the geocoders at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// The gazetteer defaults to stubs/gazetteer.tsv, and PORT 0 picks a free port.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeoServices {

	/**
	 * One gazetteer row, in the column order of the file.
	 */
	record Place(String name, double lat, double lng, String countryCode, String countryName,
			String adminCode1, String adminName1, String adminCode2, String adminName2,
			String fcl, String fclName, String fcode, String fcodeName, String postalCode, String street) {

		/**
		 * The lower-case words of the fields a free text query is matched against.
		 */
		Set<String> words() {
			return new HashSet<String>(GeoServices.words(String.join(" ", name, adminCode1, adminName1,
					adminCode2, adminName2, countryCode, countryName, postalCode, street)));
		}
	}

	private static final List<Place> places = new ArrayList<Place>();

	// "30.27,-97.74" or "30.27, -97.74" asks for the place nearest that point.
	private static final Pattern LAT_LNG = Pattern.compile("\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*,\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*");

	private static final String NOT_FOUND = "2: couldn't find this address! sorry";

	public static void main(String[] args) throws Exception {
		if(args.length < 1) {
			System.err.println("usage: java stubs/GeoServices.java PORT [GAZETTEER]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		Path data = Path.of(args.length > 1 ? args[1] : "stubs/gazetteer.tsv");
		List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
		// The first line is the header.
		for(String line : lines.subList(1, lines.size())) {
			if(line.isBlank()) {
				continue;
			}
			String[] f = line.split("\t", -1);
			places.add(new Place(f[0], Double.parseDouble(f[1]), Double.parseDouble(f[2]), f[3], f[4],
					f[5], f[6], f[7], f[8], f[9], f[10], f[11], f[12], f[13], f[14]));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", GeoServices::handle);
		server.start();
		System.out.println("GeoServices listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * Dispatches on the path alone, so proxy-form requests for any host land here too.
	 */
	static void handle(HttpExchange ex) throws IOException {
		try {
			Map<String,String> q = params(ex.getRequestURI().getRawQuery());
			switch(ex.getRequestURI().getPath()) {
				case "/search" -> geoNamesSearch(ex, q);
				case "/postalCodeSearch" -> geoNamesPostal(ex, q);
				case "/maps/geo" -> google(ex, q);
				case "/service/csv/geocode" -> geocoderUS(ex, q);
				default -> send(ex, 404, "text/plain; charset=UTF-8", "not found");
			}
		} catch(Exception e) {
			send(ex, 500, "text/plain; charset=UTF-8", e.toString());
		}
	}

	/**
	 * GeoNames /search: by every word of q, or by a name equal to name.
	 */
	static void geoNamesSearch(HttpExchange ex, Map<String,String> q) throws IOException {
		List<Place> all = new ArrayList<Place>();
		if(q.containsKey("q")) {
			all = match(q.get("q"));
		} else {
			for(Place p : places) {
				if(p.name().equalsIgnoreCase(q.get("name"))) {
					all.add(p);
				}
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geonames>\n");
		element(xml, "totalResultsCount", String.valueOf(all.size()));
		for(Place p : page(all, q)) {
			xml.append("<geoname>\n");
			element(xml, "name", p.name());
			element(xml, "lat", String.valueOf(p.lat()));
			element(xml, "lng", String.valueOf(p.lng()));
			element(xml, "countryCode", p.countryCode());
			element(xml, "countryName", p.countryName());
			element(xml, "adminCode1", p.adminCode1());
			element(xml, "adminName1", p.adminName1());
			element(xml, "adminCode2", p.adminCode2());
			element(xml, "adminName2", p.adminName2());
			element(xml, "fcl", p.fcl());
			element(xml, "fclName", p.fclName());
			element(xml, "fcode", p.fcode());
			element(xml, "fcodeName", p.fcodeName());
			xml.append("</geoname>\n");
		}
		xml.append("</geonames>\n");
		send(ex, 200, "text/xml; charset=UTF-8", xml.toString());
	}

	/**
	 * GeoNames /postalCodeSearch: places whose postal code equals postalcode.
	 */
	static void geoNamesPostal(HttpExchange ex, Map<String,String> q) throws IOException {
		List<Place> all = new ArrayList<Place>();
		for(Place p : places) {
			if(p.postalCode().equals(q.get("postalcode"))) {
				all.add(p);
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geonames>\n");
		element(xml, "totalResultsCount", String.valueOf(all.size()));
		for(Place p : page(all, q)) {
			xml.append("<code>\n");
			element(xml, "postalcode", p.postalCode());
			element(xml, "name", p.name());
			element(xml, "lat", String.valueOf(p.lat()));
			element(xml, "lng", String.valueOf(p.lng()));
			element(xml, "countryCode", p.countryCode());
			element(xml, "adminCode1", p.adminCode1());
			element(xml, "adminName1", p.adminName1());
			element(xml, "adminCode2", p.adminCode2());
			element(xml, "adminName2", p.adminName2());
			xml.append("</code>\n");
		}
		xml.append("</geonames>\n");
		send(ex, 200, "text/xml; charset=UTF-8", xml.toString());
	}

	/**
	 * Google /maps/geo: every match of q as a Placemark, or the nearest place when q is "lat,lng".
	 * Nothing found gives status 602.
	 */
	static void google(HttpExchange ex, Map<String,String> q) throws IOException {
		String query = q.getOrDefault("q", "");
		List<Place> found;
		Matcher m = LAT_LNG.matcher(query);
		if(m.matches()) {
			found = nearest(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
		} else {
			found = match(query);
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<kml xmlns=\"http://earth.google.com/kml/2.0\"><Response>\n");
		element(xml, "name", query);
		xml.append("<Status><code>").append(found.isEmpty() ? 602 : 200).append("</code><request>geocode</request></Status>\n");
		for(int i = 0; i < found.size(); i++) {
			Place p = found.get(i);
			boolean hasStreet = !p.street().isEmpty();
			// e.g. "1100 Congress Ave, Austin, TX 78701, United States"
			String address = (hasStreet ? p.street() + ", " : "") + p.name() + ", "
					+ p.adminCode1() + " " + p.postalCode() + ", " + p.countryName();
			xml.append("<Placemark id=\"p").append(i + 1).append("\">\n");
			element(xml, "address", address);
			xml.append("<AddressDetails Accuracy=\"").append(hasStreet ? 8 : 4)
				.append("\" xmlns=\"urn:oasis:names:tc:ciq:xsdschema:xAL:2.0\">");
			xml.append("<Country>");
			element(xml, "CountryNameCode", p.countryCode());
			xml.append("<AdministrativeArea>");
			element(xml, "AdministrativeAreaName", p.adminCode1());
			xml.append("<SubAdministrativeArea>");
			element(xml, "SubAdministrativeAreaName", p.adminName2());
			xml.append("<Locality>");
			element(xml, "LocalityName", p.name());
			if(hasStreet) {
				xml.append("<Thoroughfare>");
				element(xml, "ThoroughfareName", p.street());
				xml.append("</Thoroughfare>");
			}
			xml.append("<PostalCode>");
			element(xml, "PostalCodeNumber", p.postalCode());
			xml.append("</PostalCode>");
			xml.append("</Locality></SubAdministrativeArea></AdministrativeArea></Country></AddressDetails>\n");
			xml.append("<Point><coordinates>").append(p.lng()).append(",").append(p.lat()).append(",0</coordinates></Point>\n");
			xml.append("</Placemark>\n");
		}
		xml.append("</Response></kml>\n");
		send(ex, 200, "text/xml; charset=UTF-8", xml.toString());
	}

	/**
	 * Geocoder.us /service/csv/geocode: by address, by city and state, or by zip. Only US places
	 * are answered.
	 */
	static void geocoderUS(HttpExchange ex, Map<String,String> q) throws IOException {
		List<String> lines = new ArrayList<String>();
		if(q.containsKey("address")) {
			List<String> words = words(q.get("address"));
			for(Place p : match(q.get("address"))) {
				if(!p.countryCode().equals("US")) {
					continue;
				}
				// A street line only when the query names part of the street.
				if(!p.street().isEmpty() && !Collections.disjoint(words, words(p.street()))) {
					lines.add(p.lat() + "," + p.lng() + "," + p.street() + "," + p.name() + "," + p.adminCode1() + "," + p.postalCode());
				} else {
					lines.add(p.lat() + "," + p.lng() + "," + p.name() + "," + p.adminCode1() + "," + p.postalCode());
				}
			}
		} else if(q.containsKey("city")) {
			String state = q.getOrDefault("state", "");
			for(Place p : places) {
				if(p.countryCode().equals("US") && p.name().equalsIgnoreCase(q.get("city"))
						&& (state.isEmpty() || p.adminCode1().equalsIgnoreCase(state))) {
					lines.add(p.lat() + "," + p.lng() + "," + p.name() + "," + p.adminCode1() + "," + p.postalCode());
				}
			}
		} else if(q.containsKey("zip")) {
			// A zip+4 such as "78701-1234" is compared by its first five characters.
			String zip = q.get("zip").trim();
			zip = zip.length() > 5 ? zip.substring(0, 5) : zip;
			for(Place p : places) {
				if(p.countryCode().equals("US") && p.postalCode().equals(zip)) {
					lines.add(p.lat() + "," + p.lng() + "," + p.adminName2() + "," + p.name() + "," + p.adminCode1());
				}
			}
		}
		send(ex, 200, "text/plain; charset=UTF-8", lines.isEmpty() ? NOT_FOUND : String.join("\n", lines));
	}

	/**
	 * The places where every word of the text is a word of some field. A text with no words
	 * matches nothing.
	 */
	static List<Place> match(String text) {
		List<String> words = words(text);
		List<Place> found = new ArrayList<Place>();
		for(Place p : places) {
			if(!words.isEmpty() && p.words().containsAll(words)) {
				found.add(p);
			}
		}
		return found;
	}

	/**
	 * The single place with the least squared distance in degrees, or none if the gazetteer is empty.
	 */
	static List<Place> nearest(double lat, double lng) {
		Place best = null;
		double bestDist = Double.MAX_VALUE;
		for(Place p : places) {
			double d = (p.lat() - lat) * (p.lat() - lat) + (p.lng() - lng) * (p.lng() - lng);
			if(d < bestDist) {
				best = p;
				bestDist = d;
			}
		}
		return best == null ? new ArrayList<Place>() : List.of(best);
	}

	/**
	 * Splits text into lower-case words of letters and digits: "Portland, OR" gives "portland" and "or".
	 */
	static List<String> words(String text) {
		List<String> words = new ArrayList<String>();
		for(String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if(!w.isEmpty()) {
				words.add(w);
			}
		}
		return words;
	}

	/**
	 * The rows from startRow up to startRow + maxRows, with defaults 0 and 10.
	 */
	static List<Place> page(List<Place> all, Map<String,String> q) {
		int start = Math.min(Math.max(intParam(q, "startRow", 0), 0), all.size());
		int max = Math.min(Math.max(intParam(q, "maxRows", 10), 0), all.size() - start);
		return all.subList(start, start + max);
	}

	static int intParam(Map<String,String> q, String name, int dflt) {
		try {
			return Integer.parseInt(q.get(name).trim());
		} catch(Exception e) {
			return dflt;
		}
	}

	/**
	 * Decodes a raw query string as UTF-8. A name given twice keeps its first value.
	 */
	static Map<String,String> params(String rawQuery) {
		Map<String,String> q = new HashMap<String,String>();
		if(rawQuery == null) {
			return q;
		}
		for(String pair : rawQuery.split("&")) {
			if(pair.isEmpty()) {
				continue;
			}
			String[] kv = pair.split("=", 2);
			q.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return q;
	}

	static void element(StringBuilder xml, String name, String text) {
		xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length);
		try(OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
