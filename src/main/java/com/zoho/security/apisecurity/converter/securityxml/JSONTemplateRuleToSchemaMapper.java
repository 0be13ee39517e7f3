/*
 * Converts the JSON template rules from the filter properties into named contract schemas. It
 * refuses any template it cannot represent, and everything that references a refused one. The
 * first map() call builds everything once: templates are mapped in name order through the parent's
 * parameter mapper, each accepted template's references are recorded, refusals spread through the
 * dependents, and the survivors are ordered so each follows the schemas it references. Rules that
 * select templates record what they can reach and what a regex excluded, and
 * reportUnreachableTemplates compares the two afterwards.
 */
package com.zoho.security.apisecurity.converter.securityxml;

import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.RegexRule;
import com.zoho.security.api.Range;
import com.zoho.security.apisecurity.converter.APISecurityConversionDiagnosticCode;
import com.zoho.security.apisecurity.core.PropertyNamePattern;
import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.core.SchemaType;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.util.APIContractReferenceUtil;
import com.zoho.security.apisecurity.util.CustomAttributeUtil;
import com.zoho.security.util.StringUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Maps the file's JSONTemplateRules to the contract's schemas and answers, for each template,
 * whether its schema was refused. A template that references a refused template is refused
 * with it.
 */
final class JSONTemplateRuleToSchemaMapper {

	/**
	 * Refusal reason shared by the named-key and pattern-named-key failures in mapTemplate.
	 */
	private static final String KEY_REFUSED = "one of its keys cannot be represented; "
			+ "the finding reported just before this one names that key";

	private final SecurityFilterPropertiesToAPISecConfigMapper parent;
	/**
	 * Null until the first map() call stores the result of build(); later calls return this same
	 * map.
	 */
	private Map<String, Schema> schemas;

	/**
	 * Filled on first use. The TreeMap fixes name order for building, for enumerating selectable
	 * templates and for breaking reference cycles.
	 */
	private NavigableMap<String, JSONTemplateRule> sortedTemplateRules;
	/**
	 * Filled for every template at once on the first types() call.
	 */
	private Map<String, List<SchemaType>> typesByName;

	// The selectable templates for each (prefix, regex) pair; the same pair is asked for repeatedly, so it is computed once.
	private final Map<List<String>, Map<String, String>> selectableTemplatesByPrefixAndRegex = new LinkedHashMap<>();

	// Templates some rule can select. A template excluded by a regex is only reported unreachable when it is not in here.
	private final Set<String> selected = new LinkedHashSet<>();
	// Templates whose discriminator value a regex rejects, with that regex.
	private final Map<String, String> excludedByRegex = new LinkedHashMap<>();

	// Set while build() runs, so isRefused answers from the refusals recorded so far instead of building again.
	private boolean building;

	JSONTemplateRuleToSchemaMapper(SecurityFilterPropertiesToAPISecConfigMapper parent) {
		this.parent = parent;
	}

	/**
	 * The schemas for the file's JSON template rules that were exported, keyed by name, each after
	 * the ones it references. A name is absent when its definition was refused; a reported
	 * diagnostic names the cause.
	 */
	Map<String, Schema> map() throws APISecConfigInitializationException {
		if (schemas == null) {
			schemas = build();
		}
		return schemas;
	}

	/** Whether this template was refused. */
	boolean isRefused(String templateName) throws APISecConfigInitializationException {
		//
		//While the map is being built, answer from the refusals recorded so far.
		//
		if (!building) {
			map();
		}

		// During build only templates already visited in name order can be here, so a later
		// template that will be refused still answers false.
		return refused.contains(templateName);
	}

	/**
	 * Holds both templates refused directly by mapTemplate and those refused because they
	 * reference one.
	 */
	private final Set<String> refused = new LinkedHashSet<>();

	/**
	 * The types a template's entry is declared with, decided without building the entry. Empty for
	 * a name that is not a template.
	 */
	List<SchemaType> types(String templateName) {
		if (typesByName == null) {
			typesByName = new LinkedHashMap<>();

			// declaredTypesOf only inspects the rule, so this cache can be filled while build() is
			// still running.
			for (Map.Entry<String, JSONTemplateRule> entry : sortedTemplateRules().entrySet()) {
				typesByName.put(entry.getKey(), declaredTypesOf(entry.getValue()));
			}
		}

		return typesByName.getOrDefault(templateName, Collections.emptyList());
	}

