/*
 * Writes literals, descriptions and wrapped lists into a `DataFormat` so that XML and other
 * formats hold the same content in the shape each expects. XML puts a literal in element text and
 * a description in a child element, while other formats use `VALUE` and `DESCRIPTION` keys.
 * Separate helpers join and split comma-separated lists, with backslash escaping so that values
 * containing commas survive a round trip.
 */
package com.zoho.security.apisecurity.util;

import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;
import com.zoho.security.util.format.XMLDataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Small helpers for writing property documentation through a {@link DataFormat}, so that XML
 * and non-XML formats carry the same content.
 */
public final class APIContractDataUtil {

    private APIContractDataUtil() {
        // utility class
    }

    /**
     * Copies an XML element's non-blank text content into its {@code VALUE} attribute, unless
     * that attribute is already set. Other formats are returned unchanged.
     *
     * @param datafmt
     *            the reservoir written to
     * @return the same reservoir, for chaining
     */
    public static DataFormat<?> hoistLiteral(final DataFormat<?> datafmt) {
        // Formats other than XML already keep literals under `VALUE`, so they pass through
        // untouched.
        if (datafmt instanceof XMLDataFormat) {
            final XMLDataFormat xmlFmt = (XMLDataFormat) datafmt;

            final Element root = xmlFmt.getOriginal();
            // The attribute name goes through the format's write-key normalization, so it is
            // spelled the way this format writes keys.
            final String valueKey = xmlFmt.normalizeWriteKey("VALUE");
            final String textContent = root.getTextContent();

            // An existing attribute wins, and whitespace-only text is not copied; the text itself
            // is copied untrimmed.
            if (!root.hasAttribute(valueKey) && textContent != null && !textContent.trim().isEmpty()) {
                root.setAttribute(valueKey, textContent);
            }
        }
        return datafmt;
    }

    /**
     * Writes a literal: as text content of an XML element, or under {@code VALUE} otherwise.
     * A {@code null} literal writes nothing.
     *
     * @param datafmt
     *            the reservoir written to
     * @param literal
     *            the literal to write, or {@code null} to write nothing
     */
    public static void putLiteral(final DataFormat<?> datafmt, final String literal) {
        if (literal == null) {
            return;
        }

        if (datafmt instanceof XMLDataFormat) {
            final XMLDataFormat xmlFmt = (XMLDataFormat) datafmt;
            final Element root = xmlFmt.getOriginal();

            // For a DOM element, `setTextContent` replaces all of the element's existing children
            // with a single text node.
            root.setTextContent(literal);
        } else {
            // Non-XML formats use the same `VALUE` key that `hoistLiteral` fills in for XML.
            datafmt.put("VALUE", literal);
        }
    }

    /**
     * Writes a description. An XML reservoir gets a {@code DESCRIPTION} child element holding the
     * text; any other format gets a plain {@code DESCRIPTION} value.
     *
     * @param datafmt
     *            the reservoir written to
     * @param description
     *            the description, or {@code null} to write nothing
     * @param format
     *            the factory for the child element, when the reservoir is XML
     */
    public static void putDescription(final DataFormat<?> datafmt, final String description,
            final FormatFactory format) {
        if (description == null) {
            return;
        }

        // Non-XML formats get the description as a flat value, with no child element.
        if (!(datafmt instanceof XMLDataFormat)) {
            datafmt.put("DESCRIPTION", description);
            return;
        }

        // The child is itself XML-shaped, so `putLiteral` places the description as its text
        // content.
        final DataFormat<?> child = format.newInstance("DESCRIPTION");
        putLiteral(child, description);

        datafmt.putChildViaFormat("DESCRIPTION", child);
    }

    /**
     * Writes entries under a wrapper key, and nothing at all for an empty or absent list.
     *
     * @param parent
     *            the reservoir written to
     * @param wrapper
     *            the wrapper key
     * @param entry
     *            the key the entries are stored under within the wrapper
     * @param entries
     *            the entries, or {@code null} to write nothing
     * @param format
     *            the factory for the wrapper
     */
    public static void putWrapper(final DataFormat<?> parent, final String wrapper, final String entry,
            final List<DataFormat> entries, final FormatFactory format) {
        // No wrapper is created for an empty list, so no empty wrapper element or key appears.
        if (entries == null || entries.isEmpty()) {
            return;
        }

        final DataFormat<?> wrapperFmt = format.newInstance(wrapper);
        // All entries are stored under the single `entry` key inside the wrapper, and the wrapper
        // is then attached to the parent under `wrapper`.
        wrapperFmt.putChildViaFormat(entry, entries);

        parent.putChildViaFormat(wrapper, wrapperFmt);
    }

    /**
     * Escapes backslashes and commas in each value and joins them all with commas.
     *
     * @param values
     *            the values to join
     * @return the joined, escaped string
     */
    public static String joinEscapedCSV(final Collection<String> values) {
        final StringBuilder escapedValue = new StringBuilder();

        for (final String value : values) {
            if (escapedValue.length() > 0) {
                escapedValue.append(',');
            }

            // Backslashes are doubled before commas are escaped; in the other order, the backslash
            // added before each comma would itself be doubled. For example, `a,b\c` becomes
            // `a\,b\\c`.
            escapedValue.append(value.replace("\\", "\\\\").replace(",", "\\,"));
        }

        return escapedValue.toString();
    }

    /**
     * Joins enumeration values with commas, escaping a comma inside a value with a backslash.
     *
     * @param values
     *            the enumeration values
     * @return the joined, escaped form
     */
    public static String joinEnum(final Collection<String> values) {
        final StringBuilder encoded = new StringBuilder();

        for (final String value : values) {
            if (encoded.length() > 0) {
                encoded.append(',');
            }

            // Only commas are escaped here; backslashes are copied as they are.
            encoded.append(value.replace(",", "\\,"));
        }

        return encoded.toString();
    }

    /**
     * Splits a string written by {@link #joinEscapedCSV(Collection)}.
     *
     * <p>A backslash takes the following character literally; an unescaped comma ends an entry.</p>
     *
     * @param csv
     *            the joined string
     * @return the entries, or an empty list for {@code null}
     */
    public static List<String> splitEscapedCSV(final String csv) {
        if (csv == null) {
            return Collections.emptyList();
        }

        final List<String> entries = new ArrayList<>();
        StringBuilder entry = new StringBuilder();

        // For example, `a\,b,c` yields `a,b` and `c`, and `a,,b` yields three entries with an
        // empty middle one.
        for (int i = 0; i < csv.length(); i++) {
            final char c = csv.charAt(i);

            // A backslash as the last character has nothing after it, so it is kept as a literal
            // backslash.
            if (c == '\\' && i + 1 < csv.length()) {
                entry.append(csv.charAt(++i));
            } else if (c == ',') {
                entries.add(entry.toString());
                entry = new StringBuilder();
            } else {
                entry.append(c);
            }
        }

        // The final entry is always added, so an empty string yields one empty entry, not an empty
        // list.
        entries.add(entry.toString());
        return entries;
    }
}
