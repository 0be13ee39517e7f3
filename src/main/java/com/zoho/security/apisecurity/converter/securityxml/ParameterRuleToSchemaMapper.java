/*
 * Translates filter parameter rules into contract schemas. Any rule a schema cannot express is
 * reported through the parent's conversion context and yields an empty Optional rather than an
 * exception. Named parameters, regex-named parameters and request bodies each have their own entry
 * point, and all of them go through constraints. That method picks one shape: a oneOf over
 * composition branches, a template reference, a discriminated template selection, or a plain typed
 * schema with length, pattern, enum, const, default and range keywords. Callers then add usage
 * (mandatory flag, description, example) and custom attributes before building. Template facts,
 * declared regexes and examples all come through the parent, and one empty result empties the
 * whole enclosing map.
 */
package com.zoho.security.apisecurity.converter.securityxml;

import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.RegexRule;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.api.Range;
import com.zoho.security.apisecurity.converter.APISecurityConversionDiagnosticCode;
import com.zoho.security.apisecurity.core.Example;
import com.zoho.security.apisecurity.core.PropertyNamePattern;
import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.core.SchemaDiscriminator;
import com.zoho.security.apisecurity.core.SchemaType;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.util.APIContractReferenceUtil;
import com.zoho.security.apisecurity.util.CustomAttributeUtil;
import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.util.RangeUtil;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.function.FunctionWithException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Maps the {@link ParameterRule}s of the filter properties into {@link Schema}s.
 *
 * <p>Used by {@link SecurityFilterPropertiesToAPISecConfigMapper}, which supplies the conversion
 * context, the template mapper and the filter properties.
 */
final class ParameterRuleToSchemaMapper {

    /**
     * Gives access to the diagnostic context, the template mapper and the filter properties that
     * every refusal, template check and regex or example lookup here depends on.
     */
    private final SecurityFilterPropertiesToAPISecConfigMapper parent;

    ParameterRuleToSchemaMapper(SecurityFilterPropertiesToAPISecConfigMapper parent) {
        this.parent = parent;
    }

    /**
     * Maps a map of parameter rules into a map of schemas keyed by parameter name.
     *
     * @param parameters The map of parameter rules to map.
     * @return an {@link Optional} containing a map of parameter names to built {@link Schema}
     *         instances, or empty when any rule cannot be mapped.
     */
    Optional<Map<String, Schema>> map(Map<String, ParameterRule> parameters)
            throws APISecConfigInitializationException {
        // Each rule goes through map(ParameterRule), which refuses regex names and ignores any
        // split; mapParameters is the variant that turns a split into an array.
        return mapEach(parameters, this::map);
    }

    /**
     * Maps a single parameter rule property into an {@link Optional} containing a built
     * {@link Schema} instance.
     *
     * <p>A rule whose name is a regex is reported and yields empty.
     *
     * @param parameter The parameter rule property to map.
     * @return an {@link Optional} containing a built {@link Schema} instance.
     */
    Optional<Schema> map(ParameterRule parameter) throws APISecConfigInitializationException {
        // The report comes before any constraint work, so a regex-named rule produces exactly one
        // diagnostic and no other keyword is examined.
        if (hasPatternName(parameter)) {
            return Optional.empty();
        }

        return mapParameterRule(parameter);
    }

    /**
     * Maps a map of method parameter rules into a map of built {@link Schema}s keyed by resolved
     * parameter name, each mapped by {@link #mapParameter}.
     *
     * @param parameters The map of parameter rules to map.
     * @return an {@link Optional} containing the parameter schemas keyed by name, or empty when any
     *         parameter cannot be mapped.
     */
    Optional<Map<String, Schema>> mapParameters(Map<String, ParameterRule> parameters)
            throws APISecConfigInitializationException {
        // Same walk as map, but each rule goes through mapParameter, so a split declaration
        // becomes an array schema instead of being ignored.
        return mapEach(parameters, this::mapParameter);
    }

    private Optional<Map<String, Schema>> mapEach(Map<String, ParameterRule> parameters,
            FunctionWithException<ParameterRule, Optional<Schema>,
                    APISecConfigInitializationException> describe)
            throws APISecConfigInitializationException {
        // A null or empty input is a success with no schemas, not a failure, so callers can treat
        // it like a rule set that mapped cleanly.
        if (parameters == null || parameters.isEmpty()) {
            return Optional.of(Collections.emptyMap());
        }

        // LinkedHashMap keeps the schemas in the order the rules were declared. A later rule
        // resolving to the same name replaces the earlier schema but keeps its position.
        Map<String, Schema> result = new LinkedHashMap<>();
        for (Map.Entry<String, ParameterRule> entry : parameters.entrySet()) {

            // stream entries are not parameters
            if ("zoho-inputstream".equals(entry.getKey())
                    || "zoho-paramorstream".equals(entry.getKey())) {
                continue;
            }

            ParameterRule rule = entry.getValue();
            if (rule == null) {
                continue;
            }

            // The first rule that cannot be mapped ends the walk. Later rules are never visited,
            // so only that rule's diagnostic is reported.
            Optional<Schema> schema = describe.apply(rule);
            if (schema.isEmpty()) {
                return Optional.empty();
            }

            // The rule's own name wins over the map key. For example, key "p1" holding a rule
            // named "page" is stored under "page"; a rule with no name falls back to "p1".
            String name = rule.getParamName() != null ? rule.getParamName() : entry.getKey();
            result.put(name, schema.get());
        }

        return Optional.of(result);
    }

