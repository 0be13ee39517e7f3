/*
 * Looks for one kind of credential token in an outgoing HTTP request. The SSRF validator asks each
 * registered checker whether a request to an external host carries its token type.
 */
package com.zoho.security.rasp.ssrf;

import com.zoho.security.core.type.def.HttpRequestDefinition;

public interface TokenExposureChecker {

    /** The token type, which SSRF policies name in their per-type excluded domains. */
    String getTokenType();

    /** @return true when the request carries a token of this type */
    boolean isTokenExposed(HttpRequestDefinition httpRequest);
}
