/*
 * Builds an immutable, name-indexed view of the gRPC security configuration from a DataFormat tree
 * and answers lookups on it. The constructor first reads default request and response metadata,
 * then collects gRPC templates and map templates, then API entries grouped by service, rejecting
 * duplicate names in each collection. Only after every collection is stored in its field does it
 * check that field rules point at templates that exist, so a rule may name a template defined
 * later in the configuration. Any ConfigValidationException raised along the way is wrapped in a
 * WAFConfigurationException, so callers see only the latter.
 */
package com.zoho.security.api.grpc;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.api.http.HttpTemplate;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.type.def.TypeDefinition.TYPE;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.format.DataFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode.INVALID_CONFIGURATION;
import static com.zoho.security.config.error.ConfigValidationErrorCode.INVALID_CONFIG_VALUE;

public class GrpcSecurityConfiguration
{
	private static final Logger LOGGER = Logger.getLogger(GrpcSecurityConfiguration.class.getName());

	public static final String TAG_GRPC_TEMPLATES	= "grpc-templates";
	public static final String TAG_MAP_TEMPLATES	= "map-templates";
	private static final String TAG_GRPC_TEMPLATE	= "grpc-template";
	public static final String MAP_TEMPLATES= "MAP_TEMPLATES";
	private static final String TAG_MAP_TEMPLATE	= "map-template";
	public static final String TAG_GRPC_APIS = "grpc-apis";
	private static final String TAG_GRPC_API = "grpc-api";
	public static final String GRPC_API = "GRPC_API";
	public static final String GRPC_TEMPLATE = "GRPC_TEMPLATE";
	public static final String GRPC_DEFAULT_REQUEST_METADATA = "GRPC_DEFAULT_REQUEST_METADATA";
	public static final String TAG_GRPC_DEFAULT_REQUEST_METADATA = "grpc-default-request-metadata";
	public static final String GRPC_DEFAULT_RESPONSE_METADATA = "GRPC_DEFAULT_RESPONSE_METADATA";
	public static final String TAG_GRPC_DEFAULT_RESPONSE_METADATA = "grpc-default-response-metadata";
	static final String REQUEST = "request";
	static final String RESPONSE = "response";
	static final String METADATA = "metadata";

	/**
	 * All five maps are assigned exactly once in the constructor, either as unmodifiable wrappers
	 * of insertion-ordered maps or as empty maps when there is no grpcData.
	 */
	private final Map<String, WAFAppGrpcAPI> grpcApiMap;
	private final Map<String, GrpcTemplateRule> grpcTemplates;
	private final Map<String, GrpcMapTemplateRule> grpcMapTemplates;
	private final Map<String, GrpcRequestMetadataRule> requestMetadataRules;
	private final Map<String, GrpcResponseMetadataRule> responseMetadataRules;

	/**
	 * Builds without HTTP templates, so when gRPC data is given, any http-request field naming a
	 * template other than ALL_URL_RULE fails validation.
	 */
	public GrpcSecurityConfiguration(DataFormat grpcData, boolean safeInit) throws WAFConfigurationException
	{
		this(grpcData, safeInit, null);
	}

