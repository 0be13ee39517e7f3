/*
 * Stateless static helpers for the MCP layer. One helper walks a dot-separated path over a JSON
 * result, and a set of helpers classifies and parses the segments of a tool path. Other helpers
 * turn a page offset into an opaque base64url cursor and back, copy JSON fields, split
 * comma-separated values, and join description sentences. The tool-path helpers are meant to be
 * combined: check isEscapedLiteral and isParamSegment first, then call literalOf or paramNameOf as
 * the result dictates.
 */
package com.zoho.security.apisecurity.mcp.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zoho.security.mcp.error.McpProtocolException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public final class MCPUtil {
    private MCPUtil() {}


    /**
     * Reads values out of a JSON result by a dot-separated path. A leading {@code $} or {@code $.} root
     * anchor is accepted and ignored, and a {@code [*]} suffix on a segment matches every element of an
     * array:
     * <ul>
     *   <li>{@code $} or a blank path &rarr; the document root;</li>
     *   <li>{@code items} &rarr; the {@code items} member of an object result;</li>
     *   <li>{@code results[*]} &rarr; every element of that array (the returned list may hold several
     *       nodes).</li>
     * </ul>
     * A segment that does not resolve, or resolves to JSON {@code null}, yields an <em>empty</em> list.
     * @param result the result, may be {@code null}
     * @param path the dot-separated path, may be {@code null} (the whole result is the value)
     * @return the selected nodes; empty when {@code result} is {@code null} or the path does not resolve
     */
    public static List<JsonNode> eval(JsonNode result, String path) {
        // The list is the current frontier of matched nodes; each segment replaces it with the
        // children it reaches.
        List<JsonNode> current = new ArrayList<JsonNode>();
        if (result == null) {
            return current;
        }
        current.add(result);
        if (path == null) {
            return current;
        }

        // The anchors are stripped one at a time, so "$.items", "$items" and "items" all walk the
        // same single segment.
        String walk = path.trim();
        if (walk.startsWith("$")) {
            walk = walk.substring(1);
        }
        if (walk.startsWith(".")) {
            walk = walk.substring(1);
        }
        if (walk.isEmpty()) {
            return current;
        }

        // Empty segments, such as the gap in "a..b" or a trailing dot, are skipped rather than
        // failing the walk.
        for (String segment : walk.split("\\.")) {
            if (segment.isEmpty()) {
                continue;
            }
            boolean expand = segment.endsWith("[*]");
            // For "results[*]" the field is "results"; a bare "[*]" leaves an empty field, and
            // that expands the current node itself.
            String field = expand ? segment.substring(0, segment.length() - 3) : segment;
            List<JsonNode> next = new ArrayList<JsonNode>();
            for (JsonNode node : current) {
                // Jackson's get by name returns null on a missing member or on a non-object node,
                // so a field step over an array or scalar drops that node.
                JsonNode child = field.isEmpty() ? node : node.get(field);
                if (child == null || child.isMissingNode() || child.isNull()) {
                    continue;
                }
                if (expand) {
                    // A [*] step over something other than an array adds nothing, so that branch
                    // of the walk ends quietly.
                    if (child.isArray()) {
                        for (JsonNode element : child) {
                            next.add(element);
                        }
                    }
                } else {
                    next.add(child);
                }
            }
            current = next;
            // Once no node survives, later segments cannot match anything, so the empty list is
            // returned at once.
            if (current.isEmpty()) {
                return current;
            }
        }
        return current;
    }


    /**
     * Splits a tool path into its segments. A leading {@code /} yields a leading empty segment; a relative
     * path does not, keeping every declared segment.
     * @param path the tool path; {@code null} is treated as empty
     * @return the path segments
     */
    public static String[] splitPath(String path) {
        // The limit of -1 keeps trailing empty segments: "/a/b/" splits into "", "a", "b", "", and
        // a null path gives one empty segment.
        return (path == null ? "" : path).split("/", -1);
    }
    
    /**
     * A path parameter written as {@code :name}. The escaped form is handled by {@link #isEscapedLiteral}.
     * @param part a tool path segment
     * @return whether the segment is a {@code :name} parameter
     */
    public static boolean isParamSegment(String part) {
        // A lone ":" is not a parameter because the length must exceed one; an escaped "\:x" also
        // fails, since its first character is the backslash.
        return part.length() > 1 && part.charAt(0) == ':';
    }
    
    /**
     * A path segment escaped with a leading backslash ({@code \:name}) to stand for a literal {@code :name}
     * rather than a parameter.
     * @param part a tool path segment
     * @return whether the segment is an escaped literal
     */
    public static boolean isEscapedLiteral(String part) {
        return part.startsWith("\\:");
    }
    
    /**
     * Resolves a segment to its literal text: an escaped {@code \:name} drops the backslash, and any other
     * segment is returned unchanged.
     * @param part a tool path segment
     * @return the segment's literal text
     */
    public static String literalOf(String part) {
        return isEscapedLiteral(part) ? part.substring(1) : part;
    }
    
    /**
     * Derives the parameter name a {@code :name} segment captures: the leading {@code :} marker and, for a
     * catch-all, the trailing {@code *} are dropped. The caller must have verified the segment to be a
     * parameter (and not an escaped literal).
     * @param part a tool path segment the caller has verified to be a parameter
     * @return the parameter name
     */
    public static String paramNameOf(String part) {
        // ":id" yields "id" and ":rest*" yields "rest"; a segment of just ":*" passes
        // isParamSegment and yields an empty name.
        return isCatchAll(part) ? part.substring(1, part.length() - 1) : part.substring(1);
    }
    
    /**
     * Whether a segment ends with {@code *}, marking a catch-all parameter.
     * @param part a tool path segment
     * @return whether the segment is a catch-all
     */
    public static boolean isCatchAll(String part) {
        // Only the trailing star is checked, so the result is meaningful only for a segment
        // already known to be a parameter.
        return part.endsWith("*");
    }


    /**
     * Encodes a zero-based offset into an opaque pagination cursor (base64url, no padding).
     * @param offset the next page's first-tool index
     * @return the opaque cursor string
     */
    public static String encodeCursor(int offset) {
        // The offset's decimal text is encoded, so decodeCursor must parse the same decimal form
        // back.
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(Integer.toString(offset).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes an opaque pagination cursor back to a zero-based offset. An absent or empty cursor starts at
     * {@code 0}; a malformed, negative, or beyond-end cursor is rejected.
     * @param id the request id to echo on the error
     * @param cursor the client-supplied opaque cursor
     * @param size the total number of tools (an offset equal to {@code size} is the valid terminal page)
     * @return the zero-based offset to start the page at
     * @throws McpProtocolException for a cursor that does not decode to a valid offset
     */
    public static int decodeCursor(JsonNode id, String cursor, int size) throws McpProtocolException {
        if (cursor == null || cursor.isEmpty()) {
            return 0;
        }
        try {
            // A bad base64 string and non-numeric decoded text both raise
            // IllegalArgumentException, because NumberFormatException is a subclass, so one catch
            // covers both.
            int offset = Integer.parseInt(new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8));
            // An offset equal to size is accepted and marks the empty page past the last tool;
            // anything above size or below zero is rejected.
            if (offset < 0 || offset > size) {
                throw McpProtocolException.invalidCursor(id, cursor);
            }
            return offset;
        } catch (IllegalArgumentException malformed) {
            throw McpProtocolException.invalidCursor(id, cursor);
        }
    }

    /**
     * Copies one field from a source node into a digest, or leaves it unset when the source has no such
     * field.
     * @param digest the digest being built
     * @param source the source node
     * @param field the field name
     */
    public static void copyField(ObjectNode digest, JsonNode source, String field) {
        JsonNode value = source.get(field);
        // A member present with a JSON null value is a non-null node in Jackson, so it is copied;
        // only an absent member is skipped.
        if (value != null) {
            digest.set(field, value);
        }
    }


    /**
     * Splits a comma-separated value into an ordered list of trimmed, non-blank entries. The declared order
     * is preserved; a blank or {@code null} value yields an empty list.
     * @param value the comma-separated value, may be {@code null}
     * @return the ordered entries, possibly empty
     */
    public static List<String> parseCsv(String value) {
        if (value == null || value.trim().isEmpty()) {
            // The blank case returns an immutable shared list, while the other path returns a
            // fresh ArrayList, so callers must not modify the result.
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<String>();
        // Blank entries are dropped after trimming: " a, ,b " yields [a, b].
        for (String part : value.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Appends a (possibly {@code null}) sentence to a description base, separated by a single space. Only a
     * present sentence extends the description.
     * @param base the description body, may be {@code null} or empty
     * @param sentence the extension to append, may be {@code null} or empty
     * @return the extended body, or the {@code base} unchanged when there is no extension
     */
    public static String appendSentence(String base, String sentence) {
        if (sentence == null || sentence.isEmpty()) {
            return base;
        }
        // A null or empty base yields the sentence alone, otherwise a single space joins them, for
        // example "Lists users." and "Paged." give "Lists users. Paged.".
        return (base == null || base.isEmpty()) ? sentence : base + " " + sentence;
    }

}