	private NavigableMap<String, JSONTemplateRule> sortedTemplateRules() {
		if (sortedTemplateRules == null) {
			NavigableMap<String, JSONTemplateRule> byName = new TreeMap<>();

			for (Map.Entry<String, JSONTemplateRule> entry : parent.filterProperties().getJSONTemplateRuleMap().entrySet()) {
				// Entries with a null rule or a null or empty name are dropped, so they never
				// become schemas and are never selectable.
				if (entry.getValue() != null && entry.getKey() != null && !entry.getKey().isEmpty()) {
					byName.put(entry.getKey(), entry.getValue());
				}
			}

			sortedTemplateRules = byName;
		}

		return sortedTemplateRules;
	}

	/**
	 * The templates this rule's template parameter can select, keyed by the discriminator value
	 * that selects each: the template name without the prefix's namespace, kept only if it matches
	 * the dynamic template key regex. Empty when the rule has neither a prefix nor a regex. The
	 * templates returned are recorded as selected.
	 */
	Map<String, String> selectableTemplatesByValue(ParameterRule rule) {
		if (rule == null || rule.getTemplateParam() == null) {
			return Collections.emptyMap();
		}

		String prefix = StringUtil.emptyToNull(rule.getTemplatePrefix());
		String regex = StringUtil.emptyToNull(rule.getDynamicTemplateKeyRegex());

		if (prefix == null && regex == null) {
			return Collections.emptyMap();
		}

		// The key is a list because either part may be null, and list equality compares element by
		// element. For example, prefix "p" with no regex and prefix "p" with regex "x" are cached
		// separately.
		Map<String, String> selectableTemplates = selectableTemplatesByPrefixAndRegex.computeIfAbsent(
				Arrays.asList(prefix, regex), unused -> enumerateSelectableTemplates(prefix, regex));

		// Recording happens on every call, cached or not, so each asking rule marks its templates
		// as selected.
		selected.addAll(selectableTemplates.values());
		return selectableTemplates;
	}

	private Map<String, String> enumerateSelectableTemplates(String prefix, String regex) {
		// Null either when there is no regex or when it does not compile; the check below tells
		// the two apart.
		Pattern pattern = valuePattern(regex);

		//
		//A regex that does not compile matches no value, so nothing is selectable.
		//
		if (regex != null && pattern == null) {
			return Collections.emptyMap();
		}

		// The dot keeps prefix "p" from matching a template named "pq.x".
		String namespace = (prefix == null) ? null : prefix + ".";
		Map<String, String> selectableTemplates = new LinkedHashMap<>();

		for (String name : sortedTemplateRules().keySet()) {
			// With prefix "p", template "p.a" gives value "a", "q.b" gives null and is skipped,
			// and a template named exactly "p." gives "" and is also skipped.
			String value = (namespace == null) ? name
					: (name.startsWith(namespace) ? name.substring(namespace.length()) : null);

			if (value == null || value.isEmpty()) {
				continue;
			}

			if (pattern != null && !pattern.matcher(value).matches()) {
				// Exclusions are only tracked when a prefix narrows the names; a bare regex over
				// all template names records none.
				if (namespace != null) {
					excludedByRegex.put(name, regex);
				}

				continue;
			}

			selectableTemplates.put(value, name);
		}

		return selectableTemplates;
	}

	private Pattern valuePattern(String regex) {
		if (regex == null) {
			return null;
		}

		// A regex string that names a declared regex rule uses that rule's compiled pattern;
		// otherwise the string itself is compiled.
		RegexRule declared = parent.filterProperties().getRegexRule(regex);

		if (declared != null && declared.getPattern() != null) {
			return declared.getPattern();
		}

		try {
			return Pattern.compile(regex);
		}
		catch (PatternSyntaxException invalid) {
			return null;
		}
	}

	/**
	 * The templates this rule can load, in name order. Each is recorded as selected.
	 */
	List<String> selectableTemplates(ParameterRule rule) {
		if (rule == null) {
			return Collections.emptyList();
		}

		if (rule.getTemplateParam() != null) {
			// A template parameter means dynamic selection, so the fixed template name is not
			// consulted.
			return new ArrayList<>(selectableTemplatesByValue(rule).values());
		}

		String templateName = StringUtil.emptyToNull(rule.getTemplateName());

		// A fixed template name counts only when that template exists among the sorted rules.
		if (templateName != null && sortedTemplateRules().containsKey(templateName)) {
			selected.add(templateName);
			return Collections.singletonList(templateName);
		}

		return Collections.emptyList();
	}