	/**
	 * Parses the gRPC security configuration.
	 *
	 * @param grpcData Root DataFormat containing grpc-templates, map-templates and grpc API groups.
	 * @param safeInit Not used while parsing.
	 * @param httpTemplates HTTP templates defined in the HTTP security configuration,
	 * keyed by template name. These are consulted for validating field rules with
	 * {@code type="http-request"}, which may either reference {@code ALL_URL_RULE} or
	 * an HTTP template defined outside the gRPC configuration.
	 */
	public GrpcSecurityConfiguration(DataFormat grpcData, boolean safeInit, Map<String, HttpTemplate> httpTemplates) throws WAFConfigurationException
	{
		// Collections are filled in these locals and published to the final fields only after each
		// is complete. The log call at the end reads these locals, which are also empty when
		// grpcData is null.
		Map<String, WAFAppGrpcAPI> grpcApiMap = new LinkedHashMap<>();
		Map<String, GrpcTemplateRule> grpcTemplates = new LinkedHashMap<>();
		Map<String, GrpcMapTemplateRule> grpcMapTemplates = new LinkedHashMap<>();
		Map<String, GrpcRequestMetadataRule> requestMetadataRulesTemp = new LinkedHashMap<>();
		Map<String, GrpcResponseMetadataRule> responseMetadataRulesTemp = new LinkedHashMap<>();

		if(grpcData != null)
		{
			try
			{
				// A repeated metadata name within either direction aborts the whole parse. The
				// same name may still appear once for requests and once for responses, because the
				// two maps are separate.
				readRequestMetadataRules(grpcData.getAllChildAsFormat(GRPC_DEFAULT_REQUEST_METADATA), requestMetadataRulesTemp);
				readResponseMetadataRules(grpcData.getAllChildAsFormat(GRPC_DEFAULT_RESPONSE_METADATA), responseMetadataRulesTemp);
				requestMetadataRules = Collections.unmodifiableMap(requestMetadataRulesTemp);
				responseMetadataRules = Collections.unmodifiableMap(responseMetadataRulesTemp);

				Collection<DataFormat<?>> dataList = grpcData.getAllChildAsFormat(GRPC_TEMPLATE);
				if(dataList != null)
				{
					for (DataFormat<?> data : dataList)
					{
						Collection<DataFormat> templateChildren = data.getAllChildAsFormat(TAG_GRPC_TEMPLATE);
						if(templateChildren != null)
						{
							for (DataFormat templateDf : templateChildren)
							{
								// The template receives this configuration while it is still being
								// built. Its field references to other templates are checked
								// later, in validateTemplateFieldReferences, once all maps are
								// stored.
								GrpcTemplateRule template = new GrpcTemplateRule(templateDf, this);
								// Names must be unique across every template group, not only
								// within one group.
								if(grpcTemplates.containsKey(template.getName()))
								{
									throw new ConfigValidationException(INVALID_CONFIG_VALUE, "name", template.getName(), "gRPC template '" + template.getName() + "' is already defined");
								}
								grpcTemplates.put(template.getName(), template);
							}
						}
					}
				}

				Collection<DataFormat<?>> mapTemplateGroups = grpcData.getAllChildAsFormat(MAP_TEMPLATES);
				if(mapTemplateGroups != null)
				{
					for (DataFormat<?> data : mapTemplateGroups)
					{
						Collection<DataFormat> templateChildren = data.getAllChildAsFormat(TAG_MAP_TEMPLATE);
						if(templateChildren != null)
						{
							for (DataFormat templateDf : templateChildren)
							{
								GrpcMapTemplateRule template = new GrpcMapTemplateRule(templateDf, this);
								if(grpcMapTemplates.containsKey(template.getName()))
								{
									throw new ConfigValidationException(INVALID_CONFIG_VALUE, "name", template.getName(), "gRPC map template '" + template.getName() + "' is already defined");
								}
								grpcMapTemplates.put(template.getName(), template);
							}
						}
					}
				}
				// Both template maps must be stored before the API loop and the validation below,
				// because those steps read these fields.
				this.grpcMapTemplates = Collections.unmodifiableMap(grpcMapTemplates);

				this.grpcTemplates = Collections.unmodifiableMap(grpcTemplates);

				Collection<DataFormat> apiGroups = grpcData.getAllChildAsFormat(GRPC_API);
				if(apiGroups != null)
				{
					for (DataFormat group : apiGroups)
					{
						// The service name is read once per group and copied into every grpc-api
						// child below.
						String serviceName = GrpcRuleSchemas.API_GROUP_SERVICE_NAME.getValidValueFrom(group);
						Collection<DataFormat> apiChildren = group.getAllChildAsFormat(TAG_GRPC_API);
						if(apiChildren != null)
						{
							for (DataFormat apiDf : apiChildren)
							{
								// Each API inherits the service name of its enclosing group
								apiDf.put("service-name", serviceName);
								// The put above changes the caller's DataFormat itself, not a copy
								// made here.
								WAFAppGrpcAPI grpcApi = new WAFAppGrpcAPI(apiDf, this);
								String fullName = grpcApi.getFullMethodName();
								// APIs are keyed by getFullMethodName, so two entries that produce
								// the same full name are rejected, even when they sit in different
								// groups.
								if(grpcApiMap.containsKey(fullName))
								{
									throw new ConfigValidationException(INVALID_CONFIG_VALUE, "method", fullName, "Duplicate gRPC API configuration: " + fullName);
								}
								grpcApiMap.put(fullName, grpcApi);
							}
						}
					}
				}
				this.grpcApiMap = Collections.unmodifiableMap(grpcApiMap);
				// This runs last because it reads grpcTemplates, grpcMapTemplates and grpcApiMap
				// through the fields, which are only assigned just above.
				validateTemplateFieldReferences(httpTemplates);
			}
			catch (ConfigValidationException ex)
			{
				// The constructor exits here, so a partially parsed configuration is never
				// returned to the caller.
				throw new WAFConfigurationException(INVALID_CONFIGURATION, ex);
			}
		}
		else
		{
			this.grpcTemplates = Collections.emptyMap();
			this.grpcMapTemplates = Collections.emptyMap();
			this.requestMetadataRules = Collections.emptyMap();
			this.responseMetadataRules = Collections.emptyMap();
			this.grpcApiMap = Collections.emptyMap();
		}
		LOGGER.log(Level.INFO, "Parsed gRPC security configuration: {0} services, {1} grpc templates, {2} map templates.", new Object[]
		{
			grpcApiMap.size(), grpcTemplates.size(), grpcMapTemplates.size()
		});
	}

