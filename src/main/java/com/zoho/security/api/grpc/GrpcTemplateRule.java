/*
 * Holds one gRPC template read from configuration data: its validated name plus the field and
 * oneof-field rule maps built by GrpcRuleUtil. WAFAppGrpcAPI uses the same readers when an API
 * names no template.
 */
package com.zoho.security.api.grpc;

import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;

import java.util.Map;

public class GrpcTemplateRule
{
  private final String name;

  private final Map<String, GrpcFieldRule> fieldRules;
  private final Map<String, GrpcOneofFieldRule> oneofFieldRules;

  public GrpcTemplateRule(DataFormat<?> data, GrpcSecurityConfiguration grpcConfiguration) throws ConfigValidationException
  {
    name = GrpcRuleSchemas.TEMPLATE_NAME.getValidValueFrom(data);
    this.fieldRules = GrpcRuleUtil.readFieldRules(data);
    this.oneofFieldRules = GrpcRuleUtil.readOneofFieldRules(data);
  }

  /**
   * Package-private, so only code in this package can read the template name.
   */
  String getName()
  {
    return name;
  }

  public Map<String, GrpcFieldRule> getFieldRules()
  {
    return fieldRules;
  }

  public Map<String, GrpcOneofFieldRule> getOneofFieldRules()
  {
    return oneofFieldRules;
  }
}
