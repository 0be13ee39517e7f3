/*
 * Describes one tool and renders it as the JSON object a tool listing sends. Optional parts are
 * left out of the output when they are unset.
 */
package com.zoho.security.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.apisecurity.core.JsonSchema;

import java.util.Map;

/**
 * A single MCP tool as advertised by the host.
 *
 */
public interface McpTool {

	String getName();

	String getToolTitle();

	String getToolDescription();

	InputSchema getInputSchema();

	JsonSchema getOutputSchema();

	Map<String, Object> getMeta();

	McpToolAnnotations getAnnotations();

	/**
	 * Renders this tool as its MCP wire shape: `name`, plus `title` and `description` when
	 * set, `inputSchema`, `outputSchema` and `annotations` when present, and `_meta` when
	 * not empty.
	 */
	default ObjectNode toJson() {

		ObjectNode json = JsonNodeFactory.instance.objectNode();
		json.put("name", getName());
		if (getToolTitle() != null && !getToolTitle().isEmpty()) {
			json.put("title", getToolTitle());
		}
		if (getToolDescription() != null && !getToolDescription().isEmpty()) {
			json.put("description", getToolDescription());
		}
		// Unlike the other parts, the input schema has no null check, so getInputSchema must never
		// return null.
		json.set("inputSchema", getInputSchema().toJson());
		if (getOutputSchema() != null) {
			json.set("outputSchema", getOutputSchema().toJson());
		}
		if (getAnnotations() != null) {
			json.set("annotations", getAnnotations().toJson());
		}
		// getMeta must return a non-null map, because it is checked with isEmpty before it is
		// rendered.
		if (!getMeta().isEmpty()) {
			ObjectNode meta = json.putObject("_meta");
			for (Map.Entry<String, Object> entry : getMeta().entrySet()) {
				Object value = entry.getValue();
				// JsonNode values are nested as they are. Any other value is stringified, so
				// Integer 3 becomes "3" and null becomes "null".
				if (value instanceof JsonNode) {
					meta.set(entry.getKey(), (JsonNode) value);
				} else {
					meta.put(entry.getKey(), String.valueOf(value));
				}
			}
		}
		return json;
	}
}
