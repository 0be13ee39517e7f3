/*
 * The agent's shared Jackson ObjectMapper. A configured ObjectMapper is thread-safe, so one
 * instance serves every reader and writer; it is never reconfigured after this class loads.
 */
package com.zoho.security.util.json;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class JacksonLibrary {

	public static final ObjectMapper MAPPER = new ObjectMapper();

	private JacksonLibrary() {
	}
}
