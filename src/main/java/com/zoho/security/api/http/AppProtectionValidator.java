/*
 * Runs the application-level protection checks on each HTTP API request in a fixed order: HSTS
 * transport, matrix parameters, HTTP method, remote IP, geo-fence, and finally referer monitoring.
 * Each check runs only when its rule exists and is enabled in the AppProtection of the system
 * firewall configuration, and the first failing check stops the rest by throwing. Blocks are
 * reported to the shared HttpAccessTracker in one of two ways. newAppProtectionException records
 * them before an exception is thrown. The catch in validate records them otherwise, tagging each
 * block with the error code's attack metadata when it has any. The referer step never blocks; it
 * only records suspected events on the current API transaction.
 */
package com.zoho.security.api.http;

import com.zoho.security.agent.AppProtection;
import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.agent.config.SystemFirewallConfiguration;
import com.zoho.security.agent.core.parser.URLParser;
import com.zoho.security.agent.core.type.Domain;
import com.zoho.security.agent.core.type.IP;
import com.zoho.security.agent.core.type.URL;
import com.zoho.security.agent.error.AppProtectionException;
import com.zoho.security.agent.http.HttpAccessTracker;
import com.zoho.security.api.error.APIParseException;
import com.zoho.security.api.error.APIValidationErrorCode;
import com.zoho.security.api.error.APIValidationException;
import com.zoho.security.api.protection.GeoFenceProtectionRule;
import com.zoho.security.api.protection.GeoFenceProtectionValidator;
import com.zoho.security.api.protection.HSTSAPIProtectionRule;
import com.zoho.security.api.protection.HSTSAPIProtectionValidator;
import com.zoho.security.api.protection.HttpMethodProtectionRule;
import com.zoho.security.api.protection.HttpMethodProtectionValidator;
import com.zoho.security.api.protection.MatrixParamAPIProtectionRule;
import com.zoho.security.api.protection.MatrixParamAPIProtectionValidator;
import com.zoho.security.api.protection.RemoteIPProtectionRule;
import com.zoho.security.api.protection.RemoteIPProtectionValidator;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.core.event.AppAPIAccessEvent;
import com.zoho.security.core.rule.RuleException;
import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.util.URLUtil;
import com.zoho.security.util.constant.AppConstant;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AppProtectionValidator
{

  private static final Logger LOGGER = Logger.getLogger(AppProtectionValidator.class.getName());

  private final SystemFirewallConfiguration systemFirewallConfig;

  private final HttpAccessTracker tracker;

  public static final String  GREY_LISTED_REMOTE_IP = "Grey Listed Remote IP";

  private static final String MALICIOUS_REFERER_DOMAIN = "Malicious Referer Domain";

  private static final String MALICIOUS_REFERER_URL = "Malicious Referer URL";

  /**
   * The configuration is asked for its AppProtection on every request rather than once here.
   */
  public AppProtectionValidator(SystemFirewallConfiguration systemfirewallConfig, HttpAccessTracker tracker)
  {
    this.systemFirewallConfig = systemfirewallConfig;
    this.tracker = tracker;
  }

  public void validate(TypeDefinition definition) throws AppProtectionException, APIValidationException, APIParseException, RuleException
  {
    // Definitions of any other type pass through without a check.
    if (definition instanceof HttpAPIDefinition)
    {
      try
      {
        validateAPI((HttpAPIDefinition) definition);
      }
      catch (APIValidationException | APIParseException | RuleException e)
      {
        // Error codes of type APIValidationErrorCode carry attack metadata for the tracker; any
        // other code records a plain block. The same exception is then rethrown, so the caller
        // still sees the failure.
        if (e.getErrorCode() instanceof APIValidationErrorCode)
        {
          APIValidationErrorCode apiValidationErrorCode = (APIValidationErrorCode) e.getErrorCode();
          this.tracker.blocked(apiValidationErrorCode.getAttackMeta());
        }
        else
        {
          this.tracker.blocked();
        }

        throw e;
      }
    }
  }

  private void validateAPI(HttpAPIDefinition apiDefinition) throws AppProtectionException, APIValidationException, APIParseException, RuleException
  {
    String uri = apiDefinition.getPath();
    String method = apiDefinition.getMethod();
    String remoteIP = apiDefinition.getRemoteAddr();

    // Agent-scoped URLs bypass every protection below, including referer monitoring.
    if (AppConstant.AGENT_SCOPED_URLS.isAgentUrl(apiDefinition.getPath()))
    {
      return;
    }

    AppProtection appProtection = systemFirewallConfig.getAPIFirewallConfig().getAppProtection();

    HSTSAPIProtectionRule hstsProtectionRule = appProtection.getHstsProtectionRule();
    // A request whose scheme is null is not checked for HSTS at all.
    if (hstsProtectionRule != null && hstsProtectionRule.isEnabled() && apiDefinition.getScheme() != null)
    {
      HSTSAPIProtectionValidator hstsApiValidator = new HSTSAPIProtectionValidator(hstsProtectionRule, apiDefinition);
      if(!hstsApiValidator.checkProtection())
      {
        LOGGER.log(Level.SEVERE, "Insecure transport. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] { uri, method, remoteIP });
        // The block has already been recorded with the code's attack metadata by the time this
        // exception is thrown.
        throw newAppProtectionException(APIValidationErrorCode.INSECURE_TRANSPORT);
      }
    }

    MatrixParamAPIProtectionRule matrixParamRule = appProtection.getMatrixParamProtectionRule();
    if (matrixParamRule != null && matrixParamRule.isEnabled())
    {
      MatrixParamAPIProtectionValidator matrixParamValidator = new MatrixParamAPIProtectionValidator(matrixParamRule, apiDefinition);
      if (!matrixParamValidator.checkProtection())
      {
        LOGGER.log(Level.SEVERE, "Request URI with path or matrix parameter is not allowed . Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] { uri, method, remoteIP });
        throw newAppProtectionException(APIValidationErrorCode.MATRIX_PARAMETER_NOT_ALLOWED);
      }
    }

    HttpMethodProtectionRule methodRule = appProtection.getMethodProtectionRule();
    if (methodRule != null && methodRule.isEnabled())
    {
      HttpMethodProtectionValidator validator = new HttpMethodProtectionValidator(methodRule, apiDefinition);
      if(!validator.checkProtection())
      {
        LOGGER.log(Level.SEVERE, "Invalid method. Http API : {0}, Method : {1}", new Object[] { uri, method });
        throw newAppProtectionException(APIValidationErrorCode.INVALID_METHOD);
      }
    }

    IP ip = new IP(remoteIP);

    // Internal addresses skip only the remote IP rule; the geo-fence and referer steps still run
    // for them.
    if (!ip.isInternal())
    {
      RemoteIPProtectionRule remoteIpProtectionRule = appProtection.getRemoteIPProtectionRule();
      if (remoteIpProtectionRule != null && remoteIpProtectionRule.isEnabled())
      {
        RemoteIPProtectionValidator remoteIpValidator = new RemoteIPProtectionValidator(remoteIpProtectionRule, apiDefinition);
        if (!remoteIpValidator.checkProtection())
        {
          LOGGER.log(Level.SEVERE, "Remote IP validation failed. Http API : {0}, Method : {1}, Remote_IP: {2}", new Object[] { uri, method, remoteIP });
          // Unlike the checks above, this throws APIValidationException directly, so the block is
          // recorded by the catch in validate rather than by newAppProtectionException.
          throw new APIValidationException(APIValidationErrorCode.INVALID_REMOTE_IP);
        }
      }
    }

    GeoFenceProtectionRule geoFenceProtection = appProtection.getGeoFenceProtectionRule();
    if (geoFenceProtection != null && geoFenceProtection.isEnabled())
    {
      GeoFenceProtectionValidator geoFenceValidator = new GeoFenceProtectionValidator(geoFenceProtection, apiDefinition, systemFirewallConfig);
      // Nothing is read from this call; only an exception it throws can stop the request here.
      geoFenceValidator.checkProtection();
    }

    // Runs last and never throws, so it only affects requests that passed every check above.
    checkReferer(apiDefinition);
  }

  private void checkReferer(HttpAPIDefinition apiDefinition)
  {
    // With monitoring off, referers are not inspected at all.
    if (systemFirewallConfig.getAPIFirewallConfig().isMonitorMaliciousRefererEnable())
    {
      String refererURL = apiDefinition.getReferer();

      // A referer that URLUtil.isValid rejects is ignored without logging.
      if (URLUtil.isValid(refererURL))
      {
        WAFAPITransaction apiTransaction = ZSecTransaction.getAPITransaction();
        // A missing transaction is only logged. Parsing still goes ahead, so a malicious referer
        // is still logged even though no event can be tracked.
        if (apiTransaction == null)
        {
          LOGGER.log(Level.SEVERE, "Unsafe usage: WAFAPITransaction is null.");
        }
        URLParser urlParser = new URLParser(refererURL);
        try
        {
          URL url = urlParser.parse();
          // A malicious URL is reported and returns early, so the domain is checked only for URLs
          // that are not flagged themselves.
          if (url.isMalicious())
          {
            AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(MALICIOUS_REFERER_URL, apiDefinition);
            LOGGER.log(Level.SEVERE, "Suspected malicious URL:{0} request", url.getPath());
            if (apiTransaction != null)
            {
              apiTransaction.trackSuspectedEvent(apiAccessEvent);
            }

            return;
          }

          Domain domain = (Domain) url.getDomain();

          if (domain.isMalicious())
          {
            AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(MALICIOUS_REFERER_DOMAIN, apiDefinition);
            LOGGER.log(Level.SEVERE, "Suspected malicious DOMAIN:{0} request", url.getDomain());
            if (apiTransaction != null)
            {
              apiTransaction.trackSuspectedEvent(apiAccessEvent);
            }

            return;
          }
        }
        catch (Exception e)
        {
          // Any failure here is logged as a warning and swallowed, including parse errors and a
          // failed cast to URL or Domain, so a bad referer never fails the request.
          LOGGER.log(Level.WARNING, "Unable to check Referer URL : {0} ,Error Message : {1}", new Object[] { refererURL, e.getMessage() });

        }

      }

    }
  }

  /**
   * Records the block before the exception exists, so every throw of the returned exception has
   * already been counted. Calling this without throwing would still count a block.
   */
  private AppProtectionException newAppProtectionException(APIValidationErrorCode apiValidationErrorCode)
  {
    this.tracker.blocked(apiValidationErrorCode.getAttackMeta());
    return new AppProtectionException(apiValidationErrorCode);
  }
}
