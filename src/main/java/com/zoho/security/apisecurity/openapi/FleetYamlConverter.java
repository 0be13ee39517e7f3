/*
 * Builds a YAML rendering of the MCP-tool OpenAPI document after stamping each operation that
 * matches a configured tool with MCP metadata as vendor extensions. write answers the HTTP request
 * and calls generate, which asks the document handler for the mapped document and hands it to
 * convert. convert creates a converter whose consumer index is built once from every tool in the
 * configuration. It then stamps the document in place, turns it into a Jackson map tree and dumps
 * that with SnakeYAML. Per operation, forOperation derives the operation-level extensions from the
 * tool's relationships, while source and producedJsonPath add per-parameter sources by reading the
 * producer tool's declared outputs.
 */
package com.zoho.security.apisecurity.openapi;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.apisecurity.core.MediaType;
import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.http.HttpAPIResponse;
import com.zoho.security.apisecurity.http.relationship.APIRelationship;
import com.zoho.security.apisecurity.http.relationship.APIRelationshipConsumerIndex;
import com.zoho.security.apisecurity.http.relationship.DependsOnRelationship;
import com.zoho.security.apisecurity.http.relationship.FallbackRelationship;
import com.zoho.security.apisecurity.http.relationship.OutputRelationship;
import com.zoho.security.apisecurity.http.relationship.RelatedRelationship;
import com.zoho.security.apisecurity.http.relationship.ValueFromRelationship;
import com.zoho.security.apisecurity.mcp.config.HttpAPIMcpTool;
import com.zoho.security.apisecurity.mcp.util.MCPUtil;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingException;
import com.zoho.security.core.type.def.HttpResponseDefinition;

import io.swagger.v3.core.util.Json31;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.parameters.Parameter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Renders the fleet document — every API operation that has an MCP tool, as an OpenAPI 3.1 YAML document — with the
 * MCP semantics layered onto the operations as vendor extensions.
 *
 * <pre>
 * x-mcp-group            [String]        module + sub-module
 * x-mcp-operation-type   String          the tool's operation type
 * x-system-description   String          the tool description, emitted verbatim
 * x-depends-on           [{operation*, successCriteria, description*}]
 * x-mcp-companions       [{operationId*, sharedKey, purpose*}]
 * x-mcp-produces         [{name*, jsonPath, description*}]
 * x-mcp-prerequisites    [{operationId*, produces}]
 * x-mcp-consumes         [{operationId*, parameter*}]                    consumers of this tool's outputs
 * x-mcp-fallback         [{operationId*, onStatus}]
 * x-mcp-destructive|x-mcp-confirmation   true
 * x-source-security-path   String        the tool's security path
 * x-source-response-template   String    the schema ref of the success response
 * x-mcp-source           {operationId*, jsonPath}  on resolvable parameters only
 * </pre>
 */
public final class FleetYamlConverter {
	private static final Logger LOGGER = Logger.getLogger(FleetYamlConverter.class.getName());
	private static final String X_MCP_GROUP = "x-mcp-group";
	private static final String X_MCP_OPERATION_TYPE = "x-mcp-operation-type";
	private static final String X_SYSTEM_DESCRIPTION = "x-system-description";
	private static final String X_DEPENDS_ON = "x-depends-on";
	private static final String X_MCP_COMPANIONS = "x-mcp-companions";
	private static final String X_MCP_PRODUCES = "x-mcp-produces";
	private static final String X_MCP_PREREQUISITES = "x-mcp-prerequisites";
	private static final String X_MCP_CONSUMES = "x-mcp-consumes";
	private static final String X_MCP_FALLBACK = "x-mcp-fallback";
	private static final String X_MCP_DESTRUCTIVE = "x-mcp-destructive";
	private static final String X_MCP_CONFIRMATION = "x-mcp-confirmation";
	private static final String X_SOURCE_SECURITY_PATH = "x-source-security-path";
	private static final String X_SOURCE_RESPONSE_TEMPLATE = "x-source-response-template";
	private static final String X_MCP_SOURCE = "x-mcp-source";

