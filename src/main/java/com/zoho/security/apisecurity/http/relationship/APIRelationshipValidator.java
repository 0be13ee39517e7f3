/*
 * Checks the MCP tool relationships of a finished configuration in two passes. The first pass
 * checks each edge on its own, against the tool names and the names of all catalog operations; the
 * second checks the depends-on graph as a whole for cycles. Every problem goes through report,
 * which tags it with the tool's key and the relationship config type. Whether reporting stops the
 * run is up to the context, which may throw. A configuration with no MCP tools is skipped
 * entirely, cycle check included.
 */
package com.zoho.security.apisecurity.http.relationship;

import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.apisecurity.converter.APISecurityConversionContext;
import com.zoho.security.apisecurity.converter.APISecurityConversionDiagnosticCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.http.HttpAPI;
import com.zoho.security.apisecurity.mcp.config.HttpAPIMcpTool;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates the declared relationships of a fully built catalog: every edge targets a
 * deployed tool, value-from edges reference a real declared output, and the depends-on graph is
 * acyclic.
 *
 * <p>Problems are reported through the conversion context; an edge targeting a catalog operation
 * that is not an MCP tool is only logged.
 */
public final class APIRelationshipValidator {

    private static final Logger LOGGER = Logger.getLogger(APIRelationshipValidator.class.getName());
    private static final String CONFIG_TYPE = "relationship";

    private APIRelationshipValidator() {
    }

    /**
     * Validates {@code configuration}, reporting outcomes on {@code context}.
     *
     * @throws APISecConfigInitializationException if the context rejects a reported problem
     */
    public static void validate(APISecurityConfiguration configuration, APISecurityConversionContext context)
            throws APISecConfigInitializationException {
        Map<String, HttpAPIMcpTool> tools = configuration.getMcpTools();
        if (tools.isEmpty()) {
            return;
        }

        // Holds the name of every catalog operation, tool or not, so a target that exists but is
        // not exposed as a tool can be told apart from an unknown one.
        Set<String> allApiNames = new HashSet<>();
        for (HttpAPI api : configuration.getApis().values()) {
            allApiNames.add(api.getName());
        }

        for (HttpAPIMcpTool tool : tools.values()) {
            for (APIRelationship relationship : tool.getRelationships()) {
                validateOne(tool, relationship, tools, allApiNames, context);
            }
        }

        // This runs after all per-edge checks, so cycle reports follow any target or output
        // reports.
        detectCycles(tools, context);
    }

    private static void validateOne(HttpAPIMcpTool tool, APIRelationship relationship,
            Map<String, HttpAPIMcpTool> tools, Set<String> allApiNames, APISecurityConversionContext context)
            throws APISecConfigInitializationException {
        String kind = relationship.getType().getWireName();
        String target = relationship.getTarget();
        if (target == null) {
            return; // no target to check (output, or a <value-from> without a source)
        }

        // A self edge is reported and not checked further, so a self-targeting value-from never
        // reaches the output check.
        if (target.equals(tool.getName())) {
            report(context, tool,
                    "declares a " + kind + " relationship targeting itself ('" + target + "')");
            return;
        }

        HttpAPIMcpTool targetTool = tools.get(target);
        if (targetTool == null) {
            if (allApiNames.contains(target)) {
                // The pattern is a MessageFormat string, where a doubled single quote prints one
                // quote; a lone quote would start a quoted section and stop the placeholders being
                // filled.
                LOGGER.log(Level.WARNING, "API relationship on tool ''{0}'': {1} target ''{2}'' is a catalog "
                        + "operation but not mcp-tool=\"true\"; the edge is skipped", new Object[] { tool.getName(), kind, target });
            } else {
                report(context, tool, "declares a " + kind + " relationship whose target '" + target
                        + "' resolves to no catalog operation");
            }
            return;
        }

        // Only value-from edges get a check beyond target existence; depends-on, fallback and
        // related edges are done once the target tool is found.
        if (relationship instanceof ValueFromRelationship valueFrom) {
            validateValueFrom(tool, valueFrom, targetTool, context);
        }
    }

