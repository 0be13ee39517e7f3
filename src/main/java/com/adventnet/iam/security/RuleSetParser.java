/*
 * Reads security XML files into a SecurityFilterProperties. initSecurityRules optionally validates
 * a file against the bundled security.xsd, then reads the sections of its <security> root in a
 * fixed order, so a reference resolves whatever the order of the sections in the file: properties,
 * regexes, descriptions, examples, path params, JSON templates, default params, authentication
 * policies, file-extension sets, http-templates and finally the URLs. Every failure is reported as
 * a ConfigValidationException whose message starts with the file name and says what is wrong. initURLRuleSet registers the <url>s of
 * <urls> elements, rejecting a URL declared twice for the same method and operation value.
 */
package com.adventnet.iam.security;

import static com.zoho.security.config.error.ConfigValidationErrorCode.CONFIG_VALUE_MISSING;
import static com.zoho.security.config.error.ConfigValidationErrorCode.INVALID_CONFIG_VALUE;

import com.zoho.security.api.http.HttpTemplate;
import com.zoho.security.api.route.PathParamXMLParser;
import com.zoho.security.api.route.RouteSegment;
import com.zoho.security.api.route.RouteSegmentParser;
import com.zoho.security.apisecurity.core.Description;
import com.zoho.security.apisecurity.core.Example;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.format.XMLDataFormat;
import com.zoho.security.util.xml.DOMParserAPI;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

public final class RuleSetParser {

	private static final Logger LOGGER = Logger.getLogger(RuleSetParser.class.getName());

	/** Classpath resource of the security XML schema. */
	static final String SECURITY_XSD = "security.xsd";

	private static final String TAG_SECURITY = "security";

	/** A ${name} placeholder in a pattern URL, replaced by the value of the named regex. */
	private static final Pattern REGEX_PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

	private RuleSetParser() {
	}