    /**
     * Maps one parameter. Without a split it is mapped like any rule. With a split on one literal
     * character it becomes an array whose items are described by the rule's own constraints.
     *
     * <p>A split that is a regex rather than one character, or a split on a value that is not a
     * scalar, is reported and yields empty.
     *
     * @param parameter the rule of the parameter
     * @return the schema, or empty when the parameter cannot be mapped
     */
    Optional<Schema> mapParameter(ParameterRule parameter) throws APISecConfigInitializationException {
        // An empty split counts as no split, so the rule is mapped as a plain parameter through
        // map.
        String declared = StringUtil.emptyToNull(parameter.getSplit());
        if (declared == null) {
            return map(parameter);
        }
        // The regex-name check repeats here because this branch does not go through map, which is
        // where the check happens otherwise.
        if (hasPatternName(parameter)) {
            return Optional.empty();
        }
        // For example, "," yields ',' and "\|" yields '|'. A bare "|", or a multi-character
        // pattern such as "\s+", yields null and is refused.
        Character delimiter = literalCharacterOf(declared);
        if (delimiter == null) {
            parent.context().report(APISecurityConversionDiagnosticCode.UNREPRESENTABLE_SCHEMA, null, "split",
                    subjectOf(parameter) + " declares split '" + declared
                            + "', a regex rather than one literal character, so its pieces cannot be "
                            + "described as array items; split on one character, escaping a regex "
                            + "symbol (\\|)");
            return Optional.empty();
        }

        // each piece is held to the rule's constraints; the default belongs to the whole value
        Optional<Schema.Builder> pieceConstraints = constraints(parameter, parameter.getConstValue());
        if (pieceConstraints.isEmpty()) {
            return Optional.empty();
        }
        // The default is cleared from the piece because it describes the joined value. It is set
        // on the array further down.
        pieceConstraints.get().defaultValue(null);
        Schema piece = pieceConstraints.get().build();
        // Only a plain typed scalar has a text form that can be cut at the delimiter. A template
        // reference, an object or array type, or any composition is refused. A range with several
        // comma-separated parts adds anyOf members, so such a piece is refused here too.
        if (piece.isRef() || piece.getTypes().isEmpty() || piece.hasObjectType()
                || piece.hasArrayType() || !piece.getOneOf().isEmpty()
                || !piece.getAnyOf().isEmpty() || !piece.getAllOf().isEmpty()) {
            parent.context().report(APISecurityConversionDiagnosticCode.UNREPRESENTABLE_SCHEMA, null, "split",
                    subjectOf(parameter) + " declares split '" + declared
                            + "' on a value that is not a scalar, so its pieces have no text form");
            return Optional.empty();
        }

        // The mandatory flag, description and example go on the array, not on the pieces, because
        // they describe the parameter as a whole.
        boolean mandatory = isEffectivelyMandatory(parameter);
        Example example = parameter.getExample();
        Schema.Builder array = Schema.builder();
        array.type(SchemaType.ARRAY);
        array.items(piece);
        array.split(delimiter);
        applyUsage(array, mandatory, parameter.getDescription(),
                example != null ? example.getValue() : null);

        if (StringUtil.emptyToNull(parameter.getDefaultValue()) != null) {
            array.defaultValue(parameter.getDefaultValue());
        }
        if (mandatory) {
            // Without minItems 1, a required split parameter would still accept an empty list of
            // pieces.
            array.minItems(1);  // a mandatory split value needs at least one piece
        }

        applyCustomAttributes(array, parameter);
        return Optional.of(array.build());
    }

