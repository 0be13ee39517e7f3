/*
 * Registers the checkers for the product's own credentials in outgoing requests: an OAuth access
 * token ("Authorization: Zoho-oauthtoken ..."), and the IAM session ticket cookies
 * (IAMAGENTTICKET and _iamadt). Init may run more than once; it registers each checker again.
 */
package com.zoho.security.internal.rasp.ssrf;

import com.zoho.security.core.type.def.HttpRequestDefinition;
import com.zoho.security.rasp.ssrf.TokenExposureChecker;
import com.zoho.security.rasp.ssrf.TokenExposureCheckerRegistry;

import java.util.List;
import java.util.Locale;

public final class ZohoTokenExposureCheckerRegistry {

    public static final String OAUTH_TOKEN = "OAUTH_TOKEN";
    public static final String IAM_TICKET = "IAM_TICKET";

    /**
     * Lower case with a trailing space, so after the header is trimmed and lower-cased
     * "Zoho-oauthtoken abc" matches, while "Zoho-oauthtokenabc" and "Bearer abc" do not.
     */
    private static final String OAUTH_SCHEME = "zoho-oauthtoken ";
    private static final List<String> TICKET_COOKIES = List.of("IAMAGENTTICKET", "_iamadt");

    private ZohoTokenExposureCheckerRegistry() {
    }

    public static void init() {
        TokenExposureCheckerRegistry.addChecker(new TokenExposureChecker() {
            @Override
            public String getTokenType() {
                return OAUTH_TOKEN;
            }

            @Override
            public boolean isTokenExposed(HttpRequestDefinition httpRequest) {
                String authorization = httpRequest.getHeader("Authorization");
                // Trimming drops leading blanks, so "  ZOHO-OAUTHTOKEN x" still matches.
                // Locale.ROOT keeps the lower-casing the same under any default locale.
                return authorization != null && authorization.trim().toLowerCase(Locale.ROOT).startsWith(OAUTH_SCHEME);
            }
        });
        TokenExposureCheckerRegistry.addChecker(new TokenExposureChecker() {
            @Override
            public String getTokenType() {
                return IAM_TICKET;
            }

            @Override
            public boolean isTokenExposed(HttpRequestDefinition httpRequest) {
                // The first cookie with a non-empty value ends the check with true. A cookie that
                // is present but empty does not count as exposed.
                for (String cookie : TICKET_COOKIES) {
                    String value = httpRequest.getCookie(cookie);
                    if (value != null && !value.isEmpty()) {
                        return true;
                    }
                }
                // Reached only when neither ticket cookie is present or both are empty.
                return false;
            }
        });
    }
}
