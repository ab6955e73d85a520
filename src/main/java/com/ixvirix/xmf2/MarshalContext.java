package com.ixvirix.xmf2;

import com.ixvirix.util.stax.ExtendedXMLStreamWriter;
import com.ixvirix.xmf2.dom.DomFormatter;
import com.ixvirix.xmf2.dom.DomParser;
import com.ixvirix.xmf2.stax.StaxFormatter;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stax.StAXSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Chooses the parser or formatter for each object marshalled.
 */
public class MarshalContext {

	private Configuration configuration = new Configuration();
	private Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * A context configured by the module of the given class and the modules it requires.
	 */
	public MarshalContext(Class moduleClass) {
		configuration.require(moduleClass);
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/**
	 * Parses the element, document or StAX reader; the result has no parent object.
	 */
	public Object marshal(Object in) {
		return marshal(in, null);
	}

	/**
	 * Formats the object when out is a StAX writer or a DOM node, with the formatter registered
	 * for its class. Otherwise parses the element, document or StAX reader with the parser
	 * registered for the element's name, out being the object it belongs to. A StAX reader is
	 * read into DOM first. A null object does nothing and gives null; so does an element no
	 * parser takes, while an object no formatter takes fails.
	 */
	public Object marshal(Object in, Object out) {
		if(in == null) {
			return null;
		}
		if(out instanceof ExtendedXMLStreamWriter) {
			try {
				return ((StaxFormatter)formatter(in, StaxFormatter.class)).format(this, in, (ExtendedXMLStreamWriter)out);
			} catch(XMLStreamException e) {
				throw new MarshalException("Cannot write a " + in.getClass().getName(), e);
			}
		}
		if(out instanceof Node) {
			return ((DomFormatter)formatter(in, DomFormatter.class)).format(this, in, (Node)out);
		}
		if(in instanceof XMLStreamReader) {
			in = read((XMLStreamReader)in);
		}
		if(in instanceof Document) {
			in = ((Document)in).getDocumentElement();
		}
		if(!(in instanceof Element)) {
			throw new MarshalException("Cannot parse a " + in.getClass().getName());
		}
		DomParser parser = (DomParser)configuration.find(in, DomParser.class);
		return parser == null ? null : parser.parse(this, (Element)in, out);
	}

	private Marshaller formatter(Object object, Class type) {
		Marshaller formatter = configuration.find(object, type);
		if(formatter == null) {
			throw new MarshalException("No formatter for " + object.getClass().getName());
		}
		return formatter;
	}

	private Document read(XMLStreamReader reader) {
		DOMResult result = new DOMResult();
		try {
			TransformerFactory.newInstance().newTransformer().transform(new StAXSource(reader), result);
		} catch(TransformerException e) {
			throw new MarshalException("Cannot read the XML stream", e);
		}
		return (Document)result.getNode();
	}
}