	/**
	 * Reads one security XML file into {@code sfp}.
	 *
	 * @param validateSource whether to check the file against security.xsd first
	 * @throws ConfigValidationException naming the file and what is wrong with it
	 */
	public static void initSecurityRules(SecurityFilterProperties sfp, File file, boolean validateSource) throws Exception {
		sfp.getCustomAttributeReport().beginFile(file.getName());
		try {
			if (validateSource) {
				validate(file);
			}
			Document document = DOMParserAPI.getDocumentBuilder().parse(file);
			Element root = document.getDocumentElement();
			if (!TAG_SECURITY.equals(root.getTagName())) {
				throw new ConfigValidationException(INVALID_CONFIG_VALUE, null, root.getTagName(), "the root element must be <security>");
			}
			readSections(sfp, root);
		} catch (SAXParseException e) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, null, null,
					file.getName() + " line " + e.getLineNumber() + ": " + e.getMessage(), e);
		} catch (Exception e) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, null, null, file.getName() + ": " + detail(e), e);
		}
		sfp.getCustomAttributeReport().log();
	}

	/**
	 * The most telling message of a failure: an IAMSecurityException only carries a code, so the
	 * message of its cause is used when it has one.
	 */
	private static String detail(Throwable e) {
		if (e instanceof IAMSecurityException && e.getCause() != null) {
			return detail(e.getCause());
		}
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	private static void validate(File file) throws Exception {
		URL schema = RuleSetParser.class.getClassLoader().getResource(SECURITY_XSD);
		if (schema == null) {
			LOGGER.log(Level.WARNING, "{0} is not on the classpath; {1} is read without schema validation",
					new Object[] { SECURITY_XSD, file.getName() });
			return;
		}
		SchemaFactory factory = SecurityUtil.createXMLSchemaFactory(false, true);
		if (factory == null) {
			throw new IllegalStateException("Unable to initialize a secure XML schema factory");
		}
		Validator validator = factory.newSchema(schema).newValidator();
		validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		validator.validate(new StreamSource(file));
	}

	private static void readSections(SecurityFilterProperties sfp, Element root) throws ConfigValidationException {
		for (Element properties : getChildNodesByTagName(root, "properties")) {
			for (Element property : getChildNodesByTagName(properties, "property")) {
				String name = StringUtil.emptyToNull(property.getAttribute("name"));
				if (name == null) {
					throw new ConfigValidationException(CONFIG_VALUE_MISSING, "name", null, "A <property> needs a name");
				}
				sfp.addProperty(name, property.getAttribute("value"));
			}
		}
		for (Element regexes : getChildNodesByTagName(root, "regexes")) {
			for (Element regex : getChildNodesByTagName(regexes, RegexRule.TAG_REGEX)) {
				sfp.addRegex(new RegexRule(regex));
			}
		}
		for (Element descriptions : getChildNodesByTagName(root, "descriptions")) {
			for (Element description : getChildNodesByTagName(descriptions, "description")) {
				sfp.addDescription(Description.builder().name(StringUtil.emptyToNull(description.getAttribute("name")))
						.value(description.getTextContent().trim()).build());
			}
		}
		for (Element examples : getChildNodesByTagName(root, "examples")) {
			for (Element example : getChildNodesByTagName(examples, "example")) {
				sfp.addExample(Example.builder().name(StringUtil.emptyToNull(example.getAttribute("name")))
						.value(example.getTextContent().trim()).build());
			}
		}
		for (Element pathParams : getChildNodesByTagName(root, PathParamXMLParser.PATHPARAMS_ELEM)) {
			PathParamXMLParser.parse(getChildNodesByTagName(pathParams, PathParamXMLParser.PATHPARAM_ELEM),
					sfp.getURLRuleStore().getSfURLRouter().getGlobalPathParams(), sfp.getRegexes());
		}
		for (Element templates : getChildNodesByTagName(root, "jsontemplates")) {
			for (Element template : getChildNodesByTagName(templates, "jsontemplate")) {
				sfp.addJSONTemplate(new JSONTemplateRule(template, sfp));
			}
		}
		for (Element defaultParams : getChildNodesByTagName(root, "defaultparams")) {
			for (Element param : getChildNodesByTagName(defaultParams, "param")) {
				sfp.addDefaultParameter(new ParameterRule(param, sfp));
			}
		}
		for (Element policy : getChildNodesByTagName(root, "authentication-policy")) {
			sfp.addAuthenticationRule(new AuthenticationRule(policy, sfp));
		}
		for (Element fileExtensions : getChildNodesByTagName(root, "file-extensions")) {
			for (Element fileExtension : getChildNodesByTagName(fileExtensions, "file-extension")) {
				sfp.addFileExtensionRule(new FileExtensionRule(fileExtension));
			}
		}
		for (Element templates : getChildNodesByTagName(root, "http-templates")) {
			for (Element template : getChildNodesByTagName(templates, "http-template")) {
				sfp.addHttpTemplate(new HttpTemplate(new XMLDataFormat(template), sfp));
			}
		}
		initURLRuleSet(sfp, getChildNodesByTagName(root, "urls"), null);
	}

	/**
	 * Registers the {@code <url>} children of each {@code <urls>} element, in the URL store of
	 * {@code template}, or of {@code sfp} when the template is {@code null}. A {@code <url>} gets one
	 * ActionRule per method and operation value it lists (both comma-separated).
	 *
	 * @throws ConfigValidationException when a URL is invalid or declared twice
	 */
	public static void initURLRuleSet(SecurityFilterProperties sfp, List<Element> urlsElements, HttpTemplate template) throws ConfigValidationException {
		URLRuleStore store = template != null ? template.getUrlRuleStore() : sfp.getURLRuleStore();
		for (Element urls : urlsElements) {
			for (Element url : getChildNodesByTagName(urls, "url")) {
				registerURL(sfp, store, template == null, urls, url);
			}
		}
	}

	private static String attr(Element url, Element urls, String name) {
		String value = url.getAttribute(name);
		return StringUtil.emptyToNull(value.isEmpty() ? urls.getAttribute(name) : value);
	}

	private static List<String> csv(String value, String fallback) {
		List<String> items = new ArrayList<>();
		if (value != null) {
			for (String item : value.split(",")) {
				if (!item.trim().isEmpty()) {
					items.add(item.trim());
				}
			}
		}
		if (items.isEmpty()) {
			items.add(fallback);
		}
		return items;
	}

	private static void registerURL(SecurityFilterProperties sfp, URLRuleStore store, boolean listInProperties, Element urls, Element url)
			throws ConfigValidationException {
		String declaredPath = attr(url, urls, "path");
		if (declaredPath == null) {
			throw new ConfigValidationException(CONFIG_VALUE_MISSING, "path", null, "A <url> needs a path");
		}
		String prefix = attr(url, urls, "prefix");
		URLType urlType = URLType.fromAttributeValue(attr(url, urls, "url-type"));
		boolean regex = urlType == URLType.DYNAMIC || "true".equalsIgnoreCase(attr(url, urls, "path-regex"));
		if (!regex && urlType == URLType.STATIC && declaredPath.contains("{")) {
			urlType = URLType.PATH_PARAM;
		}
		boolean peopleOptional = "true".equalsIgnoreCase(attr(url, urls, "people-optional-prefix-pathparam"));
		List<String> methods = csv(attr(url, urls, "method"), "GET");
		List<String> operationValues = csv(attr(url, urls, "operation-value"), null);

		for (String path : urlType == URLType.MULTIPLE ? csv(declaredPath, declaredPath) : List.of(declaredPath)) {
			String fullPath = prefix != null ? prefix + path : path;
			String regexSubstitutedPath = null;
			List<RouteSegment> segments = null;
			String key = fullPath;
			if (regex) {
				regexSubstitutedPath = substituteRegexes(fullPath, sfp);
				key = regexSubstitutedPath != null ? regexSubstitutedPath : fullPath;
				try {
					Pattern.compile(key);
				} catch (PatternSyntaxException e) {
					throw new ConfigValidationException(INVALID_CONFIG_VALUE, "path", key, "the pattern URL does not compile: " + e.getDescription(), e);
				}
			} else if (urlType == URLType.PATH_PARAM) {
				segments = RouteSegmentParser.parseRoute(fullPath, sfp.getURLRuleStore().getSfURLRouter().getGlobalPathParams());
			}

			URLRule existing = store.getURLRuleForInit(key, urlType, segments, regex);
			URLRule urlRule = existing != null ? existing : new URLRule(key, urlType, regex, peopleOptional);
			for (String method : methods) {
				String upperMethod = method.toUpperCase(Locale.ROOT);
				for (String operationValue : operationValues) {
					if (urlRule.getActionRule(upperMethod, operationValue) != null) {
						throw new ConfigValidationException(INVALID_CONFIG_VALUE, "path", key, "the URL is declared twice for method "
								+ upperMethod + (operationValue != null ? " and operation-value " + operationValue : ""));
					}
					urlRule.addActionRule(new ActionRule(url, urls, path, upperMethod, operationValue, regexSubstitutedPath, regex, segments, sfp));
				}
			}
			if (existing == null) {
				store.addURLRule(key, urlRule, segments);
				if (listInProperties) {
					sfp.addURLRule(urlRule);
				}
			}
		}
	}

	/**
	 * Replaces each ${name} of a pattern URL with the value of the declared regex of that name.
	 *
	 * @return the substituted pattern, or {@code null} when the path has no placeholder
	 * @throws ConfigValidationException when a placeholder names no declared regex
	 */
	private static String substituteRegexes(String path, SecurityFilterProperties sfp) throws ConfigValidationException {
		Matcher placeholder = REGEX_PLACEHOLDER.matcher(path);
		if (!placeholder.find()) {
			return null;
		}
		StringBuilder substituted = new StringBuilder();
		do {
			RegexRule rule = sfp.getRegexRule(placeholder.group(1));
			if (rule == null) {
				throw new ConfigValidationException(INVALID_CONFIG_VALUE, "path", path,
						"the pattern URL references the unknown regex '" + placeholder.group(1) + "'; declare it in <regexes>");
			}
			placeholder.appendReplacement(substituted, Matcher.quoteReplacement(rule.getValue()));
		} while (placeholder.find());
		placeholder.appendTail(substituted);
		return substituted.toString();
	}

	/** @return the child elements of {@code parent}, in document order */
	static List<Element> getChildElements(Element parent) {
		List<Element> children = new ArrayList<>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				children.add((Element) child);
			}
		}
		return children;
	}

	/** @return the child elements of {@code parent} named {@code tagName}; never {@code null} */
	public static List<Element> getChildNodesByTagName(Element parent, String tagName) {
		if (parent == null) {
			return Collections.emptyList();
		}
		List<Element> matching = new ArrayList<>();
		for (Element child : getChildElements(parent)) {
			if (child.getTagName().equals(tagName)) {
				matching.add(child);
			}
		}
		return matching;
	}

	/** @return the first child element of {@code parent} named {@code tagName}, or {@code null} */
	public static Element getFirstChildNodeByTagName(Element parent, String tagName) {
		List<Element> matching = getChildNodesByTagName(parent, tagName);
		return matching.isEmpty() ? null : matching.get(0);
	}

	/**
	 * @return the whole-number attribute, or {@code fallback} when it is absent
	 * @throws ConfigValidationException when it is not a whole number
	 */
	static int intAttribute(Element element, String name, int fallback) throws ConfigValidationException {
		String value = element.getAttribute(name).trim();
		if (value.isEmpty()) {
			return fallback;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ConfigValidationException(INVALID_CONFIG_VALUE, name, value,
					"<" + element.getTagName() + "> needs a whole number", e);
		}
	}
}