    /**
     * The one literal character a split pattern names: the character itself, or the character
     * a regex symbol stands for when escaped.
     *
     * <p>{@code split} is a regex pattern, so {@code "\|"} splits on {@code |}.
     *
     * @param split the declared pattern
     * @return the character it names, or {@code null} when it does not name exactly one
     */
    static Character literalCharacterOf(String split) {
        // A single character is taken literally only if it is not one of the regex metacharacters
        // listed. For example, ';' returns ';' and '.' returns null.
        if (split.length() == 1 && ".^$|?*+()[]{}\\".indexOf(split.charAt(0)) < 0) {
            return split.charAt(0);
        }
        // A backslash before a non-alphanumeric character escapes it, so "\." names '.'. A
        // backslash before a letter or digit, as in "\d", is a character class or back-reference
        // and gives null.
        if (split.length() == 2 && split.charAt(0) == '\\'
                && !Character.isLetterOrDigit(split.charAt(1))) {
            return split.charAt(1);
        }
        return null;
    }

    /**
     * Maps the parameter rules whose names are regexes, each schema keyed by a
     * {@link PropertyNamePattern} instead of a name.
     *
     * @param parameters the method's parameter rules
     * @return the pattern-keyed schemas, or empty when a rule cannot be mapped
     */
    Optional<Map<PropertyNamePattern, Schema>> mapPatternNamed(Map<String, ParameterRule> parameters)
            throws APISecConfigInitializationException {
        // Unlike map, this path does not call hasPatternName, so regex names are expected here and
        // are not reported.
        if (parameters == null || parameters.isEmpty()) {
            return Optional.of(Collections.emptyMap());
        }
        Map<PropertyNamePattern, Schema> members = new LinkedHashMap<>();
        for (ParameterRule rule : parameters.values()) {
            if (rule == null) {
                continue;
            }
            // The map keys are ignored. Each schema is keyed by the pattern derived from the
            // rule's own name.
            Optional<Schema> member = mapParameterRule(rule);
            if (member.isEmpty()) {
                return Optional.empty();
            }
            members.put(namePatternOf(rule), member.get());
        }
        return Optional.of(members);
    }

    /**
     * Shared by map and mapPatternNamed: constraints first, then usage and custom attributes, so
     * both paths produce the same shape for the same rule.
     */
    private Optional<Schema> mapParameterRule(ParameterRule parameter)
            throws APISecConfigInitializationException {
        Optional<Schema.Builder> builder = constraints(parameter, parameter.getConstValue());
        if (builder.isEmpty()) {
            return Optional.empty();
        }
        Example example = parameter.getExample();
        applyUsage(builder.get(), isEffectivelyMandatory(parameter), parameter.getDescription(),
                example != null ? example.getValue() : null);
        applyCustomAttributes(builder.get(), parameter);
        return Optional.of(builder.get().build());
    }

    /**
     * Describes a body rule: the same constraints a parameter rule yields, without the
     * mandatory flag and description of a parameter, with its examples or example reference.
     *
     * @param body the body rule
     * @return the body schema, or empty when its constraints cannot be mapped
     */
    Optional<Schema> mapBody(ParameterRule body) throws APISecConfigInitializationException {
        // Unlike parameters, no applyUsage is called, so a body schema never carries the mandatory
        // flag or description. It gets examples from applyExampleRef instead.
        Optional<Schema.Builder> constrained = constraints(body, body.getConstValue());
        if (constrained.isEmpty()) {
            return Optional.empty();
        }
        Schema.Builder builder = constrained.get();
        applyExampleRef(builder, body);
        applyCustomAttributes(builder, body);
        return Optional.of(builder.build());
    }

    /**
     * The constraints of a rule that is not itself a composition branch.
     */
    private Optional<Schema.Builder> constraints(ParameterRule parameter, String constValue)
            throws APISecConfigInitializationException {
        return constraints(parameter, constValue, false);
    }

    private Optional<Schema.Builder> compositionOf(ParameterRule rule)
            throws APISecConfigInitializationException {
        // one oneOf branch per composition schema
        Schema.Builder wrapper = new Schema.Builder();
        // Each branch is mapped with compositionSchema set to true, so a branch without a data
        // type is typed as a string instead of being refused. The wrapper itself gets no type;
        // only oneOf members are added.
        for (ParameterRule compositionSchema : rule.getCompositionSchemas()) {
            Optional<Schema.Builder> member =
                    constraints(compositionSchema, compositionSchema.getConstValue(), true);
            if (member.isEmpty()) {
                return Optional.empty();
            }
            wrapper.oneOf(member.get().build());
        }
        return Optional.of(wrapper);
    }

