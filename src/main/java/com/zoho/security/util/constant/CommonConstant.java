/*
 * Constants shared across the agent that belong to no single feature, such as the standard
 * character set used to read requests and to encode the agent's own request bodies.
 */
package com.zoho.security.util.constant;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CommonConstant {

	/**
	 * UTF-8.
	 */
	public static final Charset STD_CHARSET = StandardCharsets.UTF_8;

	private CommonConstant() {
	}
}
