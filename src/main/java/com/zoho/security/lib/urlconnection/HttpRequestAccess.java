/*
 * Checks an outgoing HTTP request for server-side request forgery and records it as an application
 * API resource access. The constructor hands the request definition and an SSRF validator factory
 * to the base class, and keeps the definition for logging and tracking. before() logs the URL and
 * host, then delegates to the base checks. Tracking builds a resource from the server name, port,
 * URI and method.
 */
package com.zoho.security.lib.urlconnection;

import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.agent.resource.AppHttpAPIResource;
import com.zoho.security.api.WAFAppAPI;
import com.zoho.security.api.resourceaccess.AppAPIResourceAccess;
import com.zoho.security.core.type.def.HttpRequestDefinition;
import com.zoho.security.lib.ResourceAccess;
import com.zoho.security.lib.error.CallException;
import com.zoho.security.lib.error.ResourceAccessException;
import com.zoho.security.rasp.RASPConfiguration;
import com.zoho.security.rasp.error.RASPException;
import com.zoho.security.rasp.ssrf.SSRFPolicy;
import com.zoho.security.rasp.ssrf.SSRFPolicyValidator;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resource Access for HttpRequests which validates SSRF and tracks AppAPIResourceAccess
 *
 */
public class HttpRequestAccess extends ResourceAccess<HttpRequestDefinition> {

    public static final Logger LOGGER = Logger.getLogger(HttpRequestAccess.class.getName());
    private HttpRequestDefinition requestDefinition;

    public HttpRequestAccess(HttpRequestDefinition httpRequest) throws CallException {
        super(httpRequest, HttpRequestAccess::getRASPPolicyValidator);
        this.requestDefinition = httpRequest;
    }

    @Override
    public void before() throws RASPException, ResourceAccessException {
        // Logged first, at FINE, so the values under validation are visible even when the base
        // check throws.
        LOGGER.log(Level.FINE, "The Url thats passed into SSRF Validation is {0} and the hostName is {1}", new Object[]{this.requestDefinition.getURL(), this.requestDefinition.getServerName()});
        super.before();
    }

    public void after(HttpURLConnectionResponse response) {

    }

    @Override
    protected void trackAPIResourceAccess(WAFAppAPI appAPI) {
        // The resource is keyed by host, port, URI and HTTP method as the definition reports them.
        AppHttpAPIResource appAPIResource = new AppHttpAPIResource(this.requestDefinition.getServerName(), this.requestDefinition.getServerPort(), this.requestDefinition.getURI(), this.requestDefinition.getMethod());
        AppAPIResourceAccess appAPIResourceAccess = new AppAPIResourceAccess(appAPIResource);
        appAPI.addAppAPIResourceAccesss(appAPIResourceAccess);
    }

    /**
     * Null when the configuration has no SSRF policy collection.
     */
    private static SSRFPolicyValidator getRASPPolicyValidator(RASPConfiguration raspConfiguration, HttpRequestDefinition httpRequest, ZSecTransaction zsecTransaction) {
        Collection<SSRFPolicy> policies = raspConfiguration.getSsrfPolicies();
        if(policies != null) {
            return new SSRFPolicyValidator(zsecTransaction, policies, httpRequest, raspConfiguration);
        }
        return null;
    }
}