	/**
	 * Reports each template that a regex excluded from selection and that no rule selects
	 * otherwise.
	 */
	void reportUnreachableTemplates() throws APISecConfigInitializationException {
		for (Map.Entry<String, String> entry : excludedByRegex.entrySet()) {
			// Only selections made before this call are seen, so it must run after every rule has
			// been asked what it selects.
			if (!selected.contains(entry.getKey())) {
				parent.context().report(APISecurityConversionDiagnosticCode.UNREACHABLE_SCHEMA, null, "jsontemplate",
						"JSON template '" + entry.getKey() + "' is not exported because the regex '" + entry.getValue()
								+ "' rejects the discriminator value that would select it, and no other rule names it");
			}
		}
	}

	private static List<SchemaType> declaredTypesOf(JSONTemplateRule template) {
		//A template with neither a value rule nor index rules is an object; one with array rules is an array, and also an object when it has keys.
		if (template.getJSONArrayRule() == null && template.getJsonArrayIndexMap().isEmpty()) {
			// Neither a value rule nor any index rules: only the object type.
			return Collections.singletonList(SchemaType.OBJECT);
		}

		return hasObjectKeys(template)
				? Arrays.asList(SchemaType.OBJECT, SchemaType.ARRAY)
				: Collections.singletonList(SchemaType.ARRAY);
	}

	private static boolean hasObjectKeys(JSONTemplateRule template) {
		return hasKeys(template.getKeyValueRule()) || hasKeys(template.getParamNameRegexKeyValueRule());
	}

	private static boolean hasKeys(Map<String, ParameterRule> keys) {
		return keys != null && !keys.isEmpty();
	}

	private Map<String, Schema> build() throws APISecConfigInitializationException {
		//
		//Every definition's reference dependencies are recorded while they are built, so a refusal can be traced
		//through the graph, to everything that reaches it, once the whole of it is known.
		//
		building = true;

		Map<String, Schema> result = new LinkedHashMap<>();
		Map<String, List<String>> references = new LinkedHashMap<>();
		Map<String, List<String>> dependents = new LinkedHashMap<>();
		Deque<String> pending = new ArrayDeque<>();

		// First pass: each template is mapped alone. A direct refusal has already been reported by
		// refuse, so it is only queued here.
		for (Map.Entry<String, JSONTemplateRule> entry : sortedTemplateRules().entrySet()) {
			String name = entry.getKey();
			Optional<Schema> schema = mapTemplate(name, entry.getValue());

			if (schema.isEmpty()) {
				refused.add(name);
				pending.add(name);
				continue;
			}

			result.put(name, schema.get());
			// Only accepted templates record references, so dependents lists name only templates
			// still in the result.
			recordReferencesAndDependents(name, entry.getValue(), references, dependents);
		}

		//
		//Everything that references a refused template is refused with it, transitively.
		//
		String name;
		while ((name = pending.poll()) != null) {
			for (String dependent : dependents.getOrDefault(name, Collections.emptyList())) {
				// add() is false for a template already refused, which stops duplicate reports and
				// endless loops on cycles. For example, with A referencing B, B referencing C and
				// C refused, B is refused and queued, then A.
				if (refused.add(dependent)) {
					parent.context().report(APISecurityConversionDiagnosticCode.UNREPRESENTABLE_SCHEMA, null, "jsontemplate",
							"JSON template '" + dependent + "' is not exported because the template '" + name
									+ "' it references cannot be represented");
					pending.add(dependent);
					result.remove(dependent);
				}
			}
		}

		building = false;
		// References to templates removed above are skipped by emit, because it checks the result
		// map.
		return inReferenceOrder(result, references);
	}

	/**
	 * Reports, then returns empty, so callers can return the refusal directly.
	 */
	private Optional<Schema> refuse(String name, String reason) throws APISecConfigInitializationException {
		parent.context().report(APISecurityConversionDiagnosticCode.UNREPRESENTABLE_SCHEMA, null, "jsontemplate",
				"JSON template '" + name + "' is not exported because " + reason);
		return Optional.empty();
	}

