/*
 * Contract for an API package definition: the app-level API object it belongs to is read and
 * replaced through a getter and setter pair, and each implementation reports the protocol it is
 * served over.
 */
package com.zoho.security.api.type;

import com.zoho.security.api.WAFAppAPI;

/**
 * <code>APIDefinition</code> represents the definition of a sub package of API's.
 */
public interface APIDefinition {

	public static enum PROTOCOL {
		HTTP, GRPC
	}

	/**
	 * Gets the {@link com.zoho.security.api.WAFAppAPI} associated with this Package
	 * Example
	 * <ul>
	 * <li>Break JSP's, Break Servlet's, Regular Expression Breaking those waf rules
	 * are packaged into something</li>
	 * <li>__ui__, __v1__ packages with regular expressions, break jsp, break
	 * servlet packages</li>
	 *
	 * </ul>
	 */
	WAFAppAPI getAppAPI();

	void setAppAPI(WAFAppAPI appApi);

	/**
	 * Implementations supply the value; the HTTP sub-interface fixes it to HTTP through a default
	 * method.
	 */
	PROTOCOL getAPIProtocol();
}