	/**
	 * Target type for Jackson's convertValue; a LinkedHashMap keeps the key order the OpenAPI
	 * serializer emits, so the YAML keeps that order.
	 */
	private static final TypeReference<LinkedHashMap<String, Object>> TREE = new TypeReference<LinkedHashMap<String, Object>>() {};

	private final APISecurityConfiguration configuration;
	/**
	 * Built once per converter from all configured MCP tools and shared by every consumes lookup
	 * during one conversion.
	 */
	private final APIRelationshipConsumerIndex consumerIndex;

	private FleetYamlConverter(APISecurityConfiguration configuration) {
		this.configuration = configuration;
		this.consumerIndex = APIRelationshipConsumerIndex.of(configuration.getMcpTools()
				.values());
	}

	/**
	 * Writes the fleet YAML: 404 when the document handler is disabled or has no MCP tool document, 500 when the
	 * document cannot be rendered, 200 with the YAML otherwise.
	 */
	public static void write(OpenAPIDocHandler openDoc, HttpResponseDefinition response) throws IOException {
		// Both checks run before any rendering; either failure yields a bare 404 with no body and
		// no content type.
		if (openDoc.isEnabled() == false || openDoc.getCache().hasMcpToolDocument() == false) {
			response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.NOT_FOUND.getValue());
			return;
		}