	private void recordReferencesAndDependents(String name, JSONTemplateRule template,
			Map<String, List<String>> references, Map<String, List<String>> dependents) {
		//
		//Every element of the definition is asked for the templates it reaches: an index rule that
		//names one is as much a reference from this definition as a key is.
		//
		List<ParameterRule> rules = new ArrayList<>();

		Map<String, ParameterRule> namedKeys = template.getKeyValueRule();
		if (namedKeys != null) {
			rules.addAll(namedKeys.values());
		}

		Map<String, ParameterRule> patternNamedKeys = template.getParamNameRegexKeyValueRule();
		if (patternNamedKeys != null) {
			rules.addAll(patternNamedKeys.values());
		}

		if (template.getJSONArrayRule() != null) {
			rules.add(template.getJSONArrayRule());
		}

		rules.addAll(template.getJsonArrayIndexMap().values());

		//
		//Templates reached through a rule's composition schemas are references of this definition too.
		//
		List<ParameterRule> rulesWithCompositionSchemas = new ArrayList<>(rules);
		for (ParameterRule rule : rules) {
			rulesWithCompositionSchemas.addAll(rule.getCompositionSchemas());
		}

		for (ParameterRule rule : rulesWithCompositionSchemas) {
			// Besides returning the reachable templates, this records them as selected, so
			// building also feeds the unreachable report.
			for (String referenced : selectableTemplates(rule)) {
				// A template referenced twice appears twice; emit skips names it has already
				// placed.
				references.computeIfAbsent(name, unused -> new ArrayList<>()).add(referenced);
				dependents.computeIfAbsent(referenced, unused -> new ArrayList<>()).add(name);
			}
		}
	}

	private static Map<String, Schema> inReferenceOrder(Map<String, Schema> schemas, Map<String, List<String>> references) {
		//
		//Orders the schemas so that each comes after the ones it references. A cycle is broken where
		//it is first met, in name order.
		//
		Map<String, Schema> ordered = new LinkedHashMap<>(schemas.size());
		Set<String> active = new LinkedHashSet<>();

		for (String name : schemas.keySet()) {
			emit(name, schemas, references, ordered, active);
		}

		return ordered;
	}

	private static void emit(String name, Map<String, Schema> schemas, Map<String, List<String>> references,
			Map<String, Schema> ordered, Set<String> active) {
		// A name on the current path is a cycle and is skipped. With A referencing B and B
		// referencing A, emitting A reaches B, B's call back to A returns, so B is placed first,
		// then A.
		if (ordered.containsKey(name) || !active.add(name)) {
			return;
		}

		for (String referenced : references.getOrDefault(name, Collections.emptyList())) {
			// References to refused or unknown templates are ignored for ordering.
			if (schemas.containsKey(referenced)) {
				emit(referenced, schemas, references, ordered, active);
			}
		}

		active.remove(name);
		ordered.put(name, schemas.get(name));
	}

	private Optional<Schema> mapTemplate(String name, JSONTemplateRule template)
			throws APISecConfigInitializationException {
		if (!APIContractReferenceUtil.isComponentName(name)) {
			return refuse(name, "its name is not a component name ([a-zA-Z0-9.\\-_]+), "
					+ "and a schema can only be referred to by name");
		}

		Map<String, ParameterRule> namedKeys = template.getKeyValueRule();
		ParameterRule valueRule = template.getJSONArrayRule();

		ParameterRuleToSchemaMapper parameterMapper = parent.parameterMapper();

		Schema.Builder builder = new Schema.Builder();
		//
		//The types come from declaredTypesOf, which answers without building the entry.
		//
		builder.types(types(name));
		builder.customAttributes(CustomAttributeUtil.mapAttributes(template.getCustomAttributes(),
				"<jsontemplate> '" + name + "'"));

		if (namedKeys != null) {
			// An empty result means some named key could not be mapped, and the whole template is
			// refused.
			Optional<Map<String, Schema>> properties = parameterMapper.map(namedKeys);

			if (properties.isEmpty()) {
				return refuse(name, KEY_REFUSED);
			}

			builder.properties(properties.get());
		}

		Optional<Map<PropertyNamePattern, Schema>> patternProperties = parameterMapper
				.mapPatternNamed(template.getParamNameRegexKeyValueRule());

		if (patternProperties.isEmpty()) {
			return refuse(name, KEY_REFUSED);
		}

		builder.patternProperties(patternProperties.get());

		//
		//A <value> rule describes every element; index rules describe elements by position.
		//
		if (valueRule != null) {
			Optional<Schema> items = parameterMapper.map(valueRule);

			if (items.isEmpty()) {
				return refuse(name, "its <value> rule cannot be represented");
			}

			builder.items(items.get());
		}
		else if (!template.getJsonArrayIndexMap().isEmpty()) {
			// mapIndexRules has already reported its refusal, so no second report is made here.
			if (mapIndexRules(name, template, builder).isEmpty()) {
				return Optional.empty();
			}
		}

		return Optional.of(builder.build());
	}

