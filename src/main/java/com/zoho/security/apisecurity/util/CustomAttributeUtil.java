/*
 * Handles custom attributes in three forms: declared `c-` names, stored `C_` keys in a data
 * format, and unprefixed in-memory names. `mapAttributes` turns declared names into in-memory
 * names, `read` turns stored keys into in-memory names, and `write` turns in-memory names back
 * into stored keys. Every accepted name passes through `requireName`, and both readers return a
 * sorted map, or an immutable empty map when nothing matched.
 */
package com.zoho.security.apisecurity.util;

import com.zoho.security.apisecurity.constant.APIContractConstant;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.config.ConfigData;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.XMLDataFormat;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Custom attributes: declared as {@code c-<name>} members, stored in a data format under
 * {@code C_<name>} keys, and kept in memory under the unprefixed name.
 */
public final class CustomAttributeUtil {

    /**
     * Prefix of declared names; stored keys use `C_` instead.
     */
    private static final String USER_PREFIX = "c-";

    private CustomAttributeUtil() {
        // utility class
    }

    /**
     * Collects the {@code c-} prefixed attributes, keyed by their unprefixed name, refusing
     * non-conforming names. A {@code null} value maps to an empty string.
     *
     * @param attributes
     *            attributes keyed by declared name, or {@code null}
     * @param declaringField
     *            the field the attributes came from, for the diagnostic
     * @return the custom attributes keyed by the unprefixed name, empty when there are none
     * @throws APISecConfigInitializationException
     *             when a name is not valid
     */
    public static Map<String, String> mapAttributes(final Map<String, String> attributes, final String declaringField)
            throws APISecConfigInitializationException {
        // A `null` or empty input returns an immutable empty map, never `null`.
        if (attributes == null || attributes.isEmpty()) {
            return Collections.emptyMap();
        }

        // A `TreeMap` keeps the attributes sorted by name, so iteration and any later `write` run
        // in a fixed order.
        final Map<String, String> mapped = new TreeMap<>();
        for (final Map.Entry<String, String> entry : attributes.entrySet()) {
            final String key = entry.getKey();
            // Keys without the prefix, and `null` keys, are ordinary attributes and are skipped
            // silently.
            if (key == null || !key.startsWith(USER_PREFIX)) {
                continue;
            }

            final String name = key.substring(USER_PREFIX.length());
            // The diagnostic shows the full declared key while the check runs on the name without
            // its prefix.
            final String canonical = requireName(name, key, declaringField);

            mapped.put(canonical, entry.getValue() == null ? "" : entry.getValue());
        }
        // An input with no custom keys gives the same immutable empty map as an empty input.
        return mapped.isEmpty() ? Collections.emptyMap() : mapped;
    }

    /**
     * Reads the {@code C_} prefixed custom attributes out of a data tree, keyed by their
     * unprefixed, lower-cased name.
     *
     * @param configData
     *            the bound data tree, possibly {@code null}
     * @return the custom attributes keyed by the unprefixed name, empty when there are none
     * @throws APISecConfigInitializationException
     *             when a key is not in canonical form, names an invalid attribute, or its value is
     *             not a string
     */
    public static Map<String, String> read(final ConfigData configData)
            throws APISecConfigInitializationException {
        // A missing tree and a tree without data are treated alike and give no attributes.
        final DataFormat<?> data = configData == null ? null : configData.getData();
        if (data == null) {
            return Collections.emptyMap();
        }

        final Map<String, String> mapped = new TreeMap<>();
        final Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // The prefix match is case-sensitive, so a lower-case `c_` key is skipped, not
            // refused.
            if (key == null || !key.startsWith("C_")) {
                continue;
            }

            final String name = modelName(key.substring("C_".length()), key);

            // A non-string value is refused instead of being converted.
            final String value = data.getString(key);
            if (value == null) {
                throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                        "Custom attribute '" + key + "' must carry a string value");
            }

            mapped.put(name, value);
        }
        return mapped.isEmpty() ? Collections.emptyMap() : mapped;
    }

    /**
     * Writes custom attributes under {@code C_} prefixed, read-key normalized keys.
     *
     * @param data
     *            the format to write in, mutated in place
     * @param attributes
     *            unprefixed names keyed to their values, or {@code null}
     */
    public static void write(final DataFormat<?> data, final Map<String, String> attributes) {
        if (attributes == null || attributes.isEmpty()) {
            return;
        }

        for (final Map.Entry<String, String> entry : attributes.entrySet()) {
            data.put("C_" + XMLDataFormat.normalizeReadKey(entry.getKey()), entry.getValue());
        }
    }

    private static String modelName(final String name, final String wireKey)
            throws APISecConfigInitializationException {

        // Underscores become hyphens, so a stored suffix `MY_ATTR` becomes the in-memory name
        // `my-attr`.
        final String lowerCased = StringUtil.toLowerCase(name).replace('_', '-');
        final String canonical = XMLDataFormat.normalizeReadKey(lowerCased);
        // The stored suffix must be exactly what `normalizeReadKey` produces from its own
        // lower-cased, hyphenated form; any other spelling is refused so that XML and JSON stay in
        // step.
        if (!canonical.equals(name)) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                    "Custom attribute '" + wireKey + "' is not spelled in the canonical form 'C_" + canonical
                            + "', so it would not survive a round trip between XML and JSON");
        }
        // The lower-cased, hyphenated name is what gets kept, not the normalized wire form.
        return requireName(lowerCased, wireKey, null);
    }

    /**
     * Returns the name unchanged when it passes, so callers can assign the result directly.
     */
    private static String requireName(final String name, final String wireKey, final String declaringField)
            throws APISecConfigInitializationException {
        try {
            // Validation uses the `CUSTOM_ATTRIBUTE_NAME` rule, and its failure is rethrown as an
            // initialization error with the cause attached.
            APIContractConstant.CUSTOM_ATTRIBUTE_NAME.ensureValid(wireKey, name);
        } catch (final ConfigValidationException e) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                    "Custom attribute '" + wireKey + "'" + (declaringField == null ? "" : " on " + declaringField)
                            + " must be named 'c-[a-z0-9]+(-[a-z0-9]+)*': "
                            + e.getMessage(),
                    e);
        }
        return name;
    }
}