    /**
     * The keywords one rule contributes - type, length, pattern, enum, const, default and range,
     * or a template reference or selection. Mandatory flag, description and example are left to
     * the callers.
     */
    private Optional<Schema.Builder> constraints(ParameterRule parameter, String constValue,
                                                 boolean compositionSchema)
            throws APISecConfigInitializationException {
        // Composition comes first, so the rule's own data type, template, enum, default and range
        // are not read when branches exist.
        if (parameter.hasCompositionSchemas()) {
            return compositionOf(parameter);
        }

        String templateName = parameter.getTemplateName();
        String dataType = parameter.getDataType();

        Schema.Builder builder = new Schema.Builder();

        // Dynamic selection is checked before the template name, so a rule that has both a
        // template-param and a template name is described by selection.
        if (parameter.getTemplateParam() != null || parameter.isDynamicJSONTemplate()) {
            return dynamicTemplateSelection(parameter, dataType);
        }

        if (templateName != null && !templateName.isEmpty()) {
            // The undeclared case is checked before the unexported one, so a template that is both
            // undeclared and unexported is reported as undeclared.
            if (parent.templateMapper().selectableTemplates(parameter).isEmpty()) {
                return refuseTemplateReference(parameter, templateName,
                        "which no <jsontemplate> declares");
            }
            if (parent.templateMapper().isRefused(templateName)) {
                return refuseTemplateReference(parameter, templateName, "which is not exported");
            }
            return Optional.of(templateReference(builder, templateName, dataType));
        }

        List<String> enumValues = enumMembers(parameter);
        // A blank const value does not count as a value set, matching the emptyToNull check that
        // later decides whether const is written.
        boolean hasValueSet = !enumValues.isEmpty() || StringUtil.emptyToNull(constValue) != null;

        if (!applyDataType(builder, parameter, hasValueSet, compositionSchema)) {
            return Optional.empty();
        }

        // Length limits and the regex are written only when the types include string. An
        // integer-typed rule with a regex, for example, exports neither.
        boolean stringTyped = SchemaType.hasAnyOf(builder.getTypes(), SchemaType.STRING);
        if (stringTyped) {
            // the length limits describe the value's textual form; a value set makes them redundant
            if (!hasValueSet && parameter.getMinLength() > 0) {
                builder.minLength(parameter.getMinLength());
            }
            if (!hasValueSet && parameter.getMaxLength() >= 0) {
                builder.maxLength(parameter.getMaxLength());
            }
            applyRegex(builder, parameter.getAllowedValueRegex());
        }

        if (!enumValues.isEmpty()) {
            builder.enumValues(enumValues);
        }
        if (StringUtil.emptyToNull(constValue) != null) {
            builder.constValue(constValue);
        }
        if (StringUtil.emptyToNull(parameter.getDefaultValue()) != null) {
            builder.defaultValue(parameter.getDefaultValue());
        }

        // The range is applied last, after type, enum, const and default. Its failure still
        // discards the whole builder.
        if (!applyRange(builder, parameter)) {
            return Optional.empty();
        }
        return Optional.of(builder);
    }

    /**
     * Expresses the rule's {@code range} as schema bounds; several comma-separated ranges become
     * {@code anyOf} alternatives.
     *
     * <p>Parsing uses the filter's own range parser, so the bounds match what the filter enforces.
     *
     * @return {@code false} when the range is declared without a data type, which is reported, so
     *         the field must not be exported
     */
    private boolean applyRange(Schema.Builder builder, ParameterRule parameter)
            throws APISecConfigInitializationException {
        String declared = StringUtil.emptyToNull(parameter.getRange());
        if (declared == null) {
            return true;
        }
        String dataType = StringUtil.emptyToNull(parameter.getDataType());
        // A range without a data type is refused even when applyDataType already accepted the rule
        // as a string because of a regex or value set.
        if (dataType == null) {
            parent.context().report(APISecurityConversionDiagnosticCode.INVALID_SEMANTIC_VALUE, null,
                    "range", "Range '" + declared + "' on " + subjectOf(parameter)
                            + " is declared without a data type, so it constrains nothing at runtime");
            return false;
        }

        List<Range<?>> ranges = parseRanges(declared, dataType);
        // A single range sets bounds directly on the builder. For example, two comma-separated
        // parts give two anyOf members, each carrying one pair of bounds.
        if (ranges.size() == 1) {
            applyBounds(builder, ranges.get(0));
            return true;
        }

        // a value satisfies any one of the declared ranges
        for (Range<?> range : ranges) {
            Schema.Builder member = new Schema.Builder();
            applyBounds(member, range);
            builder.anyOf(member.build());
        }
        return true;
    }