	/**
	 * Appends to the caller's map rather than creating one; null groups and groups without
	 * metadata children add nothing. putIfAbsent both stores and detects a repeat in one lookup:
	 * for a second entry named x it returns the first rule, the first rule stays in the map, and
	 * the method throws.
	 */
	static void readRequestMetadataRules(Collection<DataFormat> requestGroups, Map<String, GrpcRequestMetadataRule> requestMetadataRules) throws ConfigValidationException
	{
		if(requestGroups == null)
		{
			return;
		}
		for (DataFormat<?> requestGroup : requestGroups)
		{
			Collection<DataFormat> metadataEntries = requestGroup.getAllChildAsFormat(METADATA);
			if(metadataEntries == null)
			{
				continue;
			}
			for (DataFormat<?> metadata : metadataEntries)
			{
				GrpcRequestMetadataRule rule = new GrpcRequestMetadataRule(metadata);
				if(requestMetadataRules.putIfAbsent(rule.getName(), rule) != null)
				{
					throw new ConfigValidationException(INVALID_CONFIG_VALUE, "name", rule.getName(), "Duplicate gRPC request metadata configuration: " + rule.getName());
				}
			}
		}
	}

	/**
	 * Template field rules are always checked, while an API's own field and oneof rules are
	 * checked only when it has no template. The context string names the owner in the error
	 * message, for example grpc-api 'X' or grpc-template 'T'.
	 */
	private void validateTemplateFieldReferences(Map<String, HttpTemplate> httpTemplates) throws ConfigValidationException
	{
		for (GrpcTemplateRule template : grpcTemplates.values())
		{
			String ctx = "grpc-template '" + template.getName() + "'";
			validateFieldRuleTemplates(template.getFieldRules(), ctx, httpTemplates);
			validateOneofFieldRuleTemplates(template.getOneofFieldRules(), ctx, httpTemplates);
		}
		for (WAFAppGrpcAPI api : grpcApiMap.values())
		{
			if(!api.hasTemplate())
			{
				String ctx = "grpc-api '" + api.getFullMethodName() + "'";
				validateFieldRuleTemplates(api.getFieldRules(), ctx, httpTemplates);
				validateOneofFieldRuleTemplates(api.getOneofFieldRules(), ctx, httpTemplates);
			}
		}
	}

