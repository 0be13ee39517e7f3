/*
 * Builds model-facing text for one tool from its relationship list: the description and
 * per-argument provenance when tools are advertised, and a hint for each way a call can end. Each
 * public method walks the same list, filtering by relationship kind, and collects sentences
 * through add, which skips null or empty ones. joined then returns them separated by spaces, or
 * null, which the response treats as no hint. The advisor keeps no per-call state; every result is
 * derived from the list, the arguments and the consumer index passed in.
 */
package com.zoho.security.apisecurity.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.security.apisecurity.http.relationship.APIRelationship;
import com.zoho.security.apisecurity.http.relationship.APIRelationshipConsumerIndex;
import com.zoho.security.apisecurity.http.relationship.DependsOnRelationship;
import com.zoho.security.apisecurity.http.relationship.FallbackRelationship;
import com.zoho.security.apisecurity.http.relationship.OutputRelationship;
import com.zoho.security.apisecurity.http.relationship.RelatedRelationship;
import com.zoho.security.apisecurity.http.relationship.ValueFromRelationship;
import com.zoho.security.apisecurity.mcp.util.MCPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Turns a tool's declared relationships into model-facing guidance: the tool description, argument
 * provenance, and the hints attached to a success, an error, a block or an empty body.
 * <p>
 *
 * An {@link OutputRelationship} is an output this tool produces ({@link #onSuccess}, {@link #onEmptyBody}).
 * {@link ValueFromRelationship}s and {@link DependsOnRelationship}s feed the wiring guidance
 * ({@link #describe}, {@link #argumentProvenance}) and the error hint, while {@link FallbackRelationship}s
 * drive {@link #onError} and {@link #onBlocked}. An instance is created per tool.
 */
public final class MCPToolRelationshipAdvisor {
	/**
	 * How many extracted output values are written out in full before they are summarized by count.
	 */
	private static final int INLINE_LIMIT = 5;

	/**
	 * May be null, as with the response's two-argument constructor, in which case consumersOf
	 * finds no consumers.
	 */
	private final String toolName;
	/** The tool's declared relationships (any kind). */
	private final List<APIRelationship> relations;

	public MCPToolRelationshipAdvisor(String toolName, List<APIRelationship> relations) {
		this.toolName = toolName;
		// A null list becomes empty, so every loop below can run without a null check.
		this.relations = relations == null ? Collections.emptyList() : relations;
	}

	/**
	 * Reports whether this tool produces any declared output.
	 * 
	 * @return {@code true} when at least one output relationship was provided, else {@code false}.
	 */
	public boolean declaresOutput() {
		// Any OutputRelationship counts, whatever its path. The response uses this to decide
		// whether to copy the body.
		for (APIRelationship relation : relations) {
			if (relation instanceof OutputRelationship) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The tool's description with its declared relationships appended as guidance.
	 * <p>
	 *
	 * {@link RelatedRelationship}s and {@link FallbackRelationship}s are left out. A
	 * {@link ValueFromRelationship} whose parameter is one of the tool's arguments is left out, since its
	 * provenance goes to {@link #argumentProvenance}. A non-gate {@link DependsOnRelationship} whose target
	 * is already the target of a {@code ValueFrom} is left out as well. Every other relationship adds its
	 * phrase.
	 * 
	 * @param base the tool's own description, never modified.
	 * @param argumentNames the tool's declared arguments.
	 * @return {@code base} unchanged, or it with the guidance appended.
	 */
	public String describe(String base, Set<String> argumentNames) {
		if (relations.isEmpty()) {
			return base;
		}
		// Collected in a separate first pass because a DependsOn may come before the ValueFrom
		// that shares its target.
		final Set<String> resolverTargets = new LinkedHashSet<>();
		for (APIRelationship relation : relations) {
			if (relation instanceof ValueFromRelationship) {
				resolverTargets.add(((ValueFromRelationship) relation).getTarget());
			}
		}
		final List<String> sentences = new ArrayList<>();
		for (APIRelationship relation : relations) {
			if (relation instanceof RelatedRelationship || relation instanceof FallbackRelationship) {
				continue; // surfaced by onSuccess / onError, not the description
			}
			if (relation instanceof ValueFromRelationship) {
				ValueFromRelationship edge = (ValueFromRelationship) relation;
				// For example, a ValueFrom for "userId", when "userId" is an argument, is skipped
				// here and surfaces through argumentProvenance("userId", ...).
				if (argumentNames.contains(edge.getParameter())) {
					continue; // the parameter is exposed; the provenance is argumentProvenance's
				}
			}
			if (relation instanceof DependsOnRelationship) {
				DependsOnRelationship edge = (DependsOnRelationship) relation;
				// A gate DependsOn is always kept, even when a ValueFrom shares its target.
				if (!edge.isGate() && resolverTargets.contains(edge.getTarget())) {
					continue; // a ValueFrom with the same target already carries the instruction
				}
			}
			add(sentences, relation.phrase());
		}
		// If every relationship was filtered out, base is returned unchanged.
		return sentences.isEmpty() ? base : MCPUtil.appendSentence(base, String.join(" ", sentences));
	}

	/**
	 * The provenance sentences for one of this tool's exposed parameters, from the resolvable
	 * {@link ValueFromRelationship}s naming it. A resolver the existing description already names is
	 * not repeated.
	 * 
	 * @param argument the exposed parameter name.
	 * @param existingDescription the parameter's current description.
	 * @return the provenance sentences, or {@code null} when there are none.
	 */
	public String argumentProvenance(String argument, String existingDescription) {
		// A null or empty description leaves existingLower empty, so every resolvable edge for the
		// argument adds its phrase.
		final String existingLower = existingDescription == null ? "" : existingDescription.toLowerCase(Locale.ROOT);
		List<String> sentences = new ArrayList<>();
		for (APIRelationship relation : relations) {
			if (!(relation instanceof ValueFromRelationship)) {
				continue;
			}
			ValueFromRelationship edge = (ValueFromRelationship) relation;
			if (!edge.isResolvable() || !argument.equals(edge.getParameter())) {
				continue;
			}
			// Only edges whose resolver the existing description does not already name
			if (existingLower.isEmpty() || edge.getTarget() == null
					|| !existingLower.contains(edge.getTarget().toLowerCase(Locale.ROOT))) {
				add(sentences, edge.argPhrase());
			}
		}
		return joined(sentences);
	}

	/**
	 * The guidance for a success. With extraction on, every declared {@link OutputRelationship} is
	 * resolved against the body, and the values found are named, followed by the tools that consume
	 * them. With extraction off, each output is named with its path. When outputs are declared but none
	 * was found, that is said instead, with any fallbacks. The {@link RelatedRelationship}s follow.
	 * 
	 * @param body the parsed response body, or {@code null}.
	 * @param extractValues whether the output values are extracted from the body.
	 * @param consumers the consumer index, or {@code null} for none.
	 * @return the guidance sentences, or {@code null} when there is nothing to say.
	 */
	public String onSuccess(JsonNode body, boolean extractValues, APIRelationshipConsumerIndex consumers) {
		final List<String> sentences = new ArrayList<>();
		// With extraction off, the body is not needed. With extraction on, a null, missing or
		// JSON-null body skips the outputs entirely, so not even "produced none" is said, and only
		// the related tools remain.
		if (!extractValues || body != null && !body.isMissingNode() && !body.isNull()) {
			List<String> names = new ArrayList<>();
			List<String> fragments = new ArrayList<>();
			boolean declares = false;
			for (APIRelationship relation : relations) {
				if (!(relation instanceof OutputRelationship)) {
					continue;
				}
				OutputRelationship output = (OutputRelationship) relation;
				declares = true;
				// With extraction off, every output is named, as in "orderId at $.id", and none is
				// ever skipped.
				String fragment = extractValues ? extracted(body, output) : output.getName() + " at " + output.getJsonPath();
				// Null comes only from extracted when the body lacks that output, so the output is
				// neither named nor passed to consumersOf.
				if (fragment == null) {
					continue;
				}
				names.add(output.getName());
				fragments.add(fragment);
			}
			if (!fragments.isEmpty()) {
				// Only names actually produced are looked up, so tools consuming a missing output
				// are not suggested.
				sentences.add("This call produced " + String.join(", ", fragments) + "."
						+ consumerSentence(consumersOf(consumers, names)));
			} else if (declares) {
				// Declares outputs but produced none: say so and add the redirects the caller may need.
				sentences.add("This call produced none of its declared output values.");
				// Passes status 0 rather than an HTTP status; each fallback's appliesTo decides
				// whether it is included.
				add(sentences, fallbacks(0));
			}
		}
		add(sentences, relatedTools());
		return joined(sentences);
	}

	/**
	 * One declared output's entry inside the produced-values sentence, or {@code null} when the body does
	 * not carry it. A single value reads {@code name=value}; several read {@code name=[a, b]}; more than
	 * {@link #INLINE_LIMIT} values are summarized by count.
	 */
	private static String extracted(JsonNode body, OutputRelationship output) {
		final List<JsonNode> matched = MCPUtil.eval(body, output.getJsonPath());
		if (matched.isEmpty()) {
			return null;
		}
		if (matched.size() == 1) {
			// For example, one match gives "id=42". Three give "id=[1, 2, 3]", and six give "id (6
			// values)".
			return output.getName() + "=" + matched.get(0).asText();
		}
		if (matched.size() > INLINE_LIMIT) {
			return output.getName() + " (" + matched.size() + " values)";
		}
		List<String> inline = new ArrayList<>(matched.size());
		for (JsonNode value : matched) {
			inline.add(value.asText());
		}
		return output.getName() + "=[" + String.join(", ", inline) + "]";
	}

	/**
	 * The guidance for a failed call: every resolvable {@link ValueFromRelationship} joined into one
	 * conditional {@code If an argument value was rejected, resolve it first: call 'TOOL' for 'param'}
	 * sentence, followed by the {@link FallbackRelationship}s that apply to the status.
	 * 
	 * @param status the failed call's HTTP status.
	 * @return the guidance sentences, or {@code null} when the tool declares no resolvers and no fallback.
	 */
	public String onError(int status) {
		final StringBuilder resolvers = new StringBuilder();
		for (APIRelationship relation : relations) {
			// Resolvers that are not resolvable contribute nothing here, just as in
			// argumentProvenance.
			if (relation instanceof ValueFromRelationship && ((ValueFromRelationship) relation).isResolvable()) {
				ValueFromRelationship edge = (ValueFromRelationship) relation;
				// For example, two resolvers give: "If an argument value was rejected, resolve it
				// first: call 'A' for 'x'; or call 'B' for 'y', then retry."
				resolvers.append(resolvers.length() == 0
						? "If an argument value was rejected, resolve it first: call '"
						: "; or call '").append(edge.getTarget()).append("' for '")
						.append(edge.getParameter()).append("'");
			}
		}
		List<String> sentences = new ArrayList<>();
		if (resolvers.length() > 0) {
			sentences.add(resolvers + ", then retry.");
		}
		add(sentences, fallbacks(status));
		return joined(sentences);
	}

	public String onBlocked(int status) {
		// Unlike onError, a block carries no resolver sentence, only the fallbacks that apply to
		// the status.
		return fallbacks(status);
	}

	/**
	 * The guidance for a call that produced no body.
	 * 
	 * @return the guidance sentences, or {@code null} when there is nothing to say.
	 */
	public String onEmptyBody() {
		List<String> sentences = new ArrayList<>();
		// Matches the "produced none" case of onSuccess, including its fallbacks for status 0.
		if (declaresOutput()) {
			sentences.add("This call produced none of its declared output values.");
			add(sentences, fallbacks(0));
		}
		add(sentences, relatedTools());
		return joined(sentences);
	}

	/**
	 * The consumers of the tool's produced output names, or none when there is no index or the tool is
	 * unnamed.
	 */
	private List<APIRelationshipConsumerIndex.ConsumerEdge> consumersOf(APIRelationshipConsumerIndex consumers,
			List<String> producedNames) {
		// An unnamed tool cannot be looked up, so no consumers are named.
		return consumers == null || toolName == null ? Collections.emptyList() : consumers.consumersOf(toolName, producedNames);
	}

	/**
	 * The sentence naming the consuming tools, each with the parameter the value feeds when known, or
	 * an empty string when there are no consumers.
	 */
	private static String consumerSentence(List<APIRelationshipConsumerIndex.ConsumerEdge> consumers) {
		if (consumers.isEmpty()) {
			return "";
		}
		List<String> named = new ArrayList<>(consumers.size());
		for (APIRelationshipConsumerIndex.ConsumerEdge consumer : consumers) {
			// For example, a consumer B feeding parameter "id" reads B(id), while one with no
			// known parameter reads B.
			named.add(consumer.getParameter() == null
					? consumer.getConsumer()
					: consumer.getConsumer() + "(" + consumer.getParameter() + ")");
		}
		return " Pass these values to: " + String.join(", ", named) + ".";
	}

	/**
	 * The {@link RelatedRelationship}s of this tool as one sentence, or {@code null} when it declares none.
	 */
	private String relatedTools() {
		StringBuilder related = new StringBuilder();
		for (APIRelationship relation : relations) {
			if (!(relation instanceof RelatedRelationship)) {
				continue;
			}
			RelatedRelationship edge = (RelatedRelationship) relation;
			// Related edges without a target are skipped, so a list holding only such edges gives
			// null.
			if (edge.getTarget() == null) {
				continue;
			}
			// For example, two edges give "Related tools you may need next: 'A' (shares 'id');
			// 'B'."
			related.append(related.length() == 0 ? "" : "; ").append('\'').append(edge.getTarget()).append('\'');
			if (edge.getParameter() != null) {
				related.append(" (shares '").append(edge.getParameter()).append("')");
			}
			String described = edge.getDescription();
			if (described != null) {
				// The description rides as a phrase, not a sentence: strip one trailing period so it does not
				// double against the "." this method closes the line with.
				related.append(" — ")
						.append(described.endsWith(".") ? described.substring(0, described.length() - 1) : described);
			}
		}
		return related.length() == 0 ? null : "Related tools you may need next: " + related + ".";
	}

	/**
	 * The {@link FallbackRelationship}s that apply to {@code status}, each rendered as
	 * {@code If this tool cannot serve the request, use 'TOOL' instead.} followed by its description.
	 */
	private String fallbacks(int status) {
		StringBuilder hint = new StringBuilder();
		for (APIRelationship relation : relations) {
			if (!(relation instanceof FallbackRelationship)) {
				continue;
			}
			FallbackRelationship edge = (FallbackRelationship) relation;
			// A fallback without a target, or one whose appliesTo rejects the status, is skipped.
			if (edge.getTarget() == null || !edge.appliesTo(status)) {
				continue;
			}
			if (hint.length() > 0) {
				hint.append(' ');
			}
			hint.append("If this tool cannot serve the request, use '").append(edge.getTarget()).append("' instead.");
			String described = edge.getDescription();
			if (described != null) {
				hint.append(' ').append(described);
				// A description ending without a period gets one, so the next fallback starts a
				// new sentence.
				if (!described.endsWith(".")) {
					hint.append('.');
				}
			}
		}
		return hint.length() == 0 ? null : hint.toString();
	}

	/**
	 * Appends a non-empty sentence to the list.
	 */
	private static void add(List<String> sentences, String sentence) {
		if (sentence != null && !sentence.isEmpty()) {
			sentences.add(sentence);
		}
	}

	/**
	 * The sentences joined with spaces, or {@code null} when there are none.
	 */
	private static String joined(List<String> sentences) {
		// Returns null rather than an empty string, so callers can test for a missing hint with a
		// single null check.
		return sentences.isEmpty() ? null : String.join(" ", sentences);
	}
}
