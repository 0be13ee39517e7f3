/*
 * Remote configuration laid over the build configuration, through the first-commit
 * DiscriminatorConfigSchema: a plain value and a keyed list (MAPPING entries keyed by VALUE).
 */
package com.zoho.security.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.security.apisecurity.core.config.DiscriminatorConfigSchema;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.JSONDataFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RemoteConfigDataTest {

	/**
	 * The build configuration has discriminator property kind, and MAPPING entries mapping a to A
	 * and b to B.
	 */
	private static final String BUILD = "{\"PROPERTY_NAME\":\"kind\", \"MAPPINGS\":{\"MAPPING\":["
			+ "{\"VALUE\":\"a\",\"REF\":\"A\"}, {\"VALUE\":\"b\",\"REF\":\"B\"}]}}";

	private static Map<String, String> mappings(ConfigData data) throws Exception {
		return data.get(DiscriminatorConfigSchema.MAPPINGS, m -> m)
				.get(DiscriminatorConfigSchema.MAPPING, (value, mapping) -> mapping.get(DiscriminatorConfigSchema.REF));
	}

	/**
	 * Reads the build data first, then lays the remote JSON over it with the same schema; a
	 * validation failure in either step propagates.
	 */
	private static ConfigData overlay(String remote) throws ConfigValidationException {
		ConfigData build = ConfigData.from(new JSONDataFormat(new JSONObject(BUILD)), DiscriminatorConfigSchema.CONFIG_SCHEMA);
		return RemoteConfigData.from(build, new JSONDataFormat(new JSONObject(remote)), DiscriminatorConfigSchema.CONFIG_SCHEMA);
	}

	@Test
	void remoteEntriesReplaceOrJoinBuildEntriesByKey() throws Exception {
		// Remote b replaces the build's B with C, remote c is added, and a is kept. The map
		// equality below checks content, not the LinkedHashMap's order.
		ConfigData combined = overlay("{\"MAPPINGS\":{\"MAPPING\":[{\"VALUE\":\"b\",\"REF\":\"C\"}, {\"VALUE\":\"c\",\"REF\":\"D\"}]}}");

		Map<String, String> expected = new LinkedHashMap<>();
		expected.put("a", "A");
		expected.put("b", "C");
		expected.put("c", "D");
		// PROPERTY_NAME is absent from the remote, so the build value kind stays.
		assertEquals("kind", combined.get(DiscriminatorConfigSchema.PROPERTY_NAME));
		assertEquals(expected, mappings(combined));
		// The combined data reads back to the same configuration.
		assertEquals(expected, mappings(ConfigData.from(combined.getData(), DiscriminatorConfigSchema.CONFIG_SCHEMA)));

		// A plain remote value replaces the build value.
		assertEquals("type", overlay("{\"PROPERTY_NAME\":\"type\"}").get(DiscriminatorConfigSchema.PROPERTY_NAME));
	}

	@Test
	void invalidRemoteEntryIsRejected() {
		// A REF containing spaces is rejected. The path counts within the remote list, so its
		// single entry is index 0 even though the build has two entries.
		ConfigValidationException rejected = assertThrows(ConfigValidationException.class,
				() -> overlay("{\"MAPPINGS\":{\"MAPPING\":[{\"VALUE\":\"b\",\"REF\":\"not a name\"}]}}"));
		assertEquals("MAPPINGS.MAPPING[0].REF", rejected.getAttributeName());
	}
}