	private Optional<Schema.Builder> mapIndexRules(String name, JSONTemplateRule template, Schema.Builder builder)
			throws APISecConfigInitializationException {
		int maxIndex = highestIndex(template);
		// Segments partition positions 0 to maxIndex so that, within each one, the same set of
		// ranges applies.
		List<int[]> segments = segmentsOf(template, maxIndex);

		//
		//Schemas already built, by rule identity, so a rule shared by several segments is mapped once.
		//
		Map<ParameterRule, Schema> described = new IdentityHashMap<>();

		List<Schema> perSegment = new ArrayList<>(segments.size());
		for (int[] segment : segments) {
			Optional<Schema> schema = describeSegment(name, template, segment[0], described);

			if (schema.isEmpty()) {
				return Optional.empty();
			}

			perSegment.add(schema.get());
		}

		//
		//Without keys, segments that all have the same schema become plain items with a length limit.
		//
		boolean hasObjectTail = hasObjectKeys(template);

		// For example, two segments that both map to the same string schema with maxIndex 4 become
		// items of that schema and maxItems 5.
		if (!hasObjectTail && uniform(perSegment)) {
			builder.items(perSegment.get(0));
			putMaxItems(builder, maxIndex);
			return Optional.of(builder);
		}

		//
		//Differing shapes are enumerated position by position as prefix items, for at most 10 positions.
		//
		if (maxIndex >= 10) {
			return refuseBuilder(name, "its index rules describe different shapes across " + (maxIndex + 1L)
					+ " positions, more than the 10 the contract enumerates as prefix-items");
		}

		// expand yields maxIndex + 1 schemas, one for each position from 0.
		builder.prefixItems(expand(segments, perSegment));

		if (hasObjectTail) {
			//
			//Elements past the prefix items are objects described by this template itself.
			//
			builder.items(new Schema.Builder().ref(name).types(Collections.singletonList(SchemaType.OBJECT)).build());
		}
		else {
			// Without an object tail, the array cannot be longer than the highest index allows.
			putMaxItems(builder, maxIndex);
		}

		return Optional.of(builder);
	}

	private static int highestIndex(JSONTemplateRule template) {
		int highest = 0;

		for (Range<?> range : template.getJsonArrayIndexMap().keySet()) {
			// Starting from 0 means a template whose ranges all end below 0 still gets the single
			// position 0.
			highest = Math.max(highest, ((Number) range.getUpperLimit()).intValue());
		}

		return highest;
	}

	/**
	 * The positions 0 to maxIndex as [start, end] pairs, cut where a range begins and after where
	 * one ends.
	 */
	private static List<int[]> segmentsOf(JSONTemplateRule template, int maxIndex) {
		Set<Integer> cuts = new TreeSet<>();
		cuts.add(0);

		for (Range<?> range : template.getJsonArrayIndexMap().keySet()) {
			int lower = ((Number) range.getLowerLimit()).intValue();
			int upper = ((Number) range.getUpperLimit()).intValue();

			// A negative lower limit is clamped so that no segment starts before position 0.
			cuts.add(Math.max(0, lower));

			if (upper < maxIndex) {
				// A range ending at maxIndex needs no cut, because the last segment already ends
				// there.
				cuts.add(upper + 1);
			}
		}

		List<Integer> starts = new ArrayList<>(cuts);
		List<int[]> segments = new ArrayList<>(starts.size());

		for (int i = 0; i < starts.size(); i++) {
			int start = starts.get(i);
			// With ranges [0,2] and [1,4] and maxIndex 4, the cuts are 0, 1 and 3, giving segments
			// [0,0], [1,2] and [3,4].
			int end = (i + 1 < starts.size()) ? starts.get(i + 1) - 1 : maxIndex;
			segments.add(new int[] { start, end });
		}

		return segments;
	}

