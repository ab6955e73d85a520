/*
 * Converts KML documents, and WMC view contexts, between DOM elements and the map object model of
 * the xmf2 marshalling framework. configure registers parsers keyed by element local name and
 * formatters keyed by object class. During parsing, the MarshalContext picks the parser for each
 * element, and the root parser walks containers, sending features, styles and schemas into
 * Document and Folder objects. Feature parsing reads the common child elements itself and passes
 * any other child, such as a geometry, back to the context with the feature as the output object.
 * Style and Schema references given as URLs are resolved either in the same DOM document or by
 * fetching and parsing a remote one.
 */
package com.ixvirix.pub.kml.xml;

import com.ixvirix.cx.http.RefreshMode;
import com.ixvirix.cx.http.UserAgent;
import com.ixvirix.cx.http.ViewRefreshMode;
import com.ixvirix.cx.wms.WMC;
import com.ixvirix.geo.stream.GeometryBuilder;
import com.ixvirix.geo.stream.JTSGeometryBuilder;
import com.ixvirix.geo.stream.PrimitiveType;
import com.ixvirix.geo.xform.CoordinateTransform;
import com.ixvirix.geo.xform.IdentityCoordinateTransform;
import com.ixvirix.pub.atom.ATOM;
import com.ixvirix.pub.atom.Person;
import com.ixvirix.pub.kml.Container;
import com.ixvirix.pub.kml.Document;
import com.ixvirix.pub.kml.Folder;
import com.ixvirix.pub.kml.GroundOverlay;
import com.ixvirix.pub.kml.KML;
import com.ixvirix.pub.kml.LookAt;
import com.ixvirix.pub.kml.MapFeature;
import com.ixvirix.pub.kml.MapGeometry;
import com.ixvirix.pub.kml.MapLink;
import com.ixvirix.pub.kml.MapObject;
import com.ixvirix.pub.kml.NetworkLink;
import com.ixvirix.pub.kml.Overlay;
import com.ixvirix.pub.kml.Placemark;
import com.ixvirix.pub.kml.ScreenOverlay;
import com.ixvirix.pub.kml.extended.Data;
import com.ixvirix.pub.kml.extended.ExtendedData;
import com.ixvirix.pub.kml.extended.Schema;
import com.ixvirix.pub.kml.extended.SchemaData;
import com.ixvirix.pub.kml.extended.SimpleField;
import com.ixvirix.pub.kml.style.ColorStyle;
import com.ixvirix.pub.kml.style.IconStyle;
import com.ixvirix.pub.kml.style.LabelStyle;
import com.ixvirix.pub.kml.style.LineStyle;
import com.ixvirix.pub.kml.style.PolyStyle;
import com.ixvirix.pub.kml.style.Style;
import com.ixvirix.pub.kml.style.StyleMap;
import com.ixvirix.util.Coerce;
import com.ixvirix.util.DOMUtils;
import com.ixvirix.util.ElementVisitor;
import com.ixvirix.util.MutableNamespaceContext;
import com.ixvirix.xmf2.Configuration;
import com.ixvirix.xmf2.MarshalContext;
import com.ixvirix.xmf2.MarshalException;
import com.ixvirix.xmf2.Marshaller;
import com.ixvirix.xmf2.dom.DomAdaptersModule;
import com.ixvirix.xmf2.dom.DomDynamicFormatter;
import com.ixvirix.xmf2.dom.DomDynamicParser;
import com.ixvirix.xmf2.dom.DomFormatter;
import com.ixvirix.xmf2.dom.DomFormatterFinder;
import com.ixvirix.xmf2.dom.DomNodeFormatter;
import com.ixvirix.xmf2.dom.DomNodeParser;
import com.ixvirix.xmf2.dom.DomParser;
import com.ixvirix.xmf2.dom.DomParserFinder;
import com.ixvirix.xmf2.dom.DomStaxFormatter;
import com.ixvirix.xmf2.dom.TextElementFormatter;
import com.ixvirix.xmf2.dom.TextElementParser;
import com.ixvirix.xmf2.text.BooleanParser;
import com.ixvirix.xmf2.text.DateParser;
import com.ixvirix.xmf2.text.DoubleParser;
import com.ixvirix.xmf2.text.TextFormatter;
import com.ixvirix.xmf2.text.TextParser;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KMLDOMModule extends DomAdaptersModule {

	/**
	 * Instance logger used by KMLParser.parseContainer to report children that produce objects it
	 * cannot place.
	 */
	Logger log = LoggerFactory.getLogger(KMLDOMModule.class);

	/**
	 * Does nothing itself; every parser and formatter is registered later, when the framework
	 * calls configure.
	 */
	public KMLDOMModule() {
	}

	@Override
	public void configure(Configuration cfg) {
		// The superclass registrations run first, so the KML finders added below come on top of
		// the generic DOM adapters.
		super.configure(cfg);

		//Parser Finders
		addFinder(new DomParserFinder(new KMLParser()).localPart(KML.KML));
		// Placemark and Folder share the FeatureParser logic and differ only in the class it
		// instantiates.
		addFinder(new DomParserFinder(
				new FeatureParser(Placemark.class))
				.localPart(KML.PLACEMARK));
		addFinder(new DomParserFinder(
				new FeatureParser(Folder.class))
				.localPart(KML.FOLDER));
		addFinder(new DomParserFinder(getOverlayParser())
				.localPart(KML.GROUND_OVERLAY));
		addFinder(new DomParserFinder(getNetworkLinkParser())
				.localPart(KML.NETWORK_LINK));
		// Icon and Link both become a MapLink, so one parser serves both local names.
		addFinder(new DomParserFinder(getIconParser())
				.localPart(KML.ICON, KML.LINK));
		// Point and Polygon both go to the geometry parser, which checks the local name again to
		// choose the shape.
		addFinder(new DomParserFinder(getGeometryParser())
				.localPart(KML.POINT, KML.POLYGON));
		addFinder(new DomParserFinder(
				new StyleParser()).localPart(KML.STYLE));
		addFinder(new DomParserFinder(
				new StyleMapParser()).localPart(KML.STYLE_MAP));
		// A WMC ViewContext root is read into a KML Document, so WMC files can be loaded through
		// the same entry point.
		addFinder(new DomParserFinder(
				new KMLViewContextParser()).localPart(WMC.VIEW_CONTEXT));
		addFinder(new DomParserFinder(
				new ExtendedDataParser()).localPart(KML.EXTENDED_DATA));
		addFinder(new DomParserFinder(
				new SchemaParser()).localPart(KML.SCHEMA));
		addFinder(new DomParserFinder(
				new LookAtParser()).localPart(KML.LOOK_AT));

		// Formatter Finders
		FeatureDomFormatter fm = new FeatureDomFormatter("");
		addFinder(new DomFormatterFinder(
				fm, MapFeature.class));
		addFinder(new DomFormatterFinder(
				fm, Document.class));
		addFinder(new DomFormatterFinder(
				fm, Folder.class));
		addFinder(new DomFormatterFinder(
				fm, GroundOverlay.class));
		addFinder(new DomFormatterFinder(
				fm, NetworkLink.class));
		addFinder(new DomFormatterFinder(
				fm, Overlay.class));
		addFinder(new DomFormatterFinder(
				fm, Placemark.class));
		addFinder(new DomFormatterFinder(
				fm, ScreenOverlay.class));
		addFinder(new DomFormatterFinder(
				new StyleFormatter(),
				Style.class));
		addFinder(new DomFormatterFinder(
				new SchemaFormatter(),
				Schema.class));
		addFinder(new DomFormatterFinder(
				new ExtendedDataFormatter(),
				ExtendedData.class));
		addFinder(new DomFormatterFinder(
				new LookAtFormatter(),
				LookAt.class));
		// Catch-all for raw DOM nodes, such as custom ExtendedData elements kept as Nodes, which
		// are copied through as they are.
		addFinder(new DomFormatterFinder(new DomNodeFormatter(), Node.class));
		// Geometries and bounding boxes are written by KMLModule's StAX formatters, through a
		// StAX writer over the DOM parent.
		DomStaxFormatter stax = new DomStaxFormatter(KMLModule.class);
		addFinder(new DomFormatterFinder(stax, Geometry.class));
		addFinder(new DomFormatterFinder(stax, Envelope.class));
	}

	/**
	 * Each of these static accessors returns a fresh instance on every call, so callers never
	 * share parser or formatter state.
	 */
	public static DomFormatter getSchemaFormatter() {
		return new SchemaFormatter();
	}

	public static DomFormatter getExtendedDataFormatter() {
		return new ExtendedDataFormatter();
	}

	public static DomFormatter getDataFormatter() {
		return new DataFormatter();
	}

	public static DomFormatter getSchemaDataFormatter() {
		return new SchemaDataFormatter();
	}

	public static DomDynamicParser getExtendedDataParser() {
		return new ExtendedDataParser();
	}

	public static DomDynamicParser getSchemaDataParser() {
		return new SchemaDataParser();
	}

	public static DomDynamicParser getSchemaParser() {
		return new SchemaParser();
	}

	public static DomDynamicParser getDataParser() {
		return new DataParser();
	}

	/**
	 * Entry parser for a whole KML file or a single top-level KML element; it returns a Document,
	 * a feature or null.
	 */
	public class KMLParser extends DomParser {
		@Override
		public Object parse(final MarshalContext context, Element input, Object out)
		throws MarshalException {
			Object result = null;

			//Check to see if we are dealing with a <kml> root element
			if (KML.KML.getLocalPart().equals(DOMUtils.getName(input).getLocalPart())) {
				//Look for an immediate Document child
				Element docNode = DOMUtils.getChild(input, KML.DOCUMENT.getLocalPart());
				if (docNode != null) {
					result = parseObject(context, docNode);
				} else {
					Document document = new Document();
					parseContainer(context, input, document);
					result = document;
				}
			} else if (
			   KML.NAMESPACE.equals(input.getNamespaceURI())
			|| "http://www.opengis.net/kml/2.2".equals(input.getNamespaceURI())) {
				//KML feature element directly under the root
				result = parseObject(context, input);
			}

			return result;
		}

		/**
		 * Parses each child element with parseObject and files the result by type: map objects
		 * join the container, styles go to its style list, and schemas are stored by id only when
		 * the container is a Document. Null results are skipped quietly, and anything else is only
		 * logged at debug level.
		 */
		protected void parseContainer(
		final MarshalContext context,
		Element input, final Container container) {
			DOMUtils.visitChildren(input, new ElementVisitor() {
				public void visit(Element child) {
					Object obj = parseObject(context, child);
					if(obj != null) {
						if (obj instanceof MapObject) {
							container.add((MapObject)obj);
						} else if (obj instanceof Style) {
							container.getStyles().add((Style)obj);
						} else if (obj instanceof Schema
						        && container instanceof Document) {
							((Document)container).getSchemas().put(
									((Schema)obj).getId(),
									((Schema)obj));
						} else {
							log.debug("Found unexpected element in KML: " + child.getLocalName()
									+ " resulting in a " + obj.getClass().getName());
						}
					}
				}
			});
		}

		/**
		 * Dispatches on the element's local name. Plain features, geometries and styles go
		 * straight to the context. A Folder is marshalled and then filled with its children
		 * through parseContainer. A Document is built here and filled the same way. Any unlisted
		 * name gives null.
		 */
		protected Object parseObject(MarshalContext context, Element input) {
			Object result = null;
			String localPart = DOMUtils.getName(input).getLocalPart();
			if (   KML.PLACEMARK.getLocalPart().equals(localPart)
				|| KML.GROUND_OVERLAY.getLocalPart().equals(localPart)
				|| KML.NETWORK_LINK.getLocalPart().equals(localPart)
				|| "NetworkLink".equals(input.getLocalName())
				|| KML.POINT.getLocalPart().equals(localPart)
				|| KML.POLYGON.getLocalPart().equals(localPart)
				|| KML.STYLE.getLocalPart().equals(localPart)
				|| KML.STYLE_MAP.getLocalPart().equals(localPart)) {
				result = context.marshal(input);
			} else if (KML.FOLDER.getLocalPart().equals(localPart)) {
				// The instanceof check also guards against a null or non-container result, in
				// which case the Folder is dropped and null is returned.
				Object obj = context.marshal(input);
				if (obj != null && obj instanceof Container) {
					parseContainer(context, input, (Container)obj);
					result = obj;
				}
			} else if (KML.DOCUMENT.getLocalPart().equals(localPart)) {
				result = new Document();
				parseContainer(context, input, (Container)result);
			} else if (KML.SCHEMA.getLocalPart().equals(localPart)) {
				Object obj = context.marshal(input);
				if (obj != null && obj instanceof Schema) {
					result = obj;
				}
			}

			//Set id and name on the parsed object
			if (result != null && result instanceof MapObject) {
				((MapObject)result).setId(input.getAttribute("id"));
			}
			// The name is taken from the name child text, defaulting to an empty string, and
			// overwrites any name the marshalled parser set.
			if (result != null && result instanceof MapFeature) {
				((MapFeature)result).setName(
						DOMUtils.getChildText(
								input,
								KML.NAME.getLocalPart(), ""));
			}

			return result;
		}
	}

	/**
	 * Dynamic Parser implementation for KML <Icon> & <Link> elements.
	 * @return Parser instance
	 */
	protected Marshaller getIconParser() {
		// Each child element maps to one MapLink property by local name; the text is converted by
		// the parser attached to it, and a plain TextElementParser keeps the string.
		DomDynamicParser result = new DomDynamicParser(MapLink.class);
		result.addPropertyParser(
				new TextElementParser(), "href")
				.localPart(KML.HREF);
		result.addPropertyParser(new TextElementParser(
				new TextParser() {
					public Object parse(String text) {
						// Enum valueOf needs the exact constant name, so an unknown refreshMode
						// text makes it throw IllegalArgumentException.
						return RefreshMode.valueOf(text);
					}
				}), "refreshMode")
			.localPart(KML.REFRESH_MODE);
		// refreshInterval, viewRefreshTime and viewBoundScale are read as doubles.
		result.addPropertyParser(
				new TextElementParser(
						new DoubleParser()), "refreshInterval")
			.localPart(KML.REFRESH_INTERVAL);
		result.addPropertyParser(
				new TextElementParser(
						new TextParser() {
							public Object parse(String text) {
								return ViewRefreshMode.valueOf(text);
							}
						}), "viewRefreshMode")
			.localPart(KML.VIEW_REFRESH_MODE);
		result.addPropertyParser(
				new TextElementParser(
						new DoubleParser()), "viewRefreshTime")
				.localPart(KML.VIEW_REFRESH_TIME);
		result.addPropertyParser(
				new TextElementParser(
						new DoubleParser()), "viewBoundScale")
				.localPart(KML.VIEW_BOUND_SCALE);
		result.addPropertyParser(
				new TextElementParser(), "viewFormat")
				.localPart(KML.VIEW_FORMAT);
		result.addPropertyParser(
				new TextElementParser(), "httpQuery")
				.localPart(KML.HTTP_QUERY);
		return result;
	}

	protected Marshaller getOverlayParser() {
		// Reuses the common feature parsing and then adds the Icon child, which the context turns
		// into a MapLink through the Icon/Link parser registered in configure.
		DomDynamicParser result = new FeatureParser(GroundOverlay.class) {
			public void parseBody(MarshalContext ctx, Element input, Object out, Object value) throws MarshalException {
				super.parseBody(ctx, input, out, value);
				Element iconE = DOMUtils.getChild(input, KML.ICON.getLocalPart());
				if(iconE != null) {
					Object obj = ctx.marshal(iconE);
					// A missing Icon, or one that does not marshal to a MapLink, leaves the
					// overlay's icon unset.
					if (obj instanceof MapLink)
						((GroundOverlay)value).setIcon((MapLink)obj);
				}
			}
		};
		return result;
	}

	protected Marshaller getNetworkLinkParser() {
		// Same pattern as the overlay parser, but the Link child becomes the NetworkLink's link.
		DomDynamicParser result = new FeatureParser(NetworkLink.class) {
			public void parseBody(MarshalContext ctx, Element input, Object out, Object value) throws MarshalException {
				super.parseBody(ctx, input, out, value);
				Element linkE = DOMUtils.getChild(input, KML.LINK.getLocalPart());
				if(linkE != null) {
					Object obj = ctx.marshal(linkE);
					if (obj instanceof MapLink)
						((NetworkLink)value).setLink((MapLink)obj);
				}
			}
		};
		return result;
	}

	protected Marshaller getGeometryParser() {
		DomParser result = new DomParser() {

			// Builds a MapGeometry for a Point or Polygon element. Any other element gives a
			// MapGeometry with no geometry set.
			public Object parse(MarshalContext ctx, Element element, Object out) throws MarshalException {

				MapGeometry result = new MapGeometry();
				GeometryBuilder<Geometry> builder = null;

				// Callers can pass their own GeometryBuilder as the output object; FeatureParser
				// passes the feature instead, so geometries inside features always use the JTS
				// builder.
				if (out instanceof GeometryBuilder) {
					builder = (GeometryBuilder<Geometry>)out;
				} else {
					//Default to JTS Geometry
					builder = new JTSGeometryBuilder();
				}

				//Check for a Coordinate Transform in the
				//marshalling context.
				CoordinateTransform xform =
					(CoordinateTransform)ctx.getProperty(CoordinateTransform.class.getName());
				// Installs an identity transform when none is present; it stays on the context, so
				// later geometries in the same marshal run find it too.
				if (xform == null) {
					ctx.setProperty(
							CoordinateTransform.class.getName(),
							new IdentityCoordinateTransform());
				}

				//Decode the <Point> coordinates into the <Geometry> object
				if (KML.POINT.getLocalPart().equals(DOMUtils.getName(element).getLocalPart())) {
					// The single coordinate tuple is wrapped in a Point primitive, and the builder
					// result becomes the geometry.
					builder.startPrimitive(PrimitiveType.Point);
					Element coord = DOMUtils.getChild(element, KML.COORDINATES.getLocalPart());
					parseCoordinates(ctx, coord, builder);
					builder.endPrimitive();
					result.setGeometry(builder.getResult());
				} else if (KML.POLYGON.getLocalPart().equals(DOMUtils.getName(element).getLocalPart())) {
					// The outer ring is taken from outerBoundaryIs/LinearRing and the holes from
					// every innerBoundaryIs. The same builder is reused for each ring, and its
					// result is read right after each ring is built.
					Element outerE = DOMUtils.getChild(element, KML.OUTER_BOUNDARY_IS.getLocalPart());
					Element lre = DOMUtils.getChild(outerE, KML.LINEAR_RING.getLocalPart());
					unmarshalLinearRing(ctx, lre, builder);
					LinearRing shell = (LinearRing)builder.getResult();
					List<LinearRing> holes = new ArrayList<LinearRing>();
					List<Element> innerE = DOMUtils.getChildren(element, KML.INNER_BOUNDARY_IS.getLocalPart());
					// Inner boundaries missing a LinearRing, or producing no ring, are skipped, so
					// a polygon can end up with fewer holes than innerBoundaryIs elements.
					if (!innerE.isEmpty()) {
						for (Element e : innerE) {
							if (e == null) continue;
							Element ring = DOMUtils.getChild(e, KML.LINEAR_RING.getLocalPart());
							if (ring == null) continue;
							unmarshalLinearRing(ctx, ring, builder);
							LinearRing hole = (LinearRing)builder.getResult();
							if (hole != null) holes.add(hole);
						}
					}
					// A new GeometryFactory with default settings assembles the polygon from the
					// shell and the collected holes.
					result.setGeometry(
							new GeometryFactory().createPolygon(
									shell,
									holes.toArray(new LinearRing[holes.size()])));
				}

				return result;
			}

			protected void unmarshalLinearRing(
					MarshalContext ctx,
					Element lre,
					GeometryBuilder<Geometry> builder) {
				// A LinearRing with no coordinates child adds no primitive, so the builder result
				// read afterwards is whatever it held before.
				Element coordsE = DOMUtils.getChild(lre, KML.COORDINATES.getLocalPart());
				if (coordsE != null) {
					builder.startPrimitive(PrimitiveType.LinearRing);
					parseCoordinates(ctx, coordsE, builder);
					builder.endPrimitive();
				}
			}

			// Reads KML coordinate text of whitespace-separated lon,lat[,alt] tuples. For example
			// "10.5,20.25,100 11,21" gives two coordinates: (10.5, 20.25, 100) and (11, 21, 0),
			// since a missing altitude defaults to 0.
			protected void parseCoordinates(
					MarshalContext ctx,
					Element coordsE,
					GeometryBuilder<Geometry> builder)
			throws MarshalException {
				// Trimming first stops leading or trailing whitespace from producing an empty
				// first tuple in the split.
				String s = coordsE.getTextContent().trim();
				String scoords[] = s.split("\\s+");
				for (String scoord : scoords) {
					String parts[] = scoord.split(",");
					double xyz[] = new double[parts.length];
					for(int i=0; i<xyz.length; i++) {
						xyz[i] = Coerce.toDouble(parts[i]);
					}
					// dst starts as the untransformed lon/lat, so when no transform is present the
					// original values pass through. xyz[1] is always read, so every tuple needs at
					// least two comma-separated values.
					double dst[] = {xyz[0], xyz[1]};
					//Do the coordinate transform (if any) then add the
					//coordinate to the geometry object.
					CoordinateTransform xform =
						(CoordinateTransform)ctx.getProperty(
								CoordinateTransform.class.getName());
					// Only x and y go through the transform; the altitude is passed on unchanged.
					if (xform != null) xform.transform(
							xyz[0], xyz[1], dst);
					double lon = dst[0];
					double lat = dst[1];
					double elev = xyz.length>2 ? xyz[2] : 0;
					builder.addCoordinate(lon, lat, elev);
				}
			}
		};
		return result;
	}

	/**
	 * Base dynamic parser implementation for sub-classes of MapFeature;
	 * parses the common attributes, text and sub elements.
	 *
	 */
	@SuppressWarnings("unchecked")
	class FeatureParser extends DomDynamicParser {
		/**
		 * Every feature parser reads the id attribute; the raw Class cast lets any MapFeature
		 * subclass be handed to the untyped superclass constructor.
		 */
		public FeatureParser(Class<? extends MapFeature> cls) {
			super((Class)cls);
			addAttributeParser("id", "id", true);
		}

		/**
		 * Walks the direct children once, filling common feature properties from known elements.
		 * Most branches compare local names only, so namespaces are not checked except in the Atom
		 * branch. Any unrecognised element is marshalled through the context with the feature as
		 * output.
		 */
		public void parseBody(MarshalContext ctx, Element input, Object out, Object value) throws MarshalException {
			MapFeature feature = (MapFeature)value;

			//Some custom handling for certain elements
			NodeList children = input.getChildNodes();
			int length = children.getLength();
			for (int i=0; i<length; i++) {
				Node child = children.item(i);
				if (child instanceof Element) {
					Element e = (Element)child;
					if (KML.NAME.getLocalPart().equals(
							DOMUtils.getName(e).getLocalPart())) {
						// Text is stored as read, without trimming.
						feature.setName(e.getTextContent());
					}
					else if ("nameFormat".equals(e.getLocalName())) {
						feature.setNameFormat(e.getTextContent());
					}
					else if (KML.ADDRESS.getLocalPart().equals(
							DOMUtils.getName(e).getLocalPart())) {
						feature.setAddress(e.getTextContent());
					}
					else if (KML.PHONE_NUMBER.getLocalPart().equals(
							DOMUtils.getName(e).getLocalPart())) {
						feature.setPhoneNumber(e.getTextContent());
					}
					else if (KML.STYLE_URL.getLocalPart().equals(e.getLocalName())) {
						feature.setStyleUrl(e.getTextContent());
					}
					else if (KML.STYLE.getLocalPart().equals(
							DOMUtils.getName(e).getLocalPart())) {
						// Inline styles are parsed with a new StyleParser rather than through the
						// context, so they are added to the feature's styles here and not by a
						// registered finder.
						Style style = (Style)new StyleParser().parse(ctx, e, feature);
						feature.getStyles().add(style);
					}
					else if (KML.STYLE_MAP.getLocalPart().equals(
							DOMUtils.getName(e).getLocalPart())) {
						StyleMap map = (StyleMap)new StyleMapParser().parse(ctx, e, feature);
						feature.getStyles().add(map);
					}
					else if (KML.EXTENDED_DATA.getLocalPart().equals(
							DOMUtils.getName(e).getLocalPart())) {
						ExtendedData data =
							(ExtendedData)new ExtendedDataParser().parse(ctx, e, feature);
						feature.setExtendedData(data);
					}
					else if (KML.SNIPPET.getLocalPart().equals(
							DOMUtils.getName(e).getLocalPart())) {
						feature.setSnippet(e.getTextContent());
					}
					else if (KML.DESCRIPTION.getLocalPart().equals(
							DOMUtils.getName(e).getLocalPart())) {
						feature.setDescription(e.getTextContent());
					}
					else if (KML.VISIBILITY.getLocalPart().equals(
							DOMUtils.getName(e).getLocalPart())) {
						// visibility is read through Coerce.toBoolean with true as its fallback.
						feature.setVisible(Coerce.toBoolean(e.getTextContent(), true));
					}
					else if ("SRS".equals(e.getLocalName())) {
						// SRS falls back to EPSG:4326 when the text cannot be used.
						feature.setSRS(Coerce.toString(e.getTextContent(), "EPSG:4326"));
					}
					else if (KML.LOOK_AT.getLocalPart().equals(e.getLocalName())) {
						// The LookAt parser receives the caller's output object, not the feature;
						// the result is kept only if it is a LookAt.
						Object la = new LookAtParser().parse(ctx, e, out);
						if (la != null && la instanceof LookAt)
							feature.setLookAt((LookAt)la);
					}
					else if (ATOM.NAMESPACE.equals(e.getNamespaceURI())) {
						if (ATOM.AUTHOR.getLocalPart().equals(e.getLocalName())) {
							// An author's name and email come from its child elements.
							Person person = new Person(
									DOMUtils.getChildText(e, "name"),
									DOMUtils.getChildText(e, "email"));
							feature.getAtomExtensions().setAuthor(person);
						}
						else if (ATOM.UPDATED.getLocalPart().equals(e.getLocalName())) {
							Date date = (Date)new DateParser().parse(e.getTextContent());
							feature.getAtomExtensions().setUpdated(date);
						}
						else if (ATOM.PUBLISHED.getLocalPart().equals(e.getLocalName())) {
							Date date = (Date)new DateParser().parse(e.getTextContent());
							feature.getAtomExtensions().setPublished(date);
						}
					}
					else {
						// Other children, such as Point or Polygon, are parsed through the
						// registered finders. Only a MapGeometry inside a Placemark is stored;
						// every other result is discarded.
						Object obj = ctx.marshal(e, feature);
						if (obj != null && obj instanceof MapObject) {
							MapObject result = (MapObject)obj;
							if (result instanceof MapGeometry
									&& feature instanceof Placemark) {
								((Placemark)feature).setMapGeometry(
										(MapGeometry)result);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reads a WMC ViewContext into a KML Document: General gives the Document's name, snippet and
	 * bounding box, and each Layer in LayerList becomes a child feature.
	 */
	class KMLViewContextParser extends DomDynamicParser {

		public KMLViewContextParser() {
			super(Document.class);
			addAttributeParser("id", "id", true);
			//<General>
			DomDynamicParser gp = new DomDynamicParser();
			gp.addTextParser(WMC.TITLE, "name");
			gp.addTextParser(WMC.ABSTRACT, "snippet");
			//<BoundingBox>
			gp.addPropertyParser(
					getBoundingBoxParser(),
					"boundingBox").tag(WMC.BOUNDING_BOX);
			// The General parser has no class of its own, so its properties are set on the
			// Document being built.
			addParser(gp).tag(WMC.GENERAL);
			//<Layer>
			DomDynamicParser llp = new DomDynamicParser();
			llp.addParser(getLayerParser()).tag(WMC.LAYER);
			addParser(llp).tag(WMC.LAYER_LIST);
		}

		protected DomParser getLayerParser() {
			@SuppressWarnings("unchecked")
			DomDynamicParser result = new DomDynamicParser() {
				// The kind of feature depends on the Server's service attribute: a WMS server
				// gives a GroundOverlay using the server link as its icon, and anything else,
				// including a missing result, gives a NetworkLink.
				protected Object startTag(MarshalContext ctx, Element in, Object out) throws MarshalException {
					MapFeature feature = null;
					//<Server>
					Element server = DOMUtils.getChild(in, WMC.SERVER);
					Object res = getServerParser().parse(ctx, server, null);
					if (res != null
					&& "WMS".equalsIgnoreCase(((MapLink)res).getService())) {
							feature = new GroundOverlay();
							((GroundOverlay)feature).setIcon((MapLink)res);
							// if opacity < 1.0 then alpha blend the color
							float opacity = Coerce.toFloat(in.getAttribute("opacity"), 1.0f);
							// Opacity below 1 becomes a white colour with that alpha. For example
							// opacity 0.5 gives Color(1, 1, 1, 0.5), whose alpha is 128 of 255.
							// Opacity 1 or more leaves the colour unset.
							if(opacity < 1.0) {
								Color color = new Color(1.0f, 1.0f, 1.0f, opacity);
								((GroundOverlay)feature).setColor(color);
							}
					} else {
						feature = new NetworkLink();
						((NetworkLink)feature).setLink((MapLink)res);
					}
					return feature;
				}
				// Adds the finished layer feature to the enclosing container passed as out, which
				// must be a Container.
				public Object endTag(MarshalContext ctx, Element in, Object out, Object value) throws MarshalException {
					MapFeature feature = (MapFeature)value;
					((Container)out).add(feature);
					return value;
				}
			};
			//[hidden="0" | "1"]
			result.addAttributeParser(
					"hidden", "visible",
					new TextParser() {
						public Object parse(String text) {
							return !Coerce.toBoolean(text);
						}
					});
			//<Name>
			result.addTextParser(WMC.NAME, "id");
			//<Title>
			result.addTextParser(WMC.TITLE, "name");
			//<Abstract>
			result.addTextParser(WMC.ABSTRACT, "description");
			//<SRS>
			result.addTextParser(WMC.SRS, "SRS");
			//[nameFormat]
			result.addAttributeParser("nameFormat", "nameFormat", true);
			//[descriptionFormat]
			result.addAttributeParser("descriptionFormat", "descriptionFormat", true);
			//[styleUrl]
			result.addAttributeParser("styleUrl", "styleUrl", true);
			//<LatLonBoundingBox>
			result.addPropertyParser(
					getBoundingBoxParser(),
					"boundingBox").tag(WMC.LAT_LON_BOUNDING_BOX);
			return result;
		}

		/**
		 * Builds a MapLink from a WMC Server element, filling service, version, title and the
		 * OnlineResource xlink:href.
		 */
		protected DomParser getServerParser() {
			@SuppressWarnings("unchecked")
			DomDynamicParser result = new DomDynamicParser(MapLink.class) {
				// Refresh settings are read from the parent Layer, not from Server. Both intervals
				// default to 4 when absent or not numeric, and both modes default to the text of
				// ViewRefreshMode.never.
				public Object endTag(MarshalContext ctx, Element in, Object out, Object value) throws MarshalException {
					Element e = (Element)in.getParentNode();
					String name = DOMUtils.getChildText(e, WMC.NAME, "");
					//Refresh settings are read from the parent <Layer> attributes
					int viewRefreshTime =
						Coerce.toInteger(e.getAttribute("viewRefreshTime"), 4);
					int refreshInterval =
						Coerce.toInteger(e.getAttribute("refreshInterval"), 4);
					String viewRefreshMode =
						Coerce.toString(
								e.getAttribute("viewRefreshMode"),
								ViewRefreshMode.never.toString());
					String refreshMode =
						Coerce.toString(
								e.getAttribute("refreshMode"),
								ViewRefreshMode.never.toString());
					MapLink link = (MapLink)value;
					link.setOwsName(name);
					link.setViewRefreshMode(viewRefreshMode);
					link.setViewRefreshTime(viewRefreshTime);
					link.setRefreshMode(refreshMode);
					link.setRefreshInterval(refreshInterval);
					return link;
				}
			};
			//[service]
			result.addAttributeParser("service", "service", true);
			//[version]
			result.addAttributeParser("version", "version", true);
			//[title]
			result.addAttributeParser("title", "title", true);
			//<OnlineResource>
			DomDynamicParser orp = new DomDynamicParser();
			// The href attribute is looked up by its XLink namespace URI, so the prefix used in
			// the file does not matter.
			QName href = new QName("http://www.w3.org/1999/xlink", "href", "xlink");
			orp.addAttributeParser(href, "onlineResource", true);
			// OnlineResource has no class of its own, so its href is stored on the MapLink as
			// onlineResource.
			result.addParser(orp).tag(WMC.ONLINE_RESOURCE);
			return result;
		}

		/**
		 * Reads minx, miny, maxx and maxy attributes into a JTS Envelope, whose constructor takes
		 * both x values first; minx=0, miny=10, maxx=5, maxy=20 gives Envelope(0, 5, 10, 20).
		 */
		protected DomParser getBoundingBoxParser() {
			return new DomParser() {
				public Object parse(MarshalContext ctx, Element in, Object out) throws MarshalException {
					//[minx, miny, maxx, maxy]
					double minx = Coerce.toDouble(in.getAttribute("minx"));
					double miny = Coerce.toDouble(in.getAttribute("miny"));
					double maxx = Coerce.toDouble(in.getAttribute("maxx"));
					double maxy = Coerce.toDouble(in.getAttribute("maxy"));
					return new Envelope(
							minx,
							maxx,
							miny,
							maxy);
				}
			};
		}
	}

	/**
	 * Writes a Schema element with id and name attributes and one SimpleField child per entry in
	 * simpleFields.
	 */
	static class SchemaFormatter
	extends DomDynamicFormatter {

		public SchemaFormatter() {
			super(KML.SCHEMA);
			addAttributeFormatter("id", "id");
			addAttributeFormatter("name", "name");
			DomDynamicFormatter sfp = new DomDynamicFormatter(KML.SIMPLE_FIELD);
			sfp.addAttributeFormatter("name", "name");
			//Field types are written in lower case
			sfp.addAttributeFormatter("type", "type", new TextFormatter() {
				public String format(Object value) {
					return ((SimpleField.Type)value).toString().toLowerCase();
				}});
			sfp.addPropertyFormatter(new TextElementFormatter(KML.DISPLAY_NAME), "displayName");
			addPropertyFormatter(sfp, "simpleFields");
		}

	}

	/**
	 * Writes an ExtendedData element whose children come from the elements list, each formatted
	 * according to its own type.
	 */
	static class ExtendedDataFormatter
	extends DomDynamicFormatter {

		public ExtendedDataFormatter() {
			super(KML.EXTENDED_DATA);
			addPropertyFormatter(getElementsFormatter(), "elements");
		}

	}

	/**
	 * Chooses a formatter per element: SchemaData and Data get their own formatters, and anything
	 * else goes to formatOrSkip, which uses a registered formatter such as the Node formatter when
	 * one matches.
	 */
	public static DomFormatter getElementsFormatter() {
		return new DomDynamicFormatter() {

			protected void formatObject(MarshalContext ctx, Object object, Node parent)
			throws MarshalException {

				if (object instanceof SchemaData) {
					getSchemaDataFormatter().format(ctx, object, parent);
				} else if (object instanceof Data) {
					getDataFormatter().format(ctx, object, parent);
				} else {
					formatOrSkip(ctx, object, parent);
				}
			}

		};
	}

	/**
	 * Writes a Data element with a name attribute and a kml:value child holding the value.
	 */
	static class DataFormatter
	extends DomDynamicFormatter {

		public DataFormatter() {
			super(KML.DATA);
			addAttributeFormatter("name", "name");
			addPropertyFormatter(
					new TextElementFormatter(
							new QName(
									KML.NAMESPACE,
									"value", "kml")), "value");
		}

	}

	/**
	 * Custom formatter implemented as a SchemaData
	 * loop over all the simpleData elements.
	 */
	static class SchemaDataFormatter
	extends DomFormatter {

		@Override
		@SuppressWarnings("unchecked")
		public Object format(MarshalContext ctx, Object object, Node parent)
		throws MarshalException {

			// A list is formatted item by item into the same parent, so a list of SchemaData
			// becomes sibling SchemaData elements.
			if (object instanceof List) {
				for (Object o : (List)object) {
					format(ctx, o, parent);
				}
				return parent;
			}

			// Anything that is neither a List nor a SchemaData fails with a ClassCastException
			// here.
			SchemaData sdata = (SchemaData)object;
			Element node = DOMUtils.appendElement(parent, KML.SCHEMA_DATA);

			String schemaUrl = sdata.getSchemaUrl();
			node.setAttribute("schemaUrl", schemaUrl);

			// Each entry becomes one SimpleData child carrying its name as an attribute and its
			// value as text.
			for (SchemaData.Entry entry : sdata) {
				Element data = DOMUtils.appendElement(node, KML.SIMPLE_DATA);
				data.setAttribute("name", entry.getName());
				data.setTextContent(entry.getValue());
			}

			// Returns the parent rather than the new SchemaData element, matching the List branch.
			return parent;
		}

	}

	/**
	 * Custom parser implemented as a SchemaData
	 * loop over all the simpleData elements.
	 */
	static class SchemaDataParser
	extends DomDynamicParser {

		public SchemaDataParser() {
			super(SchemaData.class);
			addAttributeParser("schemaUrl", "schemaUrl", true);
			// Each SimpleData child becomes a SchemaData.Entry: the name comes from the attribute,
			// and parseBody sets the value from the element's whole text.
			DomDynamicParser sdp = new DomDynamicParser(SchemaData.Entry.class) {
				protected void parseBody(MarshalContext ctx, Element in, Object out, Object value)
				throws MarshalException {
					((SchemaData.Entry)value).setValue(in.getTextContent());
				}
			};
			sdp.addAttributeParser("name", "name", true);
			// Entries are collected through the entries property, one per SimpleData child.
			addPropertyParser(sdp,"entries").localPart("SimpleData");
		}

	}

	/**
	 * DynamicParser Implementation for KML Schema objects.
	 *
	 */
	static class SchemaParser
	extends DomDynamicParser {

		/**
		 * Used only to warn about SimpleField types that do not match a known constant.
		 */
		Logger log = LoggerFactory.getLogger(getClass());

		public SchemaParser() {
			super(Schema.class);

			addAttributeParser("id", "id", true);
			addAttributeParser("name", "name", true);

			DomDynamicParser sfp = new DomDynamicParser(SimpleField.class);
			sfp.addAttributeParser("name", "name", true); //<string>
			// Capitalises the first letter to match the enum constant: "double" becomes "Double".
			// Text of one character or less, or a name with no matching constant, falls back to
			// String; an unmatched name is also logged.
			sfp.addAttributeParser("type", "type", new TextParser() {
				public Object parse(String text) {
					if (StringUtils.isNotEmpty(text) && text.length() > 1) {
						String typeStr = text.substring(0, 1).toUpperCase() + text.substring(1, text.length());
						try {
							return SimpleField.Type.valueOf(typeStr);
						} catch (Throwable t) {
							log.warn("Invalid value parsing schema field type: " + typeStr);
						}
					}
					//Default type
					return SimpleField.Type.String;
				}
			});
			sfp.addPropertyParser(new TextElementParser(), "displayName").localPart("displayName"); //<string>

			// One SimpleField object is added to simpleFields for each SimpleField child.
			addPropertyParser(sfp, "simpleFields").localPart("SimpleField");
		}

	}

	/**
	 * Reads a Data element's name attribute and its value and displayName child texts.
	 */
	static class DataParser
	extends DomDynamicParser {
		public DataParser() {
			super(Data.class);
			addAttributeParser("name", "name", true); //<string>
			addPropertyParser(new TextElementParser(), "value").localPart("value"); //<string>
			addPropertyParser(new TextElementParser(), "displayName").localPart("displayName"); //<string>
		}
	}

	static class ExtendedDataParser
	extends DomDynamicParser {

		public ExtendedDataParser() {
			super(ExtendedData.class);

			//Assume any subelements that aren't SchemaData
			//or Data elements are custom data.
			addPropertyParser(new DomNodeParser(), "elements");

			// SchemaData and Data children go into the same elements list as typed objects, so the
			// list keeps mixed content.
			addPropertyParser(getSchemaDataParser(), "elements").localPart(KML.SCHEMA_DATA);
			addPropertyParser(getDataParser(), "elements").localPart(KML.DATA);
		}



		/**
		 * A url starting with "#" names a Schema id in the same DOM document; any other url is
		 * treated as a remote document plus a fragment id.
		 */
		public Schema findSchema(MarshalContext context, String url, Element element) {
			Schema schema = null;
			if (url.startsWith("#")) {
				schema = findLocalSchema(context, url.substring(1, url.length()), element);
			} else {
				schema = findRemoteSchema(context, url);
			}
			return schema;
		}

		/**
		 * Searches the whole document holding node for a Schema with the given id and parses the
		 * first match. Any failure is swallowed and null is returned.
		 */
		private Schema findLocalSchema(MarshalContext context, final String id, Node node) {
			Schema schema = null;
			try {
				//Locate the root element in order to
				//set the default namespace for use
				//with the XPath selection expression.
				Element root = null;
				if (node.getNodeType() == Node.DOCUMENT_NODE) {
					root = ((org.w3c.dom.Document)node).getDocumentElement();
				} else if (node.getNodeType() == Node.ELEMENT_NODE) {
					root = node.getOwnerDocument().getDocumentElement();
				}

				//Build the xpath instance using the root element namespace.
				if (root != null) {
					MutableNamespaceContext ns = new MutableNamespaceContext();
					// Binding the kml prefix to the root's namespace lets the XPath match
					// whichever KML namespace the document uses.
					ns.put("kml", root.getNamespaceURI());

					XPathFactory factory = XPathFactory.newInstance(XPathFactory.DEFAULT_OBJECT_MODEL_URI);
					XPath xpath = factory.newXPath();
					xpath.setNamespaceContext(ns);
					//Bind the id as a variable rather than splicing it into the expression
					xpath.setXPathVariableResolver(new XPathVariableResolver() {
						public Object resolveVariable(QName variableName) {
							return id;
						}
					});

					XPathExpression expr = xpath.compile(
							"//kml:Schema[@id=$id]");
					// The expression starts with //, so the search covers the whole document no
					// matter which node it is evaluated from.
					Object result = expr.evaluate(node, XPathConstants.NODE);
					if (result != null) {
						schema = parseSchema((Node)result);
					}
				}

			} catch (Exception e) {
				//Ignored; no schema is returned
			}
			return schema;
		}

		private Schema findRemoteSchema(MarshalContext context, String url) {

			Schema schema = null;

			UserAgent agent = new UserAgent();
			try {
				//A url without a "#" fragment names no Schema and is caught below
				String href = url.substring(0, url.indexOf("#"));
				String id = url.substring(url.indexOf("#")+1, url.length());
				InputStream in = agent.get(href).getResponseStream();
				Element root = DOMUtils.parseDocument(in).getDocumentElement();
				schema = findLocalSchema(context, id, root);
			} catch (Exception e) {
				//Ignored; no schema is returned
			}
			return schema;
		}

		/**
		 * Uses a new MarshalContext with a SchemaParser registered for Schema, so the remote or
		 * local node is parsed without the caller's context or configuration.
		 */
		private Schema parseSchema(Node node) {
			MarshalContext context = new MarshalContext(DomAdaptersModule.class);
			context.getConfiguration().registerFinder(
					new DomParserFinder(
							new SchemaParser()).localPart("Schema"));
			return (Schema)context.marshal(node);
		}

	}

	public static DomDynamicParser getStyleParser() {
		return new StyleParser();
	}

	/**
	 * Parses a Style element's id and its four sub-styles, each matched by the child's local name.
	 */
	static class StyleParser
	extends DomDynamicParser {
		public StyleParser() {
			super(Style.class);
			addAttributeParser("id", "id", true); //<string>
			addPropertyParser(getLineStyleParser(), "lineStyle").localPart("LineStyle");
			addPropertyParser(getPolyStyleParser(), "polyStyle").localPart("PolyStyle");
			addPropertyParser(getIconStyleParser(), "iconStyle").localPart("IconStyle");
			addPropertyParser(getLabelStyleParser(), "labelStyle").localPart("LabelStyle");
		}

		public DomDynamicParser getLineStyleParser() {
			// Each sub-style parser starts from ColorStyleParser, so id, color and colorMode are
			// read before its own fields.
			DomDynamicParser result = new ColorStyleParser(LineStyle.class);
			result.addPropertyParser(
					new TextElementParser(new DoubleParser()), "width").localPart("width"); //<double>
			return result;
		}

		public DomDynamicParser getPolyStyleParser() {
			DomDynamicParser result = new ColorStyleParser(PolyStyle.class);
			result.addPropertyParser(
					new TextElementParser(new BooleanParser()), "fill").localPart("fill"); //<boolean>
			result.addPropertyParser(
					new TextElementParser(new BooleanParser()), "outline").localPart("outline"); //<boolean>
			return result;
		}

		public DomDynamicParser getIconStyleParser() {
			DomDynamicParser result = new ColorStyleParser(IconStyle.class);
			result.addPropertyParser(
					new TextElementParser(new DoubleParser()), "scale").localPart("scale"); //<double>
			result.addPropertyParser(
					new TextElementParser(new DoubleParser()), "heading").localPart("heading"); //<double>
			//<Icon>
			DomDynamicParser ip = new DomDynamicParser();
			ip.addPropertyParser(new TextElementParser(), "href").localPart("href"); //<string>
			result.addParser(ip).localPart("Icon");
			//<hotSpot>
			DomDynamicParser hp = new DomDynamicParser();
			// hotSpot x and y are read into xoffset and yoffset as doubles.
			hp.addAttributeParser("x", "xoffset", new DoubleParser());
			hp.addAttributeParser("y", "yoffset", new DoubleParser());
			// xunits has no fallback, so an unknown value makes valueOf throw, while yunits below
			// falls back to pixels.
			hp.addAttributeParser("xunits", "xunits", new TextParser() {
				protected Object parse(String text) {
					return IconStyle.Units.valueOf(text);
				}}
			);
			hp.addAttributeParser("yunits", "yunits", new TextParser() {
				protected Object parse(String text) {
					try {
						return IconStyle.Units.valueOf(text);
					} catch (Exception e) {
						//Default
						return IconStyle.Units.pixels;
					}
				}}
			);
			result.addParser(hp).localPart("hotSpot");
			return result;
		}

		public DomDynamicParser getLabelStyleParser() {
			DomDynamicParser result = new ColorStyleParser(LabelStyle.class);
			result.addPropertyParser(
					new TextElementParser(new DoubleParser()), "scale").localPart("scale"); //<double>
			return result;
		}

	}

	public static DomDynamicFormatter getStyleFormatter() {
		return new StyleFormatter();
	}

	/**
	 * Writes a Style element with its id and one child per non-empty sub-style, mirroring
	 * StyleParser.
	 */
	static class StyleFormatter
	extends DomDynamicFormatter {
		public StyleFormatter() {
			super(KML.STYLE);
			addAttributeFormatter("id", "id");
			addPropertyFormatter(getLineStyleFormatter(), "lineStyle");
			addPropertyFormatter(getPolyStyleFormatter(), "polyStyle");
			addPropertyFormatter(getIconStyleFormatter(), "iconStyle");
			addPropertyFormatter(getLabelStyleFormatter(), "labelStyle");
		}

		private Marshaller getLineStyleFormatter() {
			DomDynamicFormatter result = new ColorStyleFormatter(KML.LINE_STYLE);
			// Text property formatters write the property as the text of a kml-prefixed child
			// element.
			result.addTextPropertyFormatter(
					new QName(KML.NAMESPACE, "width", "kml"), "width");
			return result;
		}

		private Marshaller getPolyStyleFormatter() {
			DomDynamicFormatter result = new ColorStyleFormatter(KML.POLY_STYLE);
			result.addTextPropertyFormatter(
					new QName(KML.NAMESPACE, "fill", "kml"), "fill");
			result.addTextPropertyFormatter(
					new QName(KML.NAMESPACE, "outline", "kml"), "outline");
			return result;
		}

		private Marshaller getIconStyleFormatter() {
			DomDynamicFormatter result = new ColorStyleFormatter(KML.ICON_STYLE);
			result.addTextPropertyFormatter(
					new QName(KML.NAMESPACE, "scale", "kml"), "scale");
			result.addTextPropertyFormatter(
					new QName(KML.NAMESPACE, "heading", "kml"), "heading");

			// The Icon element wraps href, matching the nested Icon child that the parser reads.
			DomDynamicFormatter iconf = new DomDynamicFormatter(KML.ICON);
			iconf.addTextPropertyFormatter(KML.HREF, "href");
			result.addFormatter(iconf);

			// hotSpot is written as attributes taken from the offset and unit properties.
			DomDynamicFormatter hf = new DomDynamicFormatter(KML.HOT_SPOT);
			hf.addAttributeFormatter("xoffset", "x");
			hf.addAttributeFormatter("yoffset", "y");
			hf.addAttributeFormatter("xunits", "xunits");
			hf.addAttributeFormatter("yunits", "yunits");
			result.addFormatter(hf);

			return result;
		}

		private Marshaller getLabelStyleFormatter() {
			DomDynamicFormatter result = new ColorStyleFormatter(KML.LABEL_STYLE);
			result.addTextPropertyFormatter(
					new QName(KML.NAMESPACE, "scale", "kml"), "scale");
			return result;
		}

	}

	/**
	 * Shared base for all sub-style parsers: the id attribute, the color text kept as a string in
	 * colorString, and colorMode.
	 */
	static class ColorStyleParser
	extends DomDynamicParser {
		@SuppressWarnings("unchecked")
		public ColorStyleParser(Class<? extends ColorStyle> cls) {
			super((Class)cls);
			addAttributeParser("id", "id", true); //<string>
			addPropertyParser(new TextElementParser(), "colorString").localPart("color"); //<string>
			addPropertyParser(new TextElementParser(new TextParser() {
				protected Object parse(String text) {
					// colorMode must match a ColorMode constant exactly, otherwise valueOf throws.
					return ColorStyle.ColorMode.valueOf(text);
				}}), "colorMode").localPart("colorMode");
		}
	}

	/**
	 * Formatter counterpart of ColorStyleParser, writing id, color and colorMode under the given
	 * element name.
	 */
	static class ColorStyleFormatter
	extends DomDynamicFormatter {

		public ColorStyleFormatter(QName tag) {
			super(tag);
			addAttributeFormatter("id", "id");
			addPropertyFormatter(new TextElementFormatter(KML.COLOR), "colorString");
			addPropertyFormatter(new TextElementFormatter(KML.COLOR_MODE), "colorMode");
		}

	}

	public static DomDynamicParser getStyleMapParser() {
		return new StyleMapParser();
	}

	/**
	 * Parses a StyleMap's id and its Pair children; each pair adds one keyed Style to the map.
	 */
	static class StyleMapParser
	extends DomDynamicParser {

		static Logger log = LoggerFactory.getLogger(StyleMapParser.class);

		public StyleMapParser() {
			super(StyleMap.class);
			addAttributeParser("id", "id", true); //<string>
			DomDynamicParser pp = new DomDynamicParser() {
						protected void parseBody(
								MarshalContext ctx,
								Element in, Object out, Object value) throws MarshalException {
							// A missing key defaults to normal; a key with no matching constant
							// makes valueOf throw.
							String keyStr = DOMUtils.getChildText(in, "key", StyleMap.Key.normal.toString());
							StyleMap.Key key = StyleMap.Key.valueOf(keyStr);
							Style style = null;
							//Check for a <styleUrl> link
							Element urlE = DOMUtils.getChild(in, KML.STYLE_URL);
							// A styleUrl takes priority over an inline Style; when both are
							// present the inline one is ignored.
							if (urlE != null) {
								style = findStyle(ctx, urlE);
							} else {
								//Check for an inline <Style> definition
								Element styleE = DOMUtils.getChild(in, KML.STYLE);
								if (styleE != null) {
									Object res = ctx.marshal(styleE);
									if (res != null && res instanceof Style)
										style = (Style)res;
								}
							}
							// Pairs whose style cannot be resolved are dropped without adding
							// anything to the map.
							if (key != null && style != null) {
								((StyleMap)out).addStyle(key, style);
							}

						}
					};
			addParser(pp).localPart("Pair");
		}

		/**
		 * A url starting with "#" is looked up by id in the same DOM document; any other url is
		 * fetched as a remote document with a fragment id.
		 */
		public Style findStyle(MarshalContext context, Element styleUrlElement) {
			Style style = null;
			if (styleUrlElement != null) {
				String url = styleUrlElement.getTextContent();
				if (url.startsWith("#")) {
					style = findLocalStyle(context, url.substring(1, url.length()), styleUrlElement);
				} else {
					style = findRemoteStyle(context, url);
				}
			}
			return style;
		}

		/**
		 * Finds the element with the id in the document holding node and marshals it through the
		 * caller's context. Failures are logged and give null.
		 */
		private Style findLocalStyle(MarshalContext context, String id, Node node) {
			Style style = null;
			try {
				//Locate the root element of the document
				//to search from.
				Element root = null;
				if (node.getNodeType() == Node.DOCUMENT_NODE) {
					root = ((org.w3c.dom.Document)node).getDocumentElement();
				} else if (node.getNodeType() == Node.ELEMENT_NODE) {
					root = node.getOwnerDocument().getDocumentElement();
				}
				//Search for the <Style> and marshal it to a Style object
				if (root != null) {
					Node result = findLocalStyleInternal(root, id);
					if (result != null) {
						//Attempt to marshal the style & return it
						Object obj = context.marshal(result);
						// A match that does not marshal to a Style is discarded.
						if (obj != null && obj instanceof Style) style = (Style)obj;
					}
				}
			} catch (Exception e) {
				log.error("Error retrieving local Style", e);
			}
			return style;
		}

		/**
		 * Depth-first search in document order, returning the first Style or StyleMap whose id
		 * matches. It does not descend into a Style or StyleMap, so styles nested inside a
		 * StyleMap's Pairs are never found.
		 */
		private Node findLocalStyleInternal(Element parent, String id) {
			String name = DOMUtils.getNameAsString(parent);
			if (KML.STYLE.getLocalPart().equals(name)
					|| KML.STYLE_MAP.getLocalPart().equals(name)) {
				//Check the id & return the reference
				if (id.equals(parent.getAttribute("id")))
					return parent;
			} else {
				//Visit all the children
				NodeList children = parent.getChildNodes();
				for (int i=0; i<children.getLength(); i++) {
					Node child = children.item(i);
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						Node result = findLocalStyleInternal((Element)child, id);
						if (result != null)
							return result;
					}
				}
			}
			return null;
		}

		/**
		 * Same url split as remote schema lookup: the part before "#" is fetched and parsed, and
		 * the part after it is the style id searched in that document.
		 */
		private Style findRemoteStyle(MarshalContext context, String url) {

			Style style = null;

			UserAgent agent = new UserAgent();
			try {
				//A url without a "#" fragment names no Style and is caught below
				String href = url.substring(0, url.indexOf("#"));
				String id = url.substring(url.indexOf("#")+1, url.length());
				InputStream in = agent.get(href).getResponseStream();
				Element root = DOMUtils.parseDocument(in).getDocumentElement();
				style = findLocalStyle(context, id, root);
			} catch (Exception e) {
				log.error("Error retrieving remote Style", e);
			}

			return style;
		}

	}

	/**
	 * Reads LookAt fields, clamping angles to their valid ranges; for example longitude 200
	 * becomes 180, latitude -95 becomes -90, heading -10 becomes 0 and tilt 120 becomes 90.
	 */
	static class LookAtParser
	extends DomDynamicParser {

		public LookAtParser() {
			super(LookAt.class);

			//<longitude>
			addPropertyParser(
					new TextElementParser(new DoubleParser() {
						public Object parse(String text) {
							Double v = (Double)super.parse(text);
							//coerce to -180 ~ 180
							return Math.min(Math.max(v, -180.0), 180.0);
						}
					}),
					"longitude").localPart(KML.LONGITUDE);

			//<latitude>
			addPropertyParser(
					new TextElementParser(new DoubleParser() {
						public Object parse(String text) {
							Double v = (Double)super.parse(text);
							//coerce to -90 ~ 90
							return Math.min(Math.max(v, -90.0), 90.0);
						}
					}),
					"latitude").localPart(KML.LATITUDE);

			//<altitude>
			addPropertyParser(
					new TextElementParser(new DoubleParser()),
					"altitude").localPart(KML.ALTITUDE);

			//<heading>
			addPropertyParser(
					new TextElementParser(new DoubleParser() {
						public Object parse(String text) {
							Double v = (Double)super.parse(text);
							//coerce to 0 ~ 360
							return Math.min(Math.max(v, 0.0), 360.0);
						}
					}),
					"heading").localPart(KML.HEADING);

			//<tilt>
			addPropertyParser(
					new TextElementParser(new DoubleParser() {
						public Object parse(String text) {
							Double v = (Double)super.parse(text);
							//coerce to 0 ~ 90
							return Math.min(Math.max(v, 0.0), 90.0);
						}
					}),
					"tilt").localPart(KML.TILT);

			//<range>
			addPropertyParser(
					new TextElementParser(new DoubleParser() {
						// range passes through unclamped; the override only defers to the plain
						// double parser.
						public Object parse(String text) {
							return super.parse(text);
						}
					}),
					"range").localPart(KML.RANGE);

			//<altitudeMode>
			addPropertyParser(
					new TextElementParser(new TextParser() {
						protected Object parse(String text) {
							try {
								// An altitudeMode with no matching constant falls back to
								// clampToGround instead of failing.
								return LookAt.AltitudeMode.valueOf(text);
							} catch(Exception e) {
								//default
								return LookAt.AltitudeMode.clampToGround;
							}
						}}),
						"altitudeMode")
						.localPart(KML.ALTITUDE_MODE);

		}

	}

	/**
	 * Writes LookAt values as child elements in the same order the parser reads them, with no
	 * clamping on output.
	 */
	public static class LookAtFormatter
	extends DomDynamicFormatter {

		public LookAtFormatter() {

			super(KML.LOOK_AT);

			addTextPropertyFormatter(KML.LONGITUDE, "longitude");
			addTextPropertyFormatter(KML.LATITUDE, "latitude");
			addTextPropertyFormatter(KML.ALTITUDE, "altitude");
			addTextPropertyFormatter(KML.HEADING, "heading");
			addTextPropertyFormatter(KML.TILT, "tilt");
			addTextPropertyFormatter(KML.RANGE, "range");
			//<altitudeMode>
			addTextPropertyFormatter(KML.ALTITUDE_MODE, "altitudeMode");
		}
	}

	/**
	 * Convenience inline formatter for encoding a <LookAt> to
	 * a specified DOM Node parent.
	 */
	public static void formatLookAt(MarshalContext ctx, LookAt lookAt, Node parent) {
		// Builds a new formatter on each call and appends the LookAt element to the given parent.
		new LookAtFormatter().format(ctx, lookAt, parent);
	}

}
