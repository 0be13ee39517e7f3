/*
 * Describes one gRPC API from configuration data: its service and method names, a stream limit,
 * and per-API request and response metadata rules held in read order in read-only maps. The
 * service and method names, joined as "service/method", form the key passed to the base WAFAppAPI,
 * the same string getFullMethodName returns. Field rules come from one of two places. When no
 * template is named, they are read from this API's own data. Otherwise the API keeps empty field
 * maps and must name a template already registered in the given GrpcSecurityConfiguration, so
 * templates have to be loaded before the APIs that name them.
 */
package com.zoho.security.api.grpc;

import com.zoho.security.api.WAFAppAPI;
import com.zoho.security.api.type.APIDefinition;
import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class WAFAppGrpcAPI extends WAFAppAPI
{
  private final String serviceName;
  private final String methodName;
  private final int streamLimit;
  private final String templateName;

  private final Map<String, GrpcFieldRule> fieldRules;
  private final Map<String, GrpcOneofFieldRule> oneofFieldRules;
  private final Map<String, GrpcRequestMetadataRule> apiRequestMetadataRules;
  private final Map<String, GrpcResponseMetadataRule> apiResponseMetadataRules;

  public WAFAppGrpcAPI(DataFormat<?> data, GrpcSecurityConfiguration grpcConfiguration) throws ConfigValidationException
  {
    // The key is built as "service/method", e.g. service "Orders" and method "Get" give
    // "Orders/Get", matching getFullMethodName.
    super(APIDefinition.PROTOCOL.GRPC, GrpcRuleSchemas.API_SERVICE_NAME.getValidValueFrom(data) + "/" + GrpcRuleSchemas.API_METHOD.getValidValueFrom(data));
    this.serviceName = GrpcRuleSchemas.API_SERVICE_NAME.getValidValueFrom(data);
    this.methodName = GrpcRuleSchemas.API_METHOD.getValidValueFrom(data);
    this.streamLimit = GrpcRuleSchemas.API_STREAM_LIMIT.getValidValueFrom(data).intValue();
    this.templateName = GrpcRuleSchemas.API_TEMPLATE.getValidValueFrom(data);

    // LinkedHashMap keeps the rules in the order the "request" children appear. The static reader
    // fills it, and only the unmodifiable view is stored, so holders of the getter's map cannot
    // change it.
    final Map<String, GrpcRequestMetadataRule> apiRequestMetadataRules = new LinkedHashMap<>();
    GrpcSecurityConfiguration.readRequestMetadataRules(data.getAllChildAsFormat("request"), apiRequestMetadataRules);
    this.apiRequestMetadataRules = Collections.unmodifiableMap(apiRequestMetadataRules);

    final Map<String, GrpcResponseMetadataRule> apiResponseMetadataRules = new LinkedHashMap<>();
    GrpcSecurityConfiguration.readResponseMetadataRules(data.getAllChildAsFormat("response"), apiResponseMetadataRules);
    this.apiResponseMetadataRules = Collections.unmodifiableMap(apiResponseMetadataRules);

    // A null template name means the field and oneof rules are written inline in this API's data.
    if (this.templateName == null)
    {
      this.fieldRules = GrpcRuleUtil.readFieldRules(data);
      this.oneofFieldRules = GrpcRuleUtil.readOneofFieldRules(data);
    }
    else
    {
      // With a template, this API holds no field rules of its own: both maps are left empty, so
      // the getters return empty maps and never null.
      this.fieldRules = new LinkedHashMap<>();
      this.oneofFieldRules = new LinkedHashMap<>();
      // The template must already be registered in the configuration. An unknown name fails the
      // whole API with INVALID_CONFIG_VALUE on the "template" setting.
      if (!grpcConfiguration.getGrpcTemplates().containsKey(templateName))
      {
        throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE, "template", this.templateName, "Template name is invalid");
      }
    }
  }

  public String getFullMethodName()
  {
    return this.serviceName + "/" + this.methodName;
  }

  public int getStreamLimit()
  {
    return this.streamLimit;
  }

  public String getTemplateName()
  {
    return this.templateName;
  }
  
  /**
   * True exactly when the field rule maps of this API are the empty ones set in the template
   * branch of the constructor.
   */
  public boolean hasTemplate()
  {
    return this.templateName != null;
  }
  public Map<String, GrpcFieldRule> getFieldRules()
  {
    return this.fieldRules;
  }

  public Map<String, GrpcOneofFieldRule> getOneofFieldRules()
  {
    return this.oneofFieldRules;
  }
  
  public Map<String, GrpcRequestMetadataRule> getRequestMetadataRules()
  {
    return this.apiRequestMetadataRules;
  }
  
  public GrpcRequestMetadataRule getRequestMetadataRule(String metadataName)
  {
    // A null name returns null without touching the map.
    if (metadataName == null)
    {
      return null;
    }
    
    return this.apiRequestMetadataRules.get(metadataName);
  }
  
  public Map<String, GrpcResponseMetadataRule> getResponseMetadataRules()
  {
    return this.apiResponseMetadataRules;
  }
  
  public GrpcResponseMetadataRule getResponseMetadataRule(String metadataName)
  {
    if (metadataName == null)
    {
      return null;
    }
    
    return this.apiResponseMetadataRules.get(metadataName);
  }
}
