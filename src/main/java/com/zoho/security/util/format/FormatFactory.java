/*
 * The kinds of DataFormat: JSON (over org.json.JSONObject), XML (over a DOM Element) and MAP (over
 * a LinkedHashMap). newInstance creates an empty format of the kind; for XML the root name becomes
 * the element's tag in XML spelling ("PROPERTY" gives <property>). Nothing here throws a checked
 * exception, because MAP.newInstance() runs in static initializers.
 */
package com.zoho.security.util.format;

import java.util.LinkedHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public enum FormatFactory {

	JSON {
		@Override
		public DataFormat<?> newInstance(String rootName) {
			return new JSONDataFormat(new JSONObject());
		}
	},

	XML {
		@Override
		public DataFormat<?> newInstance(String rootName) {
			Document document = DOCUMENT_BUILDER.get().newDocument();
			String tag = rootName == null || rootName.isEmpty() ? DEFAULT_XML_ROOT : DataFormat.toXMLKey(rootName);
			Element root = document.createElement(tag);
			document.appendChild(root);
			return new XMLDataFormat(root);
		}
	},

	MAP {
		@Override
		public DataFormat<?> newInstance(String rootName) {
			return new MapDataFormat(new LinkedHashMap<>());
		}
	};

	/**
	 * Tag of an XML format created without a root name. Putting it as a child renames it to the
	 * child's key, so the name only shows on a root.
	 */
	static final String DEFAULT_XML_ROOT = "data";

	/**
	 * Builders only create empty documents here, so no parsing settings are needed; one per thread
	 * because DocumentBuilder is not thread-safe.
	 */
	private static final ThreadLocal<DocumentBuilder> DOCUMENT_BUILDER = ThreadLocal.withInitial(() -> {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException("No XML document builder available", e);
		}
	});

	/**
	 * Creates an empty format of this kind.
	 */
	public DataFormat<?> newInstance() {
		return newInstance(null);
	}

	/**
	 * Creates an empty format of this kind; rootName names the XML root element and is ignored by
	 * the other kinds.
	 */
	public abstract DataFormat<?> newInstance(String rootName);
}