	/**
	 * The schema of the element at this position: the single candidate rule's schema, or, with
	 * continue-onerror, the anyOf of the candidates' schemas. Refused when no rule applies, or when
	 * more than one candidate is a JSON template rule.
	 */
	private Optional<Schema> describeSegment(String name, JSONTemplateRule template, int position,
			Map<ParameterRule, Schema> described) throws APISecConfigInitializationException {
		List<ParameterRule> candidates = candidatesAt(template, position);

		if (candidates.isEmpty()) {
			return refuse(name, "its index rules describe no element at position " + position);
		}

		// A single candidate is used as is, without an anyOf wrapper.
		if (candidates.size() == 1) {
			return describeIndexRule(name, candidates.get(0), described);
		}

		//
		//Which of several JSON template rules applies depends on the payload.
		//
		if (countJSONTemplateRules(candidates) > 1) {
			return refuse(name, "continue-onerror retries several JSON template rules at index "
					+ position + ", so which one applies depends on the request payload");
		}

		// Any branch that cannot be mapped refuses the whole segment, through describeIndexRule's
		// report.
		Schema.Builder alternatives = new Schema.Builder();

		for (ParameterRule candidate : candidates) {
			Optional<Schema> alternative = describeIndexRule(name, candidate, described);

			if (alternative.isEmpty()) {
				return Optional.empty();
			}

			alternatives.anyOf(alternative.get());
		}

		return Optional.of(alternatives.build());
	}

	/**
	 * The rules for a position: the one rule the template applies there, or, with
	 * continue-onerror, the rules of the ranges containing it, at most three.
	 */
	private static List<ParameterRule> candidatesAt(JSONTemplateRule template, int position) {
		// Without continue-onerror, the template's own lookup picks the one rule for the position.
		if (!template.continueOnError()) {
			ParameterRule only = template.getJSONArrayIndexRule(position);
			return (only == null) ? Collections.emptyList() : Collections.singletonList(only);
		}

		List<ParameterRule> candidates = new ArrayList<>();

		for (Range<?> range : template.getJsonArrayIndexMap().keySet()) {
			// Ranges are scanned in the index map's key order, and containing ranges after the
			// third are ignored.
			if (range.contains(position) && candidates.size() < 3) {
				candidates.add(template.getJsonArrayIndexMap().get(range));
			}
		}

		return candidates;
	}

	/**
	 * How many candidates are JSON rules that load a template.
	 */
	private static int countJSONTemplateRules(List<ParameterRule> candidates) {
		int count = 0;

		for (ParameterRule candidate : candidates) {
			// Counted only when the rule names a template and its data type starts with "JSON".
			if (candidate.getJSONTemplate() != null && candidate.getDataType() != null && candidate.getDataType().startsWith("JSON")) {
				count++;
			}
		}

		return count;
	}

	/**
	 * The rule's schema, built once per rule.
	 */
	private Optional<Schema> describeIndexRule(String name, ParameterRule rule,
			Map<ParameterRule, Schema> described) throws APISecConfigInitializationException {
		// The cache lives for one mapIndexRules call, so a rule shared by several segments is
		// mapped and reported only once.
		Schema cached = described.get(rule);

		if (cached != null) {
			return Optional.of(cached);
		}

		Optional<Schema> schema = parent.parameterMapper().map(rule);

		if (schema.isEmpty()) {
			return refuse(name, "one of its index rules cannot be represented; "
					+ "the finding reported just before this one names that rule");
		}

		described.put(rule, schema.get());
		return schema;
	}

	private static boolean uniform(List<Schema> perSegment) {
		for (Schema schema : perSegment) {
			// Uses Schema equality; a single segment is always uniform.
			if (!schema.equals(perSegment.get(0))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * One schema for each position, so that every element carries the schema its segment gives it.
	 */
	private static List<Schema> expand(List<int[]> segments, List<Schema> perSegment) {
		List<Schema> positions = new ArrayList<>();

		for (int i = 0; i < segments.size(); i++) {
			// For segments [0,0] and [1,2], this yields schema 0, then schema 1 twice: three
			// positions.
			for (int position = segments.get(i)[0]; position <= segments.get(i)[1]; position++) {
				positions.add(perSegment.get(i));
			}
		}

		return positions;
	}

	private static void putMaxItems(Schema.Builder builder, int maxIndex) {
		// At Integer.MAX_VALUE, adding one would overflow, so no limit is set.
		if (maxIndex < Integer.MAX_VALUE) {
			builder.maxItems(maxIndex + 1);
		}
	}

	private Optional<Schema.Builder> refuseBuilder(String name, String reason)
			throws APISecConfigInitializationException {
		// Same report as refuse, but typed for callers that return a builder.
		refuse(name, reason);
		return Optional.empty();
	}
}
