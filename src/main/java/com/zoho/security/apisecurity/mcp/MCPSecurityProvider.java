/*
 * Lets the application decide which enabled tools a request may call, and optionally supply
 * resources and prompts for listing and reading. Only getAllowedTools must be implemented.
 */
package com.zoho.security.apisecurity.mcp;

import com.zoho.security.apisecurity.mcp.config.HttpAPIMcpTool;
import com.zoho.security.mcp.spec.McpPrompt;
import com.zoho.security.mcp.spec.McpResource;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface MCPSecurityProvider {

	/**
	 * Returns the tools, out of the given enabled tools, that the current request may call.
	 */
	Set<HttpAPIMcpTool> getAllowedTools(Set<HttpAPIMcpTool> enabledTools);

	/**
	 * The resources to advertise on {@code resources/list}. Empty when not overridden.
	 */
	default List<McpResource> getResources() {
		// The defaults advertise nothing, and reads find nothing. An implementation that lists
		// items should also override the matching read method, or every read comes back empty.
		return Collections.emptyList();
	}

	/**
	 * The prompts to advertise on {@code prompts/list}. Empty when not overridden.
	 */
	default List<McpPrompt> getPrompts() {
		return Collections.emptyList();
	}

	/**
	 * Reads the given resource as text, or empty when there is no such resource. Empty when not overridden.
	 */
	default Optional<Reader> readResource(McpResource resource) throws IOException {
		return Optional.empty();
	}

	/**
	 * Reads the given prompt as text, or empty when there is no such prompt. Empty when not overridden.
	 */
	default Optional<Reader> getPrompt(McpPrompt prompt) throws IOException {
		return Optional.empty();
	}
}
