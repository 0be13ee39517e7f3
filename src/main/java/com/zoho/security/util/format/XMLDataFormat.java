/*
 * DataFormat over a DOM Element, the form of the security and API catalog XML files. A canonical
 * key is spelled lower-kebab in XML (normalizeWriteKey: "MAX_LEN" gives "max-len"), and names
 * already in that form, such as "max-len" or "grpc-apis", pass through. Scalars are attributes,
 * children are child elements with the key as tag, and element text is left to callers (get does
 * not read it). put writes an attribute; putChildViaFormat appends a child element, renamed to the
 * key's tag. A child of another format is built as new elements: scalars become attributes, lists
 * of scalars comma-joined attributes, and nested formats child elements.
 */
package com.zoho.security.util.format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import org.json.JSONObject;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLDataFormat extends DataFormat<Element> {

	private final Element element;

	public XMLDataFormat(Element element) {
		this.element = Objects.requireNonNull(element, "element");
	}

	@Override
	public Element getOriginal() {
		return element;
	}

	@Override
	public FormatFactory getFormatterFactory() {
		return FormatFactory.XML;
	}

	/**
	 * Canonical key to its XML spelling, used for both attribute names and tag names: lower case,
	 * '_' becomes '-'.
	 */
	public String normalizeWriteKey(String key) {
		return toXMLKey(key);
	}

	/**
	 * XML name to its canonical key: upper case, '-' becomes '_'.
	 */
	public static String normalizeReadKey(String key) {
		return toCanonicalKey(key);
	}

	/**
	 * Returns the attribute name present for the key (XML spelling first, then as given), or null.
	 */
	private String resolveAttribute(String key) {
		if (key == null) {
			return null;
		}
		String name = normalizeWriteKey(key);
		if (element.hasAttribute(name)) {
			return name;
		}
		return element.hasAttribute(key) ? key : null;
	}

	@Override
	public Object get(String key) {
		String name = resolveAttribute(key);
		return name == null ? null : element.getAttribute(name);
	}

	@Override
	public DataFormat<?> getFirstChildAsFormat(String key) {
		List<Element> children = childElements(key, true);
		return children.isEmpty() ? null : new XMLDataFormat(children.get(0));
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Collection<DataFormat> getAllChildAsFormat(String key) {
		List<Element> children = childElements(key, false);
		if (children.isEmpty()) {
			return null;
		}
		List<DataFormat> formats = new ArrayList<>(children.size());
		for (Element child : children) {
			formats.add(new XMLDataFormat(child));
		}
		return formats;
	}

	/**
	 * Direct child elements named by the key in XML spelling, or else by the key as given.
	 */
	private List<Element> childElements(String key, boolean firstOnly) {
		List<Element> found = new ArrayList<>();
		if (key == null) {
			return found;
		}
		String tag = normalizeWriteKey(key);
		collectChildren(tag, firstOnly, found);
		if (found.isEmpty() && !tag.equals(key)) {
			collectChildren(key, firstOnly, found);
		}
		return found;
	}

	private void collectChildren(String tag, boolean firstOnly, List<Element> found) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && tag.equals(nameOf(node))) {
				found.add((Element) node);
				if (firstOnly) {
					return;
				}
			}
		}
	}

	/**
	 * The local name of a namespaced node, otherwise its tag name.
	 */
	private static String nameOf(Node node) {
		String local = node.getLocalName();
		return local != null ? local : node.getNodeName();
	}

	@Override
	public void put(String key, Object value) {
		DataFormat<?> child = asFormat(value);
		if (child != null) {
			putChildViaFormat(key, child);
			return;
		}
		String present = resolveAttribute(key);
		String name = present == null ? normalizeWriteKey(key) : present;
		if (value == null || value == JSONObject.NULL) {
			element.removeAttribute(name);
			return;
		}
		if (value instanceof Iterable) {
			List<DataFormat<?>> children = new ArrayList<>();
			List<Object> scalars = new ArrayList<>();
			for (Object item : (Iterable<?>) value) {
				DataFormat<?> itemFormat = asFormat(item);
				if (itemFormat != null) {
					children.add(itemFormat);
				} else if (item != null) {
					scalars.add(item);
				}
			}
			// Child formats become child elements and scalars one comma-joined attribute; an
			// empty list leaves no attribute.
			putChildViaFormat(key, children);
			if (scalars.isEmpty()) {
				element.removeAttribute(name);
			} else {
				element.setAttribute(name, joinScalars(scalars));
			}
			return;
		}
		element.setAttribute(name, scalarText(value));
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void putChildViaFormat(String key, DataFormat child) {
		if (child != null) {
			element.appendChild(toChildElement(normalizeWriteKey(key), child));
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void putChildViaFormat(String key, Collection<? extends DataFormat> children) {
		if (children == null) {
			return;
		}
		String tag = normalizeWriteKey(key);
		for (DataFormat child : children) {
			if (child != null) {
				element.appendChild(toChildElement(tag, child));
			}
		}
	}

	/**
	 * The element to append for a child. A free-standing XML root (one from newInstance or the root
	 * of its own document) is moved in, so the caller's format keeps pointing at it; an element
	 * that sits inside another tree is copied, so that tree keeps it. Another format is built
	 * afresh.
	 */
	@SuppressWarnings("rawtypes")
	private Element toChildElement(String tag, DataFormat child) {
		Document document = element.getOwnerDocument();
		Element node;
		if (child instanceof XMLDataFormat) {
			Element source = ((XMLDataFormat) child).getOriginal();
			Node parent = source.getParentNode();
			boolean standalone = parent == null || parent.getNodeType() == Node.DOCUMENT_NODE;
			if (standalone && !isSelfOrAncestor(source)) {
				if (parent != null) {
					parent.removeChild(source);
				}
				node = source.getOwnerDocument() == document ? source : adopt(document, source);
			} else {
				node = (Element) document.importNode(source, true);
			}
			return rename(document, node, tag);
		}
		node = document.createElement(tag);
		XMLDataFormat built = new XMLDataFormat(node);
		for (Map.Entry<String, Object> entry : ((DataFormat<?>) child).entries().entrySet()) {
			built.put(entry.getKey(), entry.getValue());
		}
		return node;
	}

	private boolean isSelfOrAncestor(Node node) {
		for (Node current = element; current != null; current = current.getParentNode()) {
			if (current == node) {
				return true;
			}
		}
		return false;
	}

	private static Element adopt(Document document, Element source) {
		try {
			Node adopted = document.adoptNode(source);
			if (adopted != null) {
				return (Element) adopted;
			}
		} catch (DOMException e) {
			// another DOM implementation: fall back to a copy
		}
		return (Element) document.importNode(source, true);
	}

	/**
	 * Gives the element the tag, in place where the DOM allows it, else as a copy.
	 */
	private static Element rename(Document document, Element node, String tag) {
		if (tag.equals(node.getNodeName())) {
			return node;
		}
		try {
			return (Element) document.renameNode(node, node.getNamespaceURI(), tag);
		} catch (DOMException e) {
			Element renamed = document.createElement(tag);
			NamedNodeMap attributes = node.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Attr attribute = (Attr) attributes.item(i);
				renamed.setAttribute(attribute.getName(), attribute.getValue());
			}
			while (node.getFirstChild() != null) {
				renamed.appendChild(node.getFirstChild());
			}
			return renamed;
		}
	}

	@Override
	public Iterator<String> keys() {
		Set<String> keys = new LinkedHashSet<>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.item(i).getNodeName();
			if (!isNamespaceDeclaration(name)) {
				keys.add(normalizeReadKey(name));
			}
		}
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				keys.add(normalizeReadKey(nameOf(node)));
			}
		}
		return keys.iterator();
	}

	/**
	 * Attributes under canonical keys; the element's text under VALUE when it has no child
	 * elements, no value attribute and some non-blank text (the shape other formats give a
	 * literal); child elements under their canonical tag, one as a format and several as a list.
	 */
	@Override
	Map<String, Object> entries() {
		Map<String, Object> entries = new LinkedHashMap<>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if (!isNamespaceDeclaration(attribute.getNodeName())) {
				entries.put(normalizeReadKey(attribute.getNodeName()), attribute.getNodeValue());
			}
		}
		Map<String, List<Object>> children = new LinkedHashMap<>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				children.computeIfAbsent(normalizeReadKey(nameOf(node)), k -> new ArrayList<>())
						.add(new XMLDataFormat((Element) node));
			}
		}
		if (children.isEmpty() && !entries.containsKey("VALUE")) {
			String text = element.getTextContent();
			if (text != null && !text.trim().isEmpty()) {
				entries.put("VALUE", text);
			}
		}
		for (Map.Entry<String, List<Object>> child : children.entrySet()) {
			List<Object> list = child.getValue();
			entries.put(child.getKey(), list.size() == 1 ? list.get(0) : list);
		}
		return entries;
	}

	private static boolean isNamespaceDeclaration(String name) {
		return "xmlns".equals(name) || name.startsWith("xmlns:");
	}

	private static String scalarText(Object value) {
		return value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
	}

	private static String joinScalars(List<Object> values) {
		StringJoiner joined = new StringJoiner(",");
		for (Object value : values) {
			joined.add(scalarText(value));
		}
		return joined.toString();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("<").append(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			text.append(' ').append(attribute.getNodeName()).append("=\"").append(attribute.getNodeValue()).append('"');
		}
		return text.append(element.hasChildNodes() ? ">...</" + element.getTagName() + ">" : "/>").toString();
	}
}
