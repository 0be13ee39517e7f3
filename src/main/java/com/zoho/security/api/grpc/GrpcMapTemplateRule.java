/*
 * Builds a named, reusable rule set for gRPC map entries. Each <key> child becomes a GrpcFieldRule
 * checked against the map's value type, stored either under its exact name or under a compiled
 * name pattern. Both maps are filled once in the constructor and then frozen. getKeyRule resolves
 * a concrete map key by trying exact names before patterns.
 */
package com.zoho.security.api.grpc;

import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.util.format.DataFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Shared gRPC <map-template> definition. Entries use the same validation
 * surface as fields via nested {@link GrpcFieldRule}s.
 */
public class GrpcMapTemplateRule {

    private static final String TAG_KEY = "key";

    private final String name;
    private final TypeDefinition.TYPE keyType;
    private final TypeDefinition.TYPE valueType;
    private final Map<String, GrpcFieldRule> keyRules;
    /**
     * Keeps configuration order, which decides which pattern wins when several match a key.
     */
    private final Map<Pattern, GrpcFieldRule> regexKeyRules;

    public GrpcMapTemplateRule(DataFormat<?> data,
                               GrpcSecurityConfiguration grpcConfiguration) throws ConfigValidationException {
        this.name = GrpcRuleSchemas.TEMPLATE_NAME.getValidValueFrom(data);
        this.keyType = GrpcRuleSchemas.MAP_KEY_FIELD_TYPE.getValidValueFrom(data);
        this.valueType = GrpcRuleSchemas.MAP_VALUE_FIELD_TYPE.getValidValueFrom(data);
        Map<String, GrpcFieldRule> configuredKeyRules = new LinkedHashMap<String, GrpcFieldRule>();
        Map<Pattern, GrpcFieldRule> configuredRegexKeyRules = new LinkedHashMap<Pattern, GrpcFieldRule>();

        readKeyRules(data, grpcConfiguration, configuredKeyRules, configuredRegexKeyRules);

        this.keyRules = Collections.unmodifiableMap(configuredKeyRules);
        this.regexKeyRules = Collections.unmodifiableMap(configuredRegexKeyRules);
    }

    @SuppressWarnings("unchecked")
    private void readKeyRules(@SuppressWarnings("rawtypes") DataFormat data,
                              GrpcSecurityConfiguration grpcConfiguration,
                              Map<String, GrpcFieldRule> rules,
                              Map<Pattern, GrpcFieldRule> regexRules) throws ConfigValidationException {
        // A missing or empty set of <key> children is rejected, so every template has at least one
        // rule.
        Collection<DataFormat> children = data.getAllChildAsFormat(TAG_KEY);
        if (children == null || children.isEmpty()) {
	        throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
		        TAG_KEY, null, "<map-template> must contain at least one <key>");
        }

        Set<String> configuredKeyNames = new HashSet<String>();
        for (@SuppressWarnings("rawtypes")
		DataFormat child : children) {
            String keyName = GrpcRuleSchemas.FIELD_NAME.getValidValueFrom(child);
            boolean isNameRegex = GrpcRuleSchemas.FIELD_NAME_REGEX.getValidValueFrom(child).booleanValue();
            // Patterns are matched against the key as text, so name-regex is refused unless the
            // map key type is String.
            if (isNameRegex && keyType != TypeDefinition.TYPE.STRING) {
                throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
                    "name-regex", Boolean.TRUE,
                    "name-regex is supported only when map key-type is String in <map-template> '" + name + "'");
            }
            // Duplicates are detected on the raw name text across literal and regex keys alike, so
            // the same text declared once as a pattern and once literally still clashes.
            if (!configuredKeyNames.add(keyName)) {
                throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
                    "name", keyName, "Duplicate key in <map-template> '" + name + "'");
            }

            // Normalize the key's type to the map value type before delegating checks to GrpcFieldRule.
            child.put("type", valueType.getName());
            // Because the type was just overwritten, a type given on a <key> itself is ignored,
            // and the change stays visible in the caller's data.
            @SuppressWarnings("unchecked")
            GrpcFieldRule keyRule = new GrpcFieldRule(child);
            if (isNameRegex) {
                // Compiled once at load so lookups reuse the Pattern; an invalid pattern fails the
                // whole template through compileKeyNamePattern.
                regexRules.put(compileKeyNamePattern(keyName), keyRule);
            }
            else {
                rules.put(keyName, keyRule);
            }
        }
    }

    private Pattern compileKeyNamePattern(String keyName) throws ConfigValidationException {
        try {
            return Pattern.compile(keyName);
        }
        catch (PatternSyntaxException e) {
            throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
                "name", keyName, "Invalid map key name regex in <map-template> '" + name + "'", e);
        }
    }

    String getName() {
        return name;
    }

    public TypeDefinition.TYPE getKeyType() {
        return keyType;
    }

    public GrpcFieldRule getKeyRule(String key) {
        // Exact names win over patterns: with literal "id" and pattern "i.*", key "id" gets the
        // literal rule while "ip" falls through to the pattern.
        GrpcFieldRule keyRule = keyRules.get(key);
        if (keyRule != null) {
            return keyRule;
        }
        for (Map.Entry<Pattern, GrpcFieldRule> regexKeyRule : regexKeyRules.entrySet()) {
            // matches() needs the whole key to fit, so "x-.*" matches "x-trace" but not
            // "ax-trace"; patterns are tried in configuration order, the first hit wins, and null
            // means no rule applies.
            if (regexKeyRule.getKey().matcher(key).matches()) {
                return regexKeyRule.getValue();
            }
        }
        return null;
    }
}