    private static List<Range<?>> parseRanges(String declared, String dataType)
            throws APISecConfigInitializationException {
        // An unrecognised data type becomes UNKNOWN instead of failing, leaving the decision to
        // RangeUtil.
        TypeDefinition.TYPE type = TypeDefinition.TYPE.fromString(dataType)
                .orElse(TypeDefinition.TYPE.UNKNOWN);
        List<Range<?>> ranges = new ArrayList<>();
        // The declaration is split on every comma before parsing, so each part must be a complete
        // range on its own.
        for (String part : declared.split(",")) {
            try {
                ranges.add(RangeUtil.createRange(part, type));
            } catch (WAFConfigurationException e) {
                // the range already parsed when the configuration was loaded
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_ARGUMENT,
                        "Range '" + declared + "' parsed at configuration load but not during conversion", e);
            }
        }
        return ranges;
    }

    private static void applyBounds(Schema.Builder builder, Range<?> range) {
        String operator = range.getRelationalOperator();
        // Without an operator the range is a closed interval, and both limits become inclusive
        // bounds.
        if (operator == null) {
            builder.minimum(String.valueOf(range.getLowerLimit()));
            builder.maximum(String.valueOf(range.getUpperLimit()));
            return;
        }
        switch (operator) {
            case "==":
                // value-based equality: inclusive on both ends
                builder.minimum(String.valueOf(range.getLowerLimit()));
                builder.maximum(String.valueOf(range.getLowerLimit()));
                break;
            case ">=":
                builder.minimum(String.valueOf(range.getLowerLimit()));
                break;
            case ">":
                builder.exclusiveMinimum(String.valueOf(range.getLowerLimit()));
                break;
            case "<=":
                builder.maximum(String.valueOf(range.getUpperLimit()));
                break;
            default:
                // Any operator not matched above, such as "<", is treated as a strict upper bound
                // on the upper limit.
                builder.exclusiveMaximum(String.valueOf(range.getUpperLimit()));
                break;
        }
    }

    /**
     * References a named template. An array-typed rule over a template that cannot be an array
     * takes the template as its items, or either form when the rule also accepts objects;
     * otherwise the reference is narrowed to the types both the template and the rule accept.
     */
    private Schema.Builder templateReference(Schema.Builder builder, String templateName,
                                             String dataType) {
        // The template's types come from the template mapper and the rule's types from its data
        // type string. Both lists drive the shape chosen below.
        List<SchemaType> templateTypes = parent.templateMapper().types(templateName);
        List<SchemaType> ruleTypes = declaredTypes(dataType);

        // For example, with data type "JSONObject|JSONArray" and a template typed [OBJECT], the
        // result is anyOf(ref, array of ref). With "JSONArray" alone it is an array whose items
        // are the ref.
        if (ruleTypes.contains(SchemaType.ARRAY) && !templateTypes.contains(SchemaType.ARRAY)) {
            if (ruleTypes.contains(SchemaType.OBJECT)) {
                builder.anyOf(new Schema.Builder().ref(templateName).build());
                builder.anyOf(new Schema.Builder()
                        .type(SchemaType.ARRAY)
                        .items(new Schema.Builder().ref(templateName).build())
                        .build());
                return builder;
            }
            builder.type(SchemaType.ARRAY);
            builder.items(new Schema.Builder().ref(templateName).build());
            return builder;
        }

        builder.ref(templateName);
        // For example, a template typed [OBJECT, ARRAY] under a rule of "JSONObject" narrows to
        // [OBJECT]. Types are written only when narrowing removed one; otherwise the bare ref is
        // left as is.
        List<SchemaType> narrowed = intersection(templateTypes, ruleTypes);
        if (narrowed.size() < templateTypes.size()) {
            builder.types(narrowed);
        }

        return builder;
    }

    /**
     * Describes a value whose JSON template is selected by the value of its
     * {@code template-param} key, as a discriminated {@code oneOf} over the selectable templates.
     *
     * <p>A dynamic-json-template callback, a fallback template, a selection bounded by neither a
     * template prefix nor a key regex, and a selection that can reach an unexported or array
     * template are reported and yield empty.
     */
    private Optional<Schema.Builder> dynamicTemplateSelection(ParameterRule parameter, String dataType)
            throws APISecConfigInitializationException {
        // The callback case is refused first, before the template-param is even read.
        if (parameter.isDynamicJSONTemplate()) {
            parent.context().report(APISecurityConversionDiagnosticCode.UNREPRESENTABLE_SCHEMA, null,
                    "dynamic-json-template", subjectOf(parameter)
                            + " chooses its JSON template through the application's dynamic-json-template"
                            + " callback, which declares nothing the contract can describe");
            return Optional.empty();
        }

        String selector = parameter.getTemplateParam();

        // A fallback JSON template is refused even when a prefix or key regex bounds the
        // selection, since it is checked first.
        String fallback = StringUtil.emptyToNull(parameter.getJSONTemplate());
        if (fallback != null) {
            return refuseSelection(parameter,
                    "falls back on the JSON template '" + fallback + "' when the value of key '"
                            + selector + "' names none, and OpenAPI has no way to say which variant"
                            + " applies by default");
        }

        if (StringUtil.emptyToNull(parameter.getTemplatePrefix()) == null
                && StringUtil.emptyToNull(parameter.getDynamicTemplateKeyRegex()) == null) {
            return refuseSelection(parameter, "selects its JSON template from the value of key '"
                    + selector + "', with neither a template prefix nor a dynamic-template-key-regex"
                    + " to bound the templates that value can name");
        }

        // selecting value -> template name
        Map<String, String> selectableTemplates = parent.templateMapper().selectableTemplatesByValue(parameter);
        if (selectableTemplates.isEmpty()) {
            return refuseSelection(parameter, "selects its JSON template from the value of key '"
                    + selector + "', and no declared template can be selected by any value it accepts");
        }
        // Every selectable template must be exported and able to be an object. The first one that
        // fails is reported and ends the check.
        for (String selectableTemplate : selectableTemplates.values()) {
            if (parent.templateMapper().isRefused(selectableTemplate)) {
                return refuseTemplateReference(parameter, selectableTemplate, "which is not exported");
            }
            if (!parent.templateMapper().types(selectableTemplate).contains(SchemaType.OBJECT)) {
                return refuseSelection(parameter, "can select the JSON template '" + selectableTemplate
                        + "', which describes an array, and the key a selection discriminates on is"
                        + " read from an object");
            }
        }

        // The discriminated object is built first and then placed as the rule's data type allows,
        // so the array or either-form wrapping is applied around it.
        return Optional.of(placeSelection(discriminatedSchema(selector, selectableTemplates), dataType));
    }

    private Optional<Schema.Builder> refuseTemplateReference(ParameterRule parameter,
                                                             String templateName, String reason)
            throws APISecConfigInitializationException {
        parent.context().report(APISecurityConversionDiagnosticCode.UNREPRESENTABLE_SCHEMA, null,
                "jsontemplate", subjectOf(parameter) + " names the JSON template '" + templateName
                        + "', " + reason);
        return Optional.empty();
    }

    private Optional<Schema.Builder> refuseSelection(ParameterRule parameter, String reason)
            throws APISecConfigInitializationException {
        parent.context().report(APISecurityConversionDiagnosticCode.UNREPRESENTABLE_SCHEMA, null,
                "discriminator", subjectOf(parameter) + " " + reason);
        return Optional.empty();
    }

    /**
     * An object whose selector property enumerates the selecting values, with one {@code oneOf}
     * variant per selectable template and a discriminator mapping each value to its template.
     */
    private static Schema discriminatedSchema(String selector,
                                              Map<String, String> selectableTemplates)
            throws APISecConfigInitializationException {
        // For example, a selector "kind" with {"a" mapped to T1, "b" mapped to T2} gives an object
        // whose "kind" property enumerates a and b, oneOf [ref T1, ref T2], and a discriminator
        // mapping a to T1 and b to T2.
        Schema.Builder discriminated = new Schema.Builder();
        discriminated.type(SchemaType.OBJECT);
        discriminated.property(selector, selectorSchema(selectableTemplates.keySet()));

        SchemaDiscriminator.Builder discriminator = SchemaDiscriminator.builder();
        discriminator.propertyName(selector);
        for (Map.Entry<String, String> variant : selectableTemplates.entrySet()) {
            discriminated.oneOf(new Schema.Builder().ref(variant.getValue()).build());
            discriminator.mapping(variant.getKey(), variant.getValue());
        }
        discriminated.discriminator(discriminator.build());
        return discriminated.build();
    }

    /**
     * The rule's allowed values as text, decimals written without an exponent; empty when the
     * rule declares no enum values.
     */
    private static List<String> enumMembers(ParameterRule parameter) {
        // The enum-values text only gates the conversion. The members themselves are read from
        // getAllowedValues, so the contract uses the values as the filter parsed them.
        if (StringUtil.emptyToNull(parameter.getEnumValues()) == null) {
            return Collections.emptyList();
        }
        List<String> members = new ArrayList<>();
        for (Comparable<?> member : parameter.getAllowedValues()) {
            // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 is written "1000"
            // and matches the text a client would send.
            members.add(member instanceof BigDecimal
                    ? ((BigDecimal) member).toPlainString()
                    : String.valueOf(member));
        }
        return members;
    }

    private static Schema selectorSchema(Collection<String> values) {
        Schema.Builder selector = new Schema.Builder();
        selector.type(SchemaType.STRING);
        // the discriminator needs the selector present
        selector.mandatory(true);
        selector.enumValues(values);
        return selector.build();
    }

    /**
     * Places the discriminated schema as the rule's data type allows: as it is, as the items of an
     * array, or as either of the two when the rule accepts both objects and arrays.
     */
    private static Schema.Builder placeSelection(Schema discriminated, String dataType) {
        List<SchemaType> ruleTypes = declaredTypes(dataType);
        // A rule with no data type has no ARRAY in its types, so the discriminated schema is used
        // as it stands.
        if (!ruleTypes.contains(SchemaType.ARRAY)) {
            return Schema.Builder.from(discriminated);
        }

        Schema.Builder builder = new Schema.Builder();
        if (ruleTypes.contains(SchemaType.OBJECT)) {
            builder.anyOf(discriminated);
            builder.anyOf(new Schema.Builder().type(SchemaType.ARRAY).items(discriminated).build());
            return builder;
        }
        builder.type(SchemaType.ARRAY);
        builder.items(discriminated);
        return builder;
    }

    /**
     * The types both the template and the rule accept, in the template's own order.
     */
    private static List<SchemaType> intersection(List<SchemaType> templateTypes, List<SchemaType> ruleTypes) {
        // The template's order is kept, so for example [OBJECT, ARRAY] against a rule accepting
        // [ARRAY, OBJECT] stays [OBJECT, ARRAY].
        List<SchemaType> shared = new ArrayList<>(templateTypes.size());
        for (SchemaType type : templateTypes) {
            if (ruleTypes.contains(type)) {
                shared.add(type);
            }
        }
        return shared;
    }

    /**
     * Reports and returns {@code true} when the rule's name is a regex, which a named schema
     * property cannot describe.
     */
    private boolean hasPatternName(ParameterRule parameter) throws APISecConfigInitializationException {
        if (!parameter.isParamNameInRegex()) {
            return false;
        }
        parent.context().report(APISecurityConversionDiagnosticCode.UNREPRESENTABLE_SCHEMA, null,
                "name-regex", subjectOf(parameter) + " names what it matches with a regex, which"
                        + " needs patternProperties in the contract");
        return true;
    }

    private static void applyCustomAttributes(Schema.Builder builder, ParameterRule parameter)
            throws APISecConfigInitializationException {
        // The label passed to the attribute mapper names the parameter so that an attribute error
        // can be traced to its rule.
        builder.customAttributes(CustomAttributeUtil.mapAttributes(
                parameter.getCustomAttributes(), "parameter '" + parameter.getParamName() + "'"));
    }

    private static void applyUsage(Schema.Builder builder, boolean mandatory, String description, String example) {
        // The mandatory flag is always set. The description is skipped when null or empty, but the
        // example is skipped only when null, so an empty-string example is still written.
        builder.mandatory(mandatory);
        if (StringUtil.emptyToNull(description) != null) {
            builder.description(description);
        }
        if (example != null) {
            builder.example(example);
        }
    }

    /**
     * Without an example reference the body's own examples are used. A reference that is a
     * component name is kept as a reference; any other is resolved against the examples registry,
     * and one resolving to nothing yields no example.
     */
    private void applyExampleRef(Schema.Builder builder, ParameterRule body) {
        String exampleRef = body.getExampleRef();
        // With no reference, the body's inline examples are used as they are.
        if (exampleRef == null) {
            builder.examples(body.getExamples());
            return;
        }
        // A component name stays a reference, so the contract points at the shared example instead
        // of copying it.
        if (APIContractReferenceUtil.isComponentName(exampleRef)) {
            builder.exampleRef(exampleRef);
            return;
        }
        // An unknown reference is not reported and leaves the builder with no examples at all.
        Example declared = parent.filterProperties().getExamplesRegistry().get(exampleRef);
        if (declared != null) {
            builder.examples(Collections.singletonList(declared));
        }
    }

    /**
     * The name pattern of a pattern-named rule: a reference to the declared regex when its name
     * names one and can be referenced, otherwise the pattern the name stands for.
     */
    private PropertyNamePattern namePatternOf(ParameterRule parameter) {
        String name = parameter.getParamName();
        RegexRule declared = declaredRegex(name);
        // For example, a name "alnum" that a declared regex uses becomes a reference to it.
        // "[a-z]+" becomes a Java pattern of that text. A declared regex whose name fails
        // isReferableName is inlined by its value.
        if (declared != null && isReferableName(name)) {
            // by name, so the reference stays tied to the declared definition
            return PropertyNamePattern.ofRef(name);
        }
        return PropertyNamePattern.ofPattern(effectivePattern(declared, name), "java");
    }

    private RegexRule declaredRegex(String candidate) {
        RegexRule rule = candidate == null ? null : parent.filterProperties().getRegexRule(candidate);
        // A regex rule that exists but is not declared is treated as absent, so the written text
        // is used as the pattern.
        return rule != null && rule.isDeclared() ? rule : null;
    }

    private static boolean isReferableName(String name) {
        // Only letters, digits, dot, hyphen and underscore qualify. For example, "my.regex-1" is
        // referable, while "^a+$" is not.
        return name != null && name.matches("[a-zA-Z0-9.\\-_]+");
    }

    /**
     * The pattern a written value stands for: the declared regex's own value when one is declared
     * under that name, and the written value otherwise.
     */
    private static String effectivePattern(RegexRule declared, String rawValue) {
        return declared != null ? declared.getValue() : rawValue;
    }

    /**
     * States an allowed-value regex: as a reference when it names a declared regex that can be
     * referenced, otherwise as a Java-dialect pattern.
     */
    private void applyRegex(Schema.Builder builder, String rawRegex) {
        if (rawRegex == null || rawRegex.isEmpty()) {
            return;
        }

        // The raw regex is first looked up as the name of a declared regex. This gives the same
        // reference, inline-value or literal choice that namePatternOf makes for names.
        RegexRule declared = declaredRegex(rawRegex);
        if (declared != null && isReferableName(rawRegex)) {
            builder.patternRef(rawRegex);
            return;
        }

        builder.pattern(effectivePattern(declared, rawRegex));
        builder.patternDialect("java");
    }

    /**
     * Whether the key must be present: a rule requiring at least one occurrence is mandatory.
     */
    static boolean isEffectivelyMandatory(ParameterRule parameter) {
        // For example, a minimum of 0 occurrences is optional, and a minimum of 1 or 2 is
        // mandatory.
        return parameter.getMinOccurrences() >= 1;
    }

    /**
     * Sets the schema types the rule's data type stands for. Without a data type the value is typed
     * as a string, provided a value set, a regex or an enclosing composition describes it.
     *
     * @return {@code false} when the data type has no exact form or nothing describes the value,
     *         which is reported, so the schema must not be exported
     */
    private boolean applyDataType(Schema.Builder builder, ParameterRule parameter,
                                         boolean hasValueSet, boolean compositionSchema)
            throws APISecConfigInitializationException {
        String dataType = StringUtil.emptyToNull(parameter.getDataType());
        // With no data type the value is typed as a string when a value set, a regex or an
        // enclosing composition says what it holds. Otherwise it is refused.
        if (dataType == null) {
            if (!hasValueSet && StringUtil.emptyToNull(parameter.getAllowedValueRegex()) == null
                    && !compositionSchema) {
                return refuseDataType(parameter,
                        "declares neither a data type, a regex nor a value set, so nothing describes its value");
            }
            builder.type(SchemaType.STRING);
            return true;
        }

        List<SchemaType> types = declaredTypes(dataType);
        if (types.isEmpty()) {
            return refuseDataType(parameter,
                    "declares the data type '" + dataType + "', which the contract has no exact form for");
        }
        builder.types(types);
        // "binary" maps to string in declaredTypes. The format marks it as raw bytes rather than
        // text.
        if ("binary".equals(dataType)) {
            builder.format("binary");
        }
        return true;
    }

    private boolean refuseDataType(ParameterRule parameter, String reason)
            throws APISecConfigInitializationException {
        parent.context().report(APISecurityConversionDiagnosticCode.UNREPRESENTABLE_SCHEMA, null, "data-type",
                subjectOf(parameter) + " " + reason);
        return false;
    }

    private static String subjectOf(ParameterRule parameter) {
        String name = StringUtil.emptyToNull(parameter.getParamName());
        // A null or empty name gives the same wording, so diagnostics always read as a full
        // phrase.
        return name != null ? "parameter '" + name + "'" : "a rule that declares no name";
    }

    /**
     * The schema types a filter data type stands for, or empty when it has no exact form.
     */
    private static List<SchemaType> declaredTypes(String dataType) {
        if (dataType == null) {
            return Collections.emptyList();
        }
        // Any "cleartext:" data type has no exact form and yields empty, which makes applyDataType
        // refuse the rule.
        if (dataType.startsWith("cleartext:")) {
            return Collections.emptyList();
        }
        // Matching is exact and case-sensitive, so only the spellings listed here map to a type.
        // Any other string falls to the default and yields empty.
        switch (dataType) {
            case "boolean":
                return Collections.singletonList(SchemaType.BOOLEAN);
            case "char":
            case "String":
            case "binary":
                return Collections.singletonList(SchemaType.STRING);
            case "short":
            case "int":
            case "long":
                return Collections.singletonList(SchemaType.INTEGER);
            case "float":
            case "double":
                return Collections.singletonList(SchemaType.NUMBER);
            case "JSONObject":
                return Collections.singletonList(SchemaType.OBJECT);
            case "JSONArray":
                return Collections.singletonList(SchemaType.ARRAY);
            case "JSONObject|JSONArray":
                return Arrays.asList(SchemaType.OBJECT, SchemaType.ARRAY);
            default:
                return Collections.emptyList();
        }
    }
}
