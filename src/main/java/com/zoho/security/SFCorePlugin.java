/*
 * A plug-in of the security filter; clean runs when the screening of a request ends.
 */
package com.zoho.security;

public interface SFCorePlugin {

	void clean() throws Exception;
}
