/*
 * Path-param routes as the security-XML loader builds them: <pathparam> elements parsed by
 * PathParamXMLParser, URL patterns split by RouteSegmentParser, and a RouteTrie that registers each
 * pattern (after checking findExisting) and looks request paths up.
 */
package com.zoho.security.api.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.security.config.error.ConfigValidationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class RouteTrieTest {

	private Map<String, PathParam> pathParams;
	private final RouteTrie<String> trie = new RouteTrie<>();

	/**
	 * attributes come in name, value pairs, and each pair is set on one new pathparam element.
	 */
	private static Element pathParam(Document doc, String... attributes) {
		Element element = doc.createElement(PathParamXMLParser.PATHPARAM_ELEM);
		for (int i = 0; i < attributes.length; i += 2) {
			element.setAttribute(attributes[i], attributes[i + 1]);
		}
		return element;
	}

	/**
	 * Mirrors the loader: a route may be registered only if no route of the same shape exists yet.
	 */
	private void register(String url, String value) throws ConfigValidationException {
		List<RouteSegment> segments = RouteSegmentParser.parseRoute(url, pathParams);
		assertNull(trie.findExisting(segments));
		trie.register(segments, value);
	}

	@BeforeEach
	void registerRoutes() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		List<Element> elements = new ArrayList<>();
		elements.add(pathParam(doc, "name", "id", "regex", "[0-9]+"));
		elements.add(pathParam(doc, "name", "tab", "enum", "info,settings"));
		// rest is a catch-all taking at most 3 segments, each matching the lowercase, digit and
		// dot class.
		elements.add(pathParam(doc, "name", "rest", "regex", "[a-z0-9.]+", "catch-all", "true", "max-segments", "3"));
		// The second argument is an empty map.
		pathParams = PathParamXMLParser.parse(elements, Collections.emptyMap());

		register("/users/{id}", "user");
		// Registered after /users/{id} on purpose; lookup still prefers the literal, as shown
		// below.
		register("/users/me", "me");
		register("/users/{id}/{tab}", "user-tab");
		register("/files/{rest+}", "file");
	}

	@Test
	void lookupPrefersLiteralsAndChecksEachParamCondition() throws Exception {
		assertEquals("me", trie.lookup("/users/me"));
		assertEquals("user", trie.lookup("/users/42"));
		// "abc" fails the [0-9]+ condition of id, and no other route matches, so the result is
		// null.
		assertNull(trie.lookup("/users/abc"));
		assertEquals("user-tab", trie.lookup("/users/42/settings"));
		// "other" is not among the enum values info and settings.
		assertNull(trie.lookup("/users/42/other"));
		// Only the prefix matches, and no route ends there.
		assertNull(trie.lookup("/users"));
	}

	@Test
	void catchAllTakesTheRestUpToItsSegmentLimit() throws Exception {
		assertEquals("file", trie.lookup("/files/docs/a.txt"));
		assertEquals("file", trie.lookup("/files/a/b/c"));
		// Four segments exceed the catch-all's limit of 3.
		assertNull(trie.lookup("/files/a/b/c/d"));
		// The uppercase "A" fails the lowercase class of rest, so the whole lookup fails.
		assertNull(trie.lookup("/files/docs/A.txt"));
	}

	@Test
	void sameShapeWithAnotherDeclarationConflicts() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// Declares uid with the same regex as id, passing the existing pathParams map.
		PathParamXMLParser.parse(List.of(pathParam(doc, "name", "uid", "regex", "[0-9]+")), pathParams,
				Collections.emptyMap());

		// The identical declaration finds the registered route and returns its value.
		assertEquals("user", trie.findExisting(RouteSegmentParser.parseRoute("/users/{id}", pathParams)));
		assertThrows(ConfigValidationException.class,
				() -> trie.findExisting(RouteSegmentParser.parseRoute("/users/{uid}", pathParams)));
		// A catch-all referenced without '+', and a plain param with it, are refused at parse time.
		assertThrows(ConfigValidationException.class, () -> RouteSegmentParser.parseRoute("/x/{rest}", pathParams));
		assertThrows(ConfigValidationException.class, () -> RouteSegmentParser.parseRoute("/x/{id+}", pathParams));
	}
}
