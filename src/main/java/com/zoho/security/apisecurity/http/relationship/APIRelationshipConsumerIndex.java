/*
 * Builds a read-only reverse lookup from a catalog's resolvable value-from edges, so that a
 * producing tool can list the tools that take its values. of walks every operation's relationships
 * and files each edge under its target, and also under its parameter and source-output names.
 * consumersOf merges the two lookups for one producer. attachConsumers derives the producer's
 * output names and writes the merged result into the catalog entry's x-zsec object.
 */
package com.zoho.security.apisecurity.http.relationship;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.apisecurity.http.HttpAPI;
import com.zoho.security.apisecurity.mcp.config.HttpAPIMcpTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Inverse index over resolvable value-from edges, answering "which tools consume this one's
 * value?" — the data a <b>producing</b> entry's {@code x-zsec.consumers} is built from.
 *
 * <p>Two indexes: by <b>target</b> — the consumer names the producer; and by <b>value</b> —
 * the consumers of a parameter name or of a referenced source output name.
 */
public final class APIRelationshipConsumerIndex {

    /** One resolvable value-from edge pointing at a tool. */
    public static final class ConsumerEdge {

        /**
         * The name of the operation that declares the value-from edge, i.e. the tool that takes
         * the value.
         */
        private final String consumer;

        /**
         * The consumer's own parameter being filled; it is non-null for every edge built by of,
         * which keeps only resolvable edges.
         */
        private final String parameter;

        ConsumerEdge(String consumer, String parameter) {
            this.consumer = consumer;
            this.parameter = parameter;
        }

        public String getConsumer() {
            return consumer;
        }

        public String getParameter() {
            return parameter;
        }
    }

    /**
     * Edges keyed by the producer name that the consumer declared as its target.
     */
    private final Map<String, List<ConsumerEdge>> byProducer;

    /**
     * Edges keyed by value name: both the consumer's parameter name and, when given, its source
     * output name.
     */
    private final Map<String, List<ConsumerEdge>> byValue;

    private APIRelationshipConsumerIndex(Map<String, List<ConsumerEdge>> byProducer,
            Map<String, List<ConsumerEdge>> byValue) {
        this.byProducer = byProducer;
        this.byValue = byValue;
    }

    /** Builds the index from a catalog's operations. Non-resolvable value-from edges are skipped. */
    public static APIRelationshipConsumerIndex of(Collection<? extends HttpAPI> operations) {
        Map<String, List<ConsumerEdge>> byProducer = new LinkedHashMap<>();
        Map<String, List<ConsumerEdge>> byValue = new LinkedHashMap<>();

        for (HttpAPI operation : operations) {
            for (APIRelationship relation : operation.getRelationships()) {
                // isResolvable guarantees that target and parameter are non-null, so the map keys
                // below are never null.
                if (!(relation instanceof ValueFromRelationship rel) || !rel.isResolvable()) {
                    continue;
                }
                ConsumerEdge edge = new ConsumerEdge(operation.getName(), rel.getParameter());
                // Example: createOrder declares value-from parameter customerId from findCustomer,
                // with source output id. This puts one edge under byProducer key findCustomer and
                // under byValue keys customerId and id.
                byProducer.computeIfAbsent(rel.getTarget(), k -> new ArrayList<>()).add(edge);
                byValue.computeIfAbsent(rel.getParameter(), k -> new ArrayList<>()).add(edge);
                if (rel.getSourceOutput() != null) {
                    byValue.computeIfAbsent(rel.getSourceOutput(), k -> new ArrayList<>()).add(edge);
                }
            }
        }
        // The lists and maps are wrapped as unmodifiable once built. The mutable originals are
        // reachable only through these wrappers, so the index cannot change after it is returned.
        return new APIRelationshipConsumerIndex(immutable(byProducer), immutable(byValue));
    }

    /** Tools whose value this tool would feed: direct edges naming {@code producer} plus edges on
     * any of the given produced names. Deduplicated; insertion-ordered; value matches exclude the
     * producer itself. */
    public List<ConsumerEdge> consumersOf(String producer, Collection<String> producedNames) {
        Map<String, ConsumerEdge> merged = new LinkedHashMap<>();
        for (ConsumerEdge edge : byProducer.getOrDefault(producer, Collections.emptyList())) {
            // Direct edges go in first, so they fix the ordering. Deduplication is on consumer
            // plus parameter: in the createOrder example, consumersOf("findCustomer", ["id"])
            // finds the edge directly and again under id, yet returns it once.
            merged.putIfAbsent(edge.getConsumer() + "|" + edge.getParameter(), edge);
        }
        // A null producedNames means only direct edges are used.
        if (producedNames != null) {
            for (String name : producedNames) {
                for (ConsumerEdge edge : byValue.getOrDefault(name, Collections.emptyList())) {
                    // A match by name alone can hit the producer itself when it consumes a value
                    // named like one it emits; such edges are dropped.
                    if (!edge.getConsumer().equals(producer)) {
                        merged.putIfAbsent(edge.getConsumer() + "|" + edge.getParameter(), edge);
                    }
                }
            }
        }
        // A fresh list is returned, so callers may change it without touching the index.
        return new ArrayList<>(merged.values());
    }

    private static Map<String, List<ConsumerEdge>> immutable(Map<String, List<ConsumerEdge>> source) {
        Map<String, List<ConsumerEdge>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<ConsumerEdge>> entry : source.entrySet()) {
            result.put(entry.getKey(), Collections.unmodifiableList(entry.getValue()));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Attaches the producer's {@code x-zsec.consumers} to a catalog entry — ONLY for producers
     * (a named {@code <output>}); no named output or no consumers adds nothing.
     */
    public void attachConsumers(ObjectNode entry, HttpAPIMcpTool tool) {
        // Unnamed outputs are ignored because byValue is keyed by name.
        List<String> outputs = new ArrayList<>();
        for (APIRelationship relation : tool.getRelationships()) {
            if (relation instanceof OutputRelationship out && out.getName() != null) {
                outputs.add(out.getName());
            }
        }
        if (outputs.isEmpty()) {
            return;
        }
        List<APIRelationshipConsumerIndex.ConsumerEdge> consumers = consumersOf(tool.getName(), outputs);
        if (consumers.isEmpty()) {
            return;
        }
        // An existing x-zsec object is reused so that its other fields survive; putArray then
        // replaces any earlier consumers array.
        ObjectNode extension = entry.has("x-zsec")
                ? (ObjectNode) entry.get("x-zsec")
                : entry.putObject("x-zsec");
        ArrayNode consumersArr = extension.putArray("consumers");
        for (APIRelationshipConsumerIndex.ConsumerEdge consumer : consumers) {
            ObjectNode node = consumersArr.addObject();
            node.put("tool", consumer.getConsumer());
            if (consumer.getParameter() != null) {
                node.put("parameter", consumer.getParameter());
            }
        }
    }
}
