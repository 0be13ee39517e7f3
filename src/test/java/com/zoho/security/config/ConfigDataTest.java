/*
 * Configuration data validated the way the API security configuration is read: through the
 * first-commit schemas (APISecurityConfigurationSchema, SchemaConfigSchema, HttpAPIPathParamSchema,
 * ExternalDocsConfigSchema), with JSON data, XML data in its lower-kebab spelling, and MAP data.
 */
package com.zoho.security.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.security.apisecurity.config.APISecurityConfigPropertySchema;
import com.zoho.security.apisecurity.config.APISecurityConfigurationSchema;
import com.zoho.security.apisecurity.core.SchemaType;
import com.zoho.security.apisecurity.core.config.ExternalDocsConfigSchema;
import com.zoho.security.apisecurity.core.config.SchemaConfigSchema;
import com.zoho.security.apisecurity.http.HttpAPIKey;
import com.zoho.security.apisecurity.http.config.HttpAPIConfigSchema;
import com.zoho.security.apisecurity.http.config.HttpAPIPathParamSchema;
import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;
import com.zoho.security.util.format.JSONDataFormat;
import com.zoho.security.util.format.XMLDataFormat;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ConfigDataTest {

	/**
	 * Reads JSON text against the schema configuration; any validation failure leaves as
	 * ConfigValidationException.
	 */
	private static ConfigData schemaFrom(String json) throws ConfigValidationException {
		return ConfigData.from(new JSONDataFormat(new JSONObject(json)), SchemaConfigSchema.CONFIG_SCHEMA);
	}

	@Test
	void convertsTextAndTypedValuesAndFallsBackToUncheckedDefaults() throws Exception {
		// MAX_SIZE_BYTES belongs to the part schema, not this one, so its bad value is not read.
		ConfigData schema = schemaFrom("{\"NAME\":\"id\", \"MIN_LENGTH\":\"3\", \"MAX_ITEMS\":5, \"NULLABLE\":\"TRUE\","
				+ " \"TYPE\":\"string,object\", \"ENUM\":[\"a\",\"b,c\"], \"MAX_SIZE_BYTES\":\"oops\"}");

		// The text 3 becomes the integer 3 and the text TRUE becomes Boolean.TRUE, so numeric and
		// boolean attributes accept text as well as typed values.
		assertEquals(3, schema.get(SchemaConfigSchema.MIN_LENGTH));
		assertEquals(5, schema.get(SchemaConfigSchema.MAX_ITEMS));
		assertEquals(Boolean.TRUE, schema.get(SchemaConfigSchema.NULLABLE));
		// Comma text is split into typed members in order, while a JSON array is taken element by
		// element, so the comma inside b,c survives.
		assertEquals(List.of(SchemaType.STRING, SchemaType.OBJECT), schema.get(SchemaConfigSchema.TYPE));
		assertEquals(List.of("a", "b,c"), schema.get(SchemaConfigSchema.ENUM));
		// Absent: defaults, even -1 against a range of at least 0, and an empty nested block.
		assertEquals(-1, schema.get(SchemaConfigSchema.MAX_LENGTH));
		assertEquals(Boolean.FALSE, schema.get(SchemaConfigSchema.MANDATORY));
		assertNull(schema.get(SchemaConfigSchema.DESCRIPTION));
		// With no ITEMS block, the reader's result is not returned; the answer is null, or the
		// fallback when one is given.
		assertNull(schema.get(SchemaConfigSchema.ITEMS, items -> "read"));
		assertEquals("fallback", schema.get(SchemaConfigSchema.ITEMS, items -> "read", "fallback"));
		// Reading keyed PROPERTY entries from the missing block gives an empty map, not null.
		assertTrue(schema.get(SchemaConfigSchema.PROPERTIES, p -> p).get(SchemaConfigSchema.PROPERTY, (name, p) -> p).isEmpty());
	}

	@Test
	void readsNestedAndKeyedEntriesOfXmlInDocumentOrder() throws Exception {
		// XML attributes use lower-kebab names, such as unique-items for UNIQUE_ITEMS. The Java
		// text a\\,b,c reaches the parser as a\,b,c, whose escaped comma stays inside the first
		// value.
		String xml = "<schema name=\"order\" type=\"object\" unique-items=\"true\">"
				+ "<properties><property name=\"id\" type=\"integer\" min-length=\"1\"/>"
				+ "<property name=\"note\" type=\"string\" enum=\"a\\,b,c\"/></properties>"
				+ "<items name=\"line\"/></schema>";
		ConfigData schema = ConfigData.from(new XMLDataFormat(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement()),
				SchemaConfigSchema.CONFIG_SCHEMA);

		assertEquals(Boolean.TRUE, schema.get(SchemaConfigSchema.UNIQUE_ITEMS));
		// Keyed entries come back as a map from each property's NAME to the function's result, in
		// document order.
		Map<String, Object> types = schema.get(SchemaConfigSchema.PROPERTIES, p -> p)
				.get(SchemaConfigSchema.PROPERTY, (name, property) -> property.get(SchemaConfigSchema.TYPE));
		assertEquals(List.of("id", "note"), List.copyOf(types.keySet()));
		assertEquals(List.of(SchemaType.INTEGER), types.get("id"));
		Map<String, Object> enums = schema.get(SchemaConfigSchema.PROPERTIES, p -> p)
				.get(SchemaConfigSchema.PROPERTY, (name, property) -> property.get(SchemaConfigSchema.ENUM));
		assertEquals(List.of("a,b", "c"), enums.get("note"));
		// ITEMS given as an element is read as a nested block with its own NAME.
		assertEquals("line", schema.get(SchemaConfigSchema.ITEMS, items -> items.get(SchemaConfigSchema.NAME)));
	}

	@Test
	void rejectsBadValuesNamingTheAttributeAndItsPath() {
		// -2 is out of range and abc is not a number; both get the numeric error code.
		assertRejected("{\"MIN_LENGTH\":-2}", ConfigValidationErrorCode.INVALID_NUMERIC_CONFIG_VALUE, "MIN_LENGTH");
		assertRejected("{\"MIN_LENGTH\":\"abc\"}", ConfigValidationErrorCode.INVALID_NUMERIC_CONFIG_VALUE, "MIN_LENGTH");
		// One misspelt member fails the whole TYPE list, and an unknown dialect name gets the
		// plain INVALID_CONFIG_VALUE code.
		assertRejected("{\"TYPE\":\"string,strnig\"}", ConfigValidationErrorCode.INVALID_COLLECTION_CONFIG_VALUE, "TYPE");
		assertRejected("{\"PATTERN_DIALECT\":\"perl\"}", ConfigValidationErrorCode.INVALID_CONFIG_VALUE, "PATTERN_DIALECT");
		// The default ENUM is an empty list, but a given one must not be empty.
		assertRejected("{\"ENUM\":[]}", ConfigValidationErrorCode.INVALID_COLLECTION_CONFIG_VALUE, "ENUM");
		// Nested failures report a dotted path with the zero-based index of the list entry, here
		// the second PROPERTY.
		assertRejected("{\"PROPERTIES\":{\"PROPERTY\":[{\"NAME\":\"a\"},{\"NAME\":\"b\",\"ITEMS\":{\"MAX_ITEMS\":\"x\"}}]}}",
				ConfigValidationErrorCode.INVALID_NUMERIC_CONFIG_VALUE, "PROPERTIES.PROPERTY[1].ITEMS.MAX_ITEMS");
		// An empty NAME is refused as a string value.
		assertRejected("{\"PROPERTIES\":{\"PROPERTY\":[{\"NAME\":\"\"}]}}",
				ConfigValidationErrorCode.INVALID_STRING_CONFIG_VALUE, "PROPERTIES.PROPERTY[0].NAME");
	}

	/**
	 * Checks the error code and the attribute path, and checks that the message quotes that path;
	 * the message is passed as the failure text.
	 */
	private static void assertRejected(String json, ConfigValidationErrorCode code, String attributePath) {
		ConfigValidationException rejected = assertThrows(ConfigValidationException.class, () -> schemaFrom(json));
		assertEquals(code, rejected.getErrorCode());
		assertEquals(attributePath, rejected.getAttributeName());
		assertTrue(rejected.getMessage().contains("\"" + attributePath + "\""), rejected.getMessage());
	}

	@Test
	void preprocessorRunsFirstAndEntriesAreKeyedByTheirKeyFunction() throws Exception {
		ConfigData configuration = ConfigData.from(new JSONDataFormat(new JSONObject(
				"{\"CONFIGURATIONS\":{\"PROPERTY\":[{\"NAME\":\"apisecurity.mcp.enable\",\"VALUE\":\"false\"}]},"
				+ " \"APIS\":{\"HTTP_API\":[{\"PATH\":\"/users\",\"METHOD\":\"GET\"}, {\"PATH\":\"/users\",\"METHOD\":\"POST\"}]}}")),
				APISecurityConfigurationSchema.CONFIG_SCHEMA);

		// normalize flattened the PROPERTY entries into the CONFIGURATIONS block before it was read.
		assertEquals(Boolean.FALSE, configuration.get(APISecurityConfigurationSchema.CONFIGURATIONS, c -> c)
				.get(APISecurityConfigPropertySchema.MCP_ENABLED));
		// HTTP_API entries are keyed by HttpAPIKey built from PATH and METHOD, so the two /users
		// entries differ only by method and stay separate, in document order.
		Map<HttpAPIKey, String> apis = configuration.get(APISecurityConfigurationSchema.APIS, a -> a)
				.get(APISecurityConfigurationSchema.HTTP_API, (HttpAPIKey key, ConfigData api) -> api.get(HttpAPIConfigSchema.ACTION_PARAM_NAME));
		assertEquals(List.of("GET", "POST"), apis.keySet().stream().map(HttpAPIKey::getMethod).toList());
		// Neither entry names an action parameter, so each reads HttpAPIKey.DEFAULT_ACTION_PARAM.
		assertEquals(List.of(HttpAPIKey.DEFAULT_ACTION_PARAM, HttpAPIKey.DEFAULT_ACTION_PARAM), List.copyOf(apis.values()));
	}

	@Test
	void baseAndIncludedSchemasContributeTheirAttributes() throws Exception {
		// include adds the external-docs attributes to the path-parameter ones, so one data block
		// can set both.
		ConfigSchema combined = new ConfigSchema(HttpAPIPathParamSchema.CONFIG_SCHEMA).include(ExternalDocsConfigSchema.CONFIG_SCHEMA);
		assertTrue(combined.getAttributeNames().containsAll(Set.of("CATCH_ALL", "MAX_SEGMENTS", "URL", "DESCRIPTION")));

		// MAP data is keyed by the plain attribute names.
		DataFormat<?> data = FormatFactory.MAP.newInstance();
		data.put("URL", "https://example.com/docs");
		data.put("CATCH_ALL", true);
		ConfigData read = ConfigData.from(data, combined);
		assertEquals("https://example.com/docs", read.get(ExternalDocsConfigSchema.URL));
		assertEquals(Boolean.TRUE, read.get(HttpAPIPathParamSchema.CATCH_ALL));

		// Adding a MAX_SEGMENTS of 1 to these values makes the read fail, and the error names
		// MAX_SEGMENTS.
		data.put("MAX_SEGMENTS", 1);
		assertEquals("MAX_SEGMENTS", assertThrows(ConfigValidationException.class, () -> ConfigData.from(data, combined)).getAttributeName());
	}
}