    private static void validateValueFrom(HttpAPIMcpTool tool, ValueFromRelationship valueFrom,
            HttpAPIMcpTool target, APISecurityConversionContext context)
            throws APISecConfigInitializationException {
        // Valid when the target declares an output and, if a source output is named, one with that name.
        boolean declaresOutput = false;
        // Example: the target declares outputs id and token. A source output of token fails on id,
        // then matches token and returns. A source output of email fails both, leaving
        // declaresOutput true and producing the first message. A target with no outputs produces
        // the second message.
        for (APIRelationship targetRelationship : target.getRelationships()) {
            if (!(targetRelationship instanceof OutputRelationship out)) {
                continue;
            }
            declaresOutput = true;
            // When no source output is named, the first output found is enough.
            if (valueFrom.getSourceOutput() == null
                    || valueFrom.getSourceOutput().equals(out.getName())) {
                return;
            }
        }
        if (declaresOutput) {
            report(context, tool, "references output '" + valueFrom.getSourceOutput() + "' of '"
                    + valueFrom.getTarget() + "', which declares no such output");
        } else {
            report(context, tool, "declares a value-from edge whose target '" + valueFrom.getTarget()
                    + "' configures no <output>; declare the produced value on the target first");
        }
    }

    /** Reports cycles in the depends-on graph, naming one tool on each cycle found. */
    private static void detectCycles(Map<String, HttpAPIMcpTool> tools, APISecurityConversionContext context)
            throws APISecConfigInitializationException {
        Map<String, Set<String>> edges = new LinkedHashMap<>();
        // Only depends-on edges whose target is a known tool enter the graph. This means the
        // search never visits a name outside the key set, and edges to non-tool operations cannot
        // form cycles.
        for (HttpAPIMcpTool tool : tools.values()) {
            Set<String> dependencies = new LinkedHashSet<>();
            for (APIRelationship relationship : tool.getRelationships()) {
                if (relationship instanceof DependsOnRelationship dependsOn) {
                    String target = dependsOn.getTarget();
                    if (target != null && tools.containsKey(target)) {
                        dependencies.add(target);
                    }
                }
            }
            edges.put(tool.getName(), dependencies);
        }

        // visited is shared across all roots, so each tool is explored once overall. stack holds
        // the current search path, and reported stops a tool from being reported twice.
        Set<String> visited = new HashSet<>();
        Set<String> stack = new HashSet<>();
        Set<String> reported = new HashSet<>();
        // Roots are tried in tool-map order, and a node already visited from an earlier root
        // returns null at once.
        for (String node : edges.keySet()) {
            String cycleNode = findCycleNode(node, edges, visited, stack);
            if (cycleNode != null && reported.add(cycleNode)) {
                report(context, tools.get(cycleNode), "joins a depends-on cycle; its ordering can "
                        + "never be satisfied");
            }
        }
    }

    /** Returns a node known to lie on a cycle reachable from {@code node}, else {@code null}. */
    private static String findCycleNode(String node, Map<String, Set<String>> edges,
            Set<String> visited, Set<String> stack) {
        // Reaching a node already on the path closes a cycle, and that node is returned. Example:
        // A depends on B and B on A. Starting at A, the search goes A, then B, then meets A on the
        // stack and returns A, which is reported once; the later root B is already visited.
        if (stack.contains(node)) {
            return node;
        }
        if (visited.contains(node)) {
            return null;
        }
        visited.add(node);
        stack.add(node);
        for (String next : edges.getOrDefault(node, Collections.emptySet())) {
            String cycleNode = findCycleNode(next, edges, visited, stack);
            if (cycleNode != null) {
                // The path entry is removed before the found node is passed up, so the stack is
                // empty again when the root call returns.
                stack.remove(node);
                return cycleNode;
            }
        }
        stack.remove(node);
        return null;
    }

    private static void report(APISecurityConversionContext context, HttpAPIMcpTool tool,
            String message) throws APISecConfigInitializationException {
        // The message reads "API '<name>' " followed by the given phrase and a closing period,
        // filed under INVALID_RELATION with the tool's key.
        context.report(APISecurityConversionDiagnosticCode.INVALID_RELATION, tool.getKey(), CONFIG_TYPE,
                "API '" + tool.getName() + "' " + message + ".");
    }
}