	/**
	 * Only GRPC, MAP and HTTP_REQUEST fields carry template references. Fields of any other type
	 * pass without checks, and a null rule map is treated as empty.
	 */
	private void validateFieldRuleTemplates(Map<String, GrpcFieldRule> fieldRules, String context, Map<String, HttpTemplate> httpTemplates) throws ConfigValidationException
	{
		if(fieldRules == null)
		{
			return;
		}
		for (GrpcFieldRule rule : fieldRules.values())
		{
			TYPE type = rule.getFieldType();
			// A GRPC field must name an existing grpc-template, and a MAP field an existing
			// map-template. A missing template attribute fails the same way as an unknown name.
			if(type == TYPE.GRPC)
			{
				String tmplName = rule.getTemplateName();
				if(tmplName == null || !grpcTemplates.containsKey(tmplName))
				{
					throw new ConfigValidationException(INVALID_CONFIG_VALUE, "template", tmplName, "No grpc-template '" + tmplName + "' found for field '" + rule.getName() + "' in " + context);
				}
			}
			else if(type == TYPE.MAP)
			{
				String tmplName = rule.getTemplateName();
				if(tmplName == null || !grpcMapTemplates.containsKey(tmplName))
				{
					throw new ConfigValidationException(INVALID_CONFIG_VALUE, "template", tmplName, "No map-template '" + tmplName + "' found for field '" + rule.getName() + "' in " + context);
				}
			}
			else if(type == TYPE.HTTP_REQUEST)
			{
				String tmplName = rule.getTemplateName();
				if(tmplName == null)
				{
					throw new ConfigValidationException(INVALID_CONFIG_VALUE, "template", null, "Field '" + rule.getName() + "' of type http-request in " + context + " must specify a template attribute");
				}
				// ALL_URL_RULE is reserved and only valid on its own
				if(!"ALL_URL_RULE".equals(tmplName))
				{
					// Exactly ALL_URL_RULE is accepted without consulting httpTemplates, so it
					// passes even when no templates were supplied; any other value needs the map.
					if(httpTemplates == null)
					{
						throw new ConfigValidationException(INVALID_CONFIG_VALUE, "template", tmplName, "No http-templates available to validate http-template '" + tmplName + "' for field '" + rule.getName() + "' in " + context);
					}
					// The value is a comma-separated list, and every entry must be a known HTTP
					// template. With templates a and b defined, a,b passes and a,c fails on c,
					// while ALL_URL_RULE,a fails because the reserved name appears inside a list.
					for (String templateName : StringUtil.splitToList(',', tmplName))
					{
						if("ALL_URL_RULE".equals(templateName))
						{
							throw new ConfigValidationException(INVALID_CONFIG_VALUE, "template", tmplName, "Reserved template 'ALL_URL_RULE' for field '" + rule.getName() + "' in " + context + " cannot be combined with other templates");
						}
						if(!httpTemplates.containsKey(templateName))
						{
							throw new ConfigValidationException(INVALID_CONFIG_VALUE, "template", tmplName, "No http-template '" + tmplName + "' found for field '" + rule.getName() + "' in " + context);
						}
					}
				}
			}
		}
	}

	/**
	 * Each oneof's inner field rules go through validateFieldRuleTemplates with the oneof's name
	 * appended to the context, giving messages such as grpc-template 'T' oneof 'O'.
	 */
	private void validateOneofFieldRuleTemplates(Map<String, GrpcOneofFieldRule> oneofRules, String context, Map<String, HttpTemplate> httpTemplates) throws ConfigValidationException
	{
		if(oneofRules == null)
		{
			return;
		}
		for (GrpcOneofFieldRule oneofRule : oneofRules.values())
		{
			validateFieldRuleTemplates(oneofRule.getFieldRules(), context + " oneof '" + oneofRule.getName() + "'", httpTemplates);
		}
	}

	/**
	 * Follows the same steps as readRequestMetadataRules, but for response metadata, filling a map
	 * separate from the request one.
	 */
	static void readResponseMetadataRules(Collection<DataFormat> responseGroups, Map<String, GrpcResponseMetadataRule> responseMetadataRules) throws ConfigValidationException
	{
		if(responseGroups == null)
		{
			return;
		}
		for (DataFormat<?> responseGroup : responseGroups)
		{
			Collection<DataFormat> metadataEntries = responseGroup.getAllChildAsFormat(METADATA);
			if(metadataEntries == null)
			{
				continue;
			}
			for (DataFormat<?> metadata : metadataEntries)
			{
				GrpcResponseMetadataRule rule = new GrpcResponseMetadataRule(metadata);
				if(responseMetadataRules.putIfAbsent(rule.getName(), rule) != null)
				{
					throw new ConfigValidationException(INVALID_CONFIG_VALUE, "name", rule.getName(), "Duplicate gRPC response metadata configuration: " + rule.getName());
				}
			}
		}
	}

	/**
	 * Returns null for a method name with no configured API, which includes every name when no
	 * gRPC data was given.
	 */
	public WAFAppGrpcAPI getGrpcApi(String fullMethodName)
	{
		return grpcApiMap.get(fullMethodName);
	}

	/**
	 * This and the other map getters return the unmodifiable views built in the constructor, so
	 * callers cannot add or remove entries.
	 */
	public Map<String, GrpcRequestMetadataRule> getRequestMetadataRules()
	{
		return requestMetadataRules;
	}

	public Map<String, GrpcResponseMetadataRule> getResponseMetadataRules()
	{
		return responseMetadataRules;
	}

	public GrpcTemplateRule getGrpcTemplate(String name)
	{
		return grpcTemplates.get(name);
	}

	public Map<String, GrpcTemplateRule> getGrpcTemplates()
	{
		return grpcTemplates;
	}

	public GrpcMapTemplateRule getGrpcMapTemplate(String name)
	{
		return grpcMapTemplates.get(name);
	}

	public Map<String, GrpcMapTemplateRule> getGrpcMapTemplates()
	{
		return grpcMapTemplates;
	}
}