		String yaml;
		try {
			yaml = generate(openDoc);
		} catch (OpenAPIMappingException unrenderable) {
			// Only the exception message is logged; the client receives fixed text, not the
			// message.
			LOGGER.log(Level.SEVERE, "Failed to render the MCP fleet YAML: {0}", unrenderable.getMessage());
			response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.INTERNAL_SERVER_ERROR.getValue());
			response.getWriter()
					.print("Failed to render the MCP fleet YAML");
			return;
		}

		response.setContentType("application/yaml");
		// no-store tells clients and proxies not to keep a copy, so each fetch is rendered from
		// the configuration as it stands then.
		response.setHeader("Cache-Control", "no-store");
		response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.OK.getValue());
		// The YAML is encoded as UTF-8 explicitly and written as bytes, so the output does not
		// depend on any default writer charset.
		response.getOutputStream()
				.write(yaml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads the configuration from the handler's cache, limits mapping to the MCP tool selection
	 * and passes null to resolveTitle; an OpenAPIMappingException from mapping propagates to
	 * write, which turns it into a 500.
	 */
	static String generate(OpenAPIDocHandler openDoc) throws OpenAPIMappingException {
		APISecurityConfiguration configuration = openDoc.getCache()
				.getConfiguration();
		return convert(configuration,
				openDoc.mapForFleet(APISecurityConfigurationSelection.mcpTools(configuration),
						openDoc.resolveTitle(null)));
	}

	/**
	 * Stamping mutates the given OpenAPI object, so the caller's document carries the extensions
	 * afterwards; Json31's mapper serializes it with OpenAPI 3.1 rules before the tree is dumped.
	 */
	public static String convert(APISecurityConfiguration configuration, OpenAPI document) {
		new FleetYamlConverter(configuration).stamp(document);
		Map<String, Object> tree = Json31.mapper()
				.convertValue(document, TREE);
		return new Yaml(dumperOptions()).dump(tree);
	}

	private void stamp(OpenAPI document) {
		if (document.getPaths() == null) {
			return;
		}

		// Operations whose operationId names no configured MCP tool are left untouched; for a
		// matching one, operation extensions are added first, then each parameter is checked for a
		// value source.
		for (PathItem pathItem : document.getPaths()
				.values()) {
			for (Operation operation : pathItem.readOperations()) {
				HttpAPIMcpTool tool = configuration.getMcpTool(operation.getOperationId());
				if (tool == null) {
					continue;
				}

				for (Map.Entry<String, Object> extension : forOperation(tool)
						.entrySet()) {
					operation.addExtension(extension.getKey(), extension.getValue());
				}

				// An operation without parameters keeps its operation-level extensions; only the
				// parameter pass is skipped.
				if (operation.getParameters() == null) {
					continue;
				}
				for (Parameter parameter : operation.getParameters()) {
					Map<String, Object> source = source(tool, parameter.getName());
					if (source != null) {
						parameter.addExtension(X_MCP_SOURCE, source);
					}
				}
			}
		}
	}

	/**
	 * Insertion order here becomes key order in the YAML: group, operation type, description,
	 * relationship lists, flags, then source path and response template. Absent or blank strings
	 * and empty lists are left out rather than emitted empty.
	 */
	private Map<String, Object> forOperation(HttpAPIMcpTool tool) {
		Map<String, Object> extensions = new LinkedHashMap<>();

		// Module comes before sub-module, each only when non-blank; module "A" with a blank
		// sub-module gives [A], and both blank gives no x-mcp-group at all.
		List<String> group = new ArrayList<>();
		addIfPresent(group, tool.getModule());
		addIfPresent(group, tool.getSubModule());
		if (group.isEmpty() == false) {
			extensions.put(X_MCP_GROUP, group);
		}

		if (isPresent(tool.getOperationType())) {
			extensions.put(X_MCP_OPERATION_TYPE, tool.getOperationType());
		}
		if (isPresent(tool.getToolDescription())) {
			extensions.put(X_SYSTEM_DESCRIPTION, tool.getToolDescription());
		}

		List<Map<String, Object>> dependsOn = new ArrayList<>();
		List<Map<String, Object>> companions = new ArrayList<>();
		List<Map<String, Object>> produces = new ArrayList<>();
		List<Map<String, Object>> prerequisites = new ArrayList<>();
		List<Map<String, Object>> fallbacks = new ArrayList<>();
		// Deduplicates value-from targets: two value-froms from the same producer give one
		// prerequisite entry, built from the first one met.
		Set<String> prerequisiteTargets = new LinkedHashSet<>();
		// Non-blank output names, collected for the consumer lookup in consumes.
		List<String> producedNames = new ArrayList<>();

		// Each list follows the tool's relationship order; relationship types matching none of the
		// branches are ignored.
		for (APIRelationship relation : tool.getRelationships()) {
			if (relation instanceof DependsOnRelationship) {
				dependsOn.add(dependsOn((DependsOnRelationship) relation));
			} else if (relation instanceof RelatedRelationship) {
				companions.add(companion((RelatedRelationship) relation));
			} else if (relation instanceof OutputRelationship) {
				OutputRelationship output = (OutputRelationship) relation;
				produces.add(produced(output));
				addIfPresent(producedNames, output.getName());
			} else if (relation instanceof ValueFromRelationship) {
				ValueFromRelationship valueFrom = (ValueFromRelationship) relation;
				// Value-froms without a target are skipped; each target is listed once.
				if (valueFrom.getTarget() != null && prerequisiteTargets.add(valueFrom.getTarget())) {
					prerequisites.add(prerequisite(valueFrom));
				}
			} else if (relation instanceof FallbackRelationship) {
				fallbacks.add(fallback((FallbackRelationship) relation));
			}
		}

		putIfNotEmpty(extensions, X_DEPENDS_ON, dependsOn);
		putIfNotEmpty(extensions, X_MCP_COMPANIONS, companions);
		putIfNotEmpty(extensions, X_MCP_PRODUCES, produces);
		putIfNotEmpty(extensions, X_MCP_PREREQUISITES, prerequisites);
		// Computed only after the loop, because producedNames must hold every output name first.
		putIfNotEmpty(extensions, X_MCP_CONSUMES, consumes(tool, producedNames));
		putIfNotEmpty(extensions, X_MCP_FALLBACK, fallbacks);

		// Annotations may be null; each flag is emitted only when true and never written as false.
		if (tool.getAnnotations() != null && tool.getAnnotations()
				.isDestructive()) {
			extensions.put(X_MCP_DESTRUCTIVE, Boolean.TRUE);
		}
		if (tool.getAnnotations() != null && tool.getAnnotations()
				.isConfirmationRequired()) {
			extensions.put(X_MCP_CONFIRMATION, Boolean.TRUE);
		}

		if (isPresent(tool.getKey()
				.getPath())) {
			extensions.put(X_SOURCE_SECURITY_PATH, tool.getKey()
					.getPath());
		}

		// Null when no success response or no ref schema is found, in which case the key is
		// omitted.
		String responseTemplate = successResponseTemplate(tool);
		if (responseTemplate != null) {
			extensions.put(X_SOURCE_RESPONSE_TEMPLATE, responseTemplate);
		}

		return extensions;
	}

	/**
	 * Starts from phrase(); when there is no explicit description, phrase() is used unchanged even
	 * if it omits the success criterion.
	 */
	private static Map<String, Object> dependsOn(DependsOnRelationship relation) {
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("operation", relation.getTarget());
		// A success criterion an explicit description doesn't already state is appended to it.
		String description = relation.phrase();
		if (relation.getSuccessCriteria() != null) {
			if (relation.getDescription() != null && description.contains(relation.getSuccessCriteria()) == false) {
				description = MCPUtil.appendSentence(description,
						"Proceed only if: " + relation.getSuccessCriteria() + ".");
			}
			// successCriteria is written as its own key whenever set, whether or not it was
			// appended to the description.
			entry.put("successCriteria", relation.getSuccessCriteria());
		}
		entry.put("description", description);
		return entry;
	}

	/**
	 * sharedKey appears only when the relation names a parameter; purpose always comes from
	 * phrase().
	 */
	private static Map<String, Object> companion(RelatedRelationship relation) {
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("operationId", relation.getTarget());
		if (relation.getParameter() != null) {
			entry.put("sharedKey", relation.getParameter());
		}
		entry.put("purpose", relation.phrase());
		return entry;
	}

	/**
	 * name is always written, even when null; jsonPath only when the output declares one.
	 */
	private static Map<String, Object> produced(OutputRelationship output) {
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("name", output.getName());
		if (output.getJsonPath() != null) {
			entry.put("jsonPath", output.getJsonPath());
		}
		entry.put("description", output.phrase());
		return entry;
	}

	/**
	 * produces names the producer's output when the value-from carries one; otherwise the entry
	 * holds only the operationId.
	 */
	private static Map<String, Object> prerequisite(ValueFromRelationship relation) {
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("operationId", relation.getTarget());
		if (relation.getSourceOutput() != null) {
			entry.put("produces", relation.getSourceOutput());
		}
		return entry;
	}

	/**
	 * onStatus appears only when the relation carries a status code.
	 */
	private static Map<String, Object> fallback(FallbackRelationship relation) {
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("operationId", relation.getTarget());
		if (relation.getStatusCode() != null) {
			entry.put("onStatus", relation.getStatusCode());
		}
		return entry;
	}

	/**
	 * Inverts the value-from edges: lists the consumers the index records for this producer's outputs, each with the
	 * parameter it fills.
	 */
	private List<Map<String, Object>> consumes(HttpAPIMcpTool producer, List<String> producedNames) {
		List<Map<String, Object>> consumes = new ArrayList<>();
		// Queried with the producer's tool name and its non-blank output names; no recorded
		// consumer gives an empty list, which putIfNotEmpty then drops.
		for (APIRelationshipConsumerIndex.ConsumerEdge consumer : consumerIndex.consumersOf(producer.getName(),
				producedNames)) {
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("operationId", consumer.getConsumer());
			entry.put("parameter", consumer.getParameter());
			consumes.add(entry);
		}
		return consumes;
	}

	/**
	 * The schema ref of the 200 response, or else of the first 2xx response: the ref of its first media type whose
	 * schema is a ref.
	 */
	private static String successResponseTemplate(HttpAPIMcpTool tool) {
		Map<String, HttpAPIResponse> responses = tool.getResponses();
		// An exact "200" wins; otherwise the first three-character key starting with '2' in map
		// iteration order is taken, so with keys 201 and 204 whichever iterates first is chosen.
		HttpAPIResponse success = responses.get("200");
		if (success == null) {
			for (Map.Entry<String, HttpAPIResponse> entry : responses.entrySet()) {
				String status = entry.getKey();
				if (status != null && status.length() == 3 && status.charAt(0) == '2') {
					success = entry.getValue();
					break;
				}
			}
		}
		if (success == null || success.getContent() == null) {
			return null;
		}
		// Media types whose schema is inline or null are skipped; a response with only inline
		// schemas gives null.
		for (Map.Entry<MediaType, Schema> content : success.getContent()
				.getMediaTypes()
				.entrySet()) {
			Schema body = content.getValue();
			if (body != null && body.isRef()) {
				return body.getRef();
			}
		}
		return null;
	}

	/**
	 * Only the first resolvable value-from whose parameter equals this name is used; later matches
	 * are ignored. Non-resolvable value-froms never yield x-mcp-source, though forOperation may
	 * still list them as prerequisites.
	 */
	private Map<String, Object> source(HttpAPIMcpTool tool, String parameterName) {
		for (APIRelationship relation : tool.getRelationships()) {
			if (relation instanceof ValueFromRelationship == false) {
				continue;
			}
			ValueFromRelationship valueFrom = (ValueFromRelationship) relation;
			if (valueFrom.isResolvable() == false || valueFrom.getParameter()
					.equals(parameterName) == false) {
				continue;
			}

			Map<String, Object> source = new LinkedHashMap<>();
			source.put("operationId", valueFrom.getTarget());
			// The jsonPath comes from the producer tool's declared outputs, not from the
			// value-from itself; the operationId is kept even when no path is found.
			String jsonPath = producedJsonPath(valueFrom.getTarget(), valueFrom.getSourceOutput());
			if (jsonPath != null) {
				source.put("jsonPath", jsonPath);
			}
			return source;
		}
		return null;
	}

	private String producedJsonPath(String producerName, String outputName) {
		HttpAPIMcpTool producer = configuration.getMcpTool(producerName);
		// A target that names no configured tool gives no path.
		if (producer == null) {
			return null;
		}

		// Match by output name first. Fall back to a lone declared output only when the value-from carried no
		// output name; with several outputs and no name nothing is chosen.
		OutputRelationship only = null;
		int declared = 0;
		for (APIRelationship relation : producer.getRelationships()) {
			if (relation instanceof OutputRelationship == false) {
				continue;
			}
			OutputRelationship output = (OutputRelationship) relation;
			declared++;
			// Holds the last output seen; it is used only when exactly one was declared, so which
			// one it is never matters.
			only = output;
			if (outputName != null && outputName.equals(output.getName())) {
				return output.getJsonPath();
			}
		}
		// One output "id" at "$.id" with no requested name gives "$.id"; a requested name that
		// matches no output gives null even when only one output exists.
		return outputName == null && declared == 1 ? only.getJsonPath() : null;
	}

	private static DumperOptions dumperOptions() {
		DumperOptions options = new DumperOptions();
		// Block style, two-space indent, no indicator indent and no line splitting, so long
		// descriptions stay on one line; Unix line breaks on every platform.
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setDefaultScalarStyle(DumperOptions.ScalarStyle.PLAIN);
		options.setIndent(2);
		options.setIndicatorIndent(0);
		options.setPrettyFlow(true);
		options.setSplitLines(false);
		options.setLineBreak(DumperOptions.LineBreak.UNIX);
		return options;
	}

	private static boolean isPresent(String value) {
		// Whitespace-only strings count as absent, as null does.
		return value != null && value.trim()
				.isEmpty() == false;
	}

	private static void addIfPresent(List<String> target, String value) {
		if (isPresent(value)) {
			target.add(value);
		}
	}

	private static void putIfNotEmpty(Map<String, Object> target, String key, List<Map<String, Object>> value) {
		if (value.isEmpty() == false) {
			target.put(key, value);
		}
	}
}
