/*
 * Turns an MCP tool call's JSON arguments into an HTTP API request, so the call can be handled
 * like an ordinary HTTP request. The constructor first checks the arguments against the tool's
 * input schema. It then copies the caller's address and headers from the incoming request, and
 * builds the method, path and URI from the tool's key, putting path arguments into both a raw path
 * and a percent-encoded URI. Other arguments become parameters, placed in a form body or the query
 * string. Parameters come in a fixed order: pinned action pair, arguments, incoming query pairs,
 * then hidden defaults, and the last two skip names already set.
 */
package com.zoho.security.apisecurity.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.security.api.http.HttpAPIRequest;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.apisecurity.http.HttpAPIPathSegment;
import com.zoho.security.apisecurity.mcp.config.HttpAPIMcpTool;
import com.zoho.security.mcp.error.McpToolCallErrorCode;
import com.zoho.security.mcp.error.McpToolCallException;
import com.zoho.security.util.HttpMethod;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.json.JacksonLibrary;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * HTTP API request rebuilt from the arguments of an MCP tool call.
 */
public final class HttpAPIMcpToolCallRequest extends HttpAPIRequest {
    
    /**
     * Shared zero-length body, used whenever no form pair is built, so the constructor always sets
     * some body.
     */
    private static final byte[] EMPTY_BODY = new byte[0];
    
    private final HttpAPIMcpTool tool;
    /**
     * After validateArguments this is an object, a null node or a missing node; fieldNames on the
     * last two yields nothing, so they act as no arguments.
     */
    private final JsonNode arguments;
    
    public HttpAPIMcpToolCallRequest(HttpAPIDefinition incoming, HttpAPIMcpTool tool, JsonNode arguments)
            throws McpToolCallException {
        this.tool = tool;
        this.arguments = arguments;
        // Runs before any request state is set, so a bad call fails early; it reads the tool and
        // arguments fields, which is why those are assigned first.
        validateArguments();
        copyCallerFrom(incoming);
        // The upper-cased method is both stored and passed to HttpMethod.isBodySupported below.
        String method = StringUtil.toUpperCase(tool.getKey().getMethod());
        setMethod(method);
        String declaredPath = tool.getKey().getPath();
        // With no path params the declared path serves as both path and URI. Otherwise the path
        // gets raw values and the URI gets encoded ones: a value "a b" shows as "a b" in the path
        // and "a%20b" in the URI.
        if (tool.getPathParams().isEmpty()) {
            setPath(declaredPath);
            setUri(declaredPath);
        }
        else {
            StringBuilder decoded = new StringBuilder(declaredPath.length() + 16);
            StringBuilder encoded = new StringBuilder(declaredPath.length() + 16);
            resolvePathParams(decoded, encoded);
            setPath(decoded.toString());
            setUri(encoded.toString());
        }
        Map<String, String[]> parameters = new LinkedHashMap<>();
        StringBuilder query = new StringBuilder();
        StringBuilder form = new StringBuilder();
        String actionParamName = tool.getPinnedActionParamName();
        // The pinned action pair is written first, so it always leads the query string;
        // passthrough and hidden-default pairs with the same name are later skipped because the
        // name is already in the map.
        if (actionParamName != null) {
            String actionParamValue = tool.getPinnedActionParamValue();
            parameters.put(actionParamName, new String[]{actionParamValue});
            appendPair(query, actionParamName, actionParamValue);
        }
        // Null values are skipped, path params are skipped because they are already in the path,
        // and a null from argumentText (an empty split array) is skipped too.
        Iterator<String> names = arguments.fieldNames();
        while (names.hasNext()) {
            String argumentName = names.next();
            JsonNode value = arguments.get(argumentName);
            if(value == null || value.isNull()) {
                continue;
            }
            HttpAPIMcpTool.Location location = tool.locate(argumentName);
            if(location == HttpAPIMcpTool.Location.PATH_PARAM) {
                continue;
            }
            String text = argumentText(argumentName, value);
            if(text == null) {
                continue;
            }
            parameters.put(argumentName, new String[]{text});
            // A body argument goes into the form only if the method allows a body; for a method
            // without one it falls back to the query string.
            if(location == HttpAPIMcpTool.Location.BODY && HttpMethod.isBodySupported(method)) {
                appendPair(form, argumentName, text);
            } else {
                appendPair(query, argumentName, text);
            }
        }
        // Passthrough pairs come after the arguments and hidden defaults come last, so neither can
        // replace a value set earlier; defaults only fill gaps.
        appendPassthroughQuery(incoming, parameters, query);
        appendHiddenDefaults(method, parameters, query, form);
        setParameterMap(parameters);
        // Stored as null rather than an empty string when nothing was appended.
        setQueryString(query.length() == 0 ? null : query.toString());
        // A non-empty form becomes a UTF-8 body with a form-urlencoded content type; an empty form
        // leaves the content type unset here.
        if(form.length() == 0) {
            setRequestBody(EMPTY_BODY);
        } else {
            setRequestBody(form.toString().getBytes(StandardCharsets.UTF_8));
            setContentType("application/x-www-form-urlencoded");
        }
    }
    
    public HttpAPIMcpTool getTool() {
        return this.tool;
    }
    
    /**
     * Copies the remote address and every header except the content-describing and "mcp-" ones,
     * because the body is rebuilt here; headers with a null value array are dropped.
     */
    private void copyCallerFrom(HttpAPIDefinition incoming) {
        setRemoteAddr(incoming.getRemoteAddr());
        Map<String, String[]> headers = incoming.getHeaderMap();
        if(headers != null) {
            headers.forEach((name, values) -> {
                if(isMCPRequestContentHeaders(name)) {
                    return;
                }
                if(values != null) {
                    addHeader(name, values);
                }
            });
        }
    }
    
    /**
     * Names match without regard to case; the prefix check works on the lower-cased name, so
     * "Mcp-Session-Id" is dropped as well.
     */
    private static boolean isMCPRequestContentHeaders(String name) {
        return "content-type".equalsIgnoreCase(name) || "content-length".equalsIgnoreCase(name)
            || "Transfer-Encoding".equalsIgnoreCase(name) || StringUtil.toLowerCase(name).startsWith("mcp-");
    }
    
    /**
     * Splits the raw incoming query on '&'. A pair with no '=' gets an empty value, so "debug&x=1"
     * yields debug="" and x="1". Names already present are skipped, so for "a=1&a=2" only a=1 is
     * kept. Names and values are decoded here and encoded again by appendPair.
     */
    private static void appendPassthroughQuery(HttpAPIDefinition incoming, Map<String, String[]> parameters,
                                               StringBuilder query) {
        String incomingQuery = incoming.getQueryString();
        if(incomingQuery == null || incomingQuery.isEmpty()) {
            return;
        }
        for (String pair : incomingQuery.split("&")) {
            if(pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = urlDecode(equals < 0 ? pair : pair.substring(0, equals));
            if(name.isEmpty() || parameters.containsKey(name)) {
                continue;
            }
            String value = equals < 0 ? "" : urlDecode(pair.substring(equals + 1));
            parameters.put(name, new String[]{value});
            appendPair(query, name, value);
        }
    }
    
    /**
     * Each hidden default fills a name only if no earlier source set it, and is routed to form or
     * query by the same rule as arguments.
     */
    private void appendHiddenDefaults(String method, Map<String, String[]> parameters, StringBuilder query, StringBuilder form) {
        for (Map.Entry<String, String> hidden : tool.getHiddenParamDefaults().entrySet()) {
            String name = hidden.getKey();
            if(parameters.containsKey(name)) {
                continue;
            }
            String value = hidden.getValue();
            parameters.put(name, new String[]{value});
            if(tool.locate(name) == HttpAPIMcpTool.Location.BODY && HttpMethod.isBodySupported(method)) {
                appendPair(form, name, value);
            } else {
                appendPair(query, name, value);
            }
        }
    }
    
    /**
     * URLDecoder throws IllegalArgumentException on a bad escape such as "%zz", and the raw token
     * is then used as it is. Note that decoding also turns '+' into a space.
     */
    private static String urlDecode(String token) {
        try {
            return URLDecoder.decode(token, StandardCharsets.UTF_8);
        }
        catch (RuntimeException notEncoded) {
            return token;
        }
    }
    
    /**
     * Checks that every supplied name is in the schema properties and every required name is
     * present and not null; {"id": null} fails when "id" is required.
     */
    private void validateArguments() throws McpToolCallException {
        if(!arguments.isMissingNode() && !arguments.isNull() && !arguments.isObject()) {
            throw new McpToolCallException(McpToolCallErrorCode.ARGUMENTS_NOT_AN_OBJECT, "'arguments' must be a JSON object");
        }
        Map<String, ?> advertised = tool.getInputSchema().getProperties();
        Iterator<String> names = arguments.fieldNames();
        while (names.hasNext()) {
            String argumentName = names.next();
            if(!advertised.containsKey(argumentName)) {
                throw new McpToolCallException(McpToolCallErrorCode.UNKNOWN_ARGUMENT, "Unknown argument '" + argumentName + "' for tool '" + tool.getName() + "'");
            }
        }
        List<String> required = tool.getInputSchema().getRequired();
        for (String name : required) {
            JsonNode value = arguments.path(name);
            if(value.isMissingNode() || value.isNull()) {
                throw new McpToolCallException(McpToolCallErrorCode.MISSING_REQUIRED_ARGUMENT, "Missing required argument '" + name + "' for tool '" + tool.getName() + "'");
            }
        }
    }
    
    private void resolvePathParams(StringBuilder decoded, StringBuilder encoded) throws McpToolCallException {
        List<HttpAPIPathSegment> segments = tool.getKey().getPathSegments();
        // An optional leading path param whose argument is missing or null is removed from the
        // path. The removal works on a copy, so the list returned by getPathSegments is left
        // untouched.
        Optional<String> leftOut = tool.getOptionalLeadingPathParam().filter(name -> arguments.path(name).isMissingNode() || arguments.path(name).isNull());
        if(leftOut.isPresent()) {
            segments = new ArrayList<>(segments);
            segments.removeIf(pathSegment -> leftOut.get().equals(pathSegment.getParamName()));
        }
        // Segments are joined with '/' only between them, identically in both builders.
        for (int i=0;i<segments.size();i++) {
            if(i > 0) {
                decoded.append('/');
                encoded.append('/');
            }
            HttpAPIPathSegment segment = segments.get(i);
            if(segment.isParameter()) {
                appendPathValue(segment.getParamName(), segment.isCatchAll(), arguments, decoded, encoded);
            }
            else {
                decoded.append(segment.getValue());
                encoded.append(segment.getValue());
            }
        }
    }
    
    /**
     * A missing argument is not a value node, so it fails here with NON_SCALAR_PATH_VALUE; an
     * array is allowed only if the param has a split delimiter.
     */
    private void appendPathValue(String name, boolean catchAll, JsonNode arguments, StringBuilder decoded, StringBuilder encoded) throws McpToolCallException {
        JsonNode value = arguments.path(name);
        boolean splitItems = value.isArray() && tool.getSplitDelimiter(name) != null;
        if((!value.isValueNode() || value.isNull()) && !splitItems) {
            throw new McpToolCallException(McpToolCallErrorCode.NON_SCALAR_PATH_VALUE, "Path argument '" + name + "' must be a string, number or boolean");
        }
        // An empty split array makes argumentText return null; Objects.toString turns that into
        // "", which the empty check then rejects.
        String text = splitItems ? Objects.toString(argumentText(name, value), "") : value.asText();
        if(text.isEmpty()) {
            throw new McpToolCallException(McpToolCallErrorCode.UNSAFE_PATH_VALUE, "Path argument '" + name + "' must not be empty");
        }
        for (int i=0;i<text.length();i++) {
            char c = text.charAt(i);
            // Checked on the raw text; '/' is allowed only in a catch-all param.
            if(c < 0x20 || c == '\\' || c == ';' || c == '?' || c == '#') {
                throw new McpToolCallException(McpToolCallErrorCode.UNSAFE_PATH_VALUE, "Path argument '" + name + "' must not contain control characters or '\\', ';', '?', '#'");
            }
            if(c == '/' && !catchAll) {
                throw new McpToolCallException(McpToolCallErrorCode.UNSAFE_PATH_VALUE, "Path argument '" + name + "' must be a single path segment and must not contain '/'");
            }
        }
        // The decoded path takes the raw text. A plain param is checked as one piece and encoded
        // as a whole.
        decoded.append(text);
        if(!catchAll) {
            checkPathPiece(name, text);
            encoded.append(encodeSegment(text));
            return;
        }
        // catch-all では '/' で区切った各 piece を個別に検査・encode する。
        String[] pieces = text.split("/", -1);
        // A split limit of -1 keeps trailing empty strings, so "a/" and "a//b" each yield an empty
        // piece that checkPathPiece rejects, and "a/../b" is rejected for "..".
        for (int i=0;i<pieces.length;i++) {
            checkPathPiece(name, pieces[i]);
            if(i > 0) {
                encoded.append('/');
            }
            encoded.append(encodeSegment(pieces[i]));
        }
    }
    
    /** 空・'.'・'..' の path segment を拒否する。 */
    private static void checkPathPiece(String name, String piece) throws McpToolCallException {
        // A plain param's text is already known to be non-empty, so this check matters mainly for
        // catch-all pieces.
        if(piece.isEmpty()) {
            throw new McpToolCallException(
                McpToolCallErrorCode.UNSAFE_PATH_VALUE, "Path argument '" + name + "' must not contain empty path segments");
        }
        if(".".equals(piece) || "..".equals(piece)) {
            throw new McpToolCallException(McpToolCallErrorCode.UNSAFE_PATH_VALUE, "Path argument '" + name + "' must not contain '.' or '..' segments");
        }
    }
    
    /** path segment 用に encode する (空白は '+' ではなく '%20')。 */
    private static String encodeSegment(String value) {
        // A literal '+' is first encoded to "%2B", so only spaces are affected by the replace:
        // "a+b c" becomes "a%2Bb+c" and then "a%2Bb%20c".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
    
    /**
     * With a delimiter of ',', the array ["x",2,true] joins to "x,2,true". Items that are empty,
     * null, non-scalar, or contain ',' (such as "a,b") are rejected. An empty array returns null
     * so the caller can skip it; anything else goes to convertToText.
     */
    private String argumentText(String argumentName, JsonNode value) throws McpToolCallException {
        Character delimiter = tool.getSplitDelimiter(argumentName);
        if(delimiter != null && value.isArray()) {
            if(value.size() == 0) {
                return null;
            }
            StringBuilder joined = new StringBuilder();
            for (int i=0;i<value.size();i++) {
                JsonNode item = value.get(i);
                String text = item.isValueNode() && !item.isNull() ? item.asText() : "";
                if(text.isEmpty() || text.indexOf(delimiter.charValue()) >= 0) {
                    throw new McpToolCallException(McpToolCallErrorCode.INVALID_SPLIT_ITEM, "Item " + (i + 1) + " of '" + argumentName + "' must be a non-empty string, number or boolean " + "without '" + delimiter + "'; send each value as its own item");
                }
                if(i > 0) {
                    joined.append(delimiter.charValue());
                }
                joined.append(text);
            }
            return joined.toString();
        }
        return convertToText(argumentName, value);
    }
    
    /**
     * Arrays and objects that reach this point are written as JSON text by JacksonLibrary.MAPPER,
     * so [1,2] is sent as the string "[1,2]".
     */
    private static String convertToText(String argumentName, JsonNode value) throws McpToolCallException {
        if(value.isValueNode()) {
            // JSON の引用符を付けずに値そのものを使う。
            return value.asText();
        }
        try {
            return JacksonLibrary.MAPPER.writeValueAsString(value);
        }
        catch (JsonProcessingException e) {
            throw new McpToolCallException(McpToolCallErrorCode.UNSERIALIZABLE_ARGUMENT, "Argument '" + argumentName + "' could not be serialized: " + e.getOriginalMessage(), e);
        }
    }
    
    /**
     * Name and value are form-encoded as UTF-8, so a space becomes '+'; '&' is added only between
     * pairs.
     */
    private static void appendPair(StringBuilder target, String name, String value) {
        if(target.length() > 0) {
            target.append('&');
        }
        target.append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }
    
    @Override
    public String toString() {
        // Shows the encoded URI, not the decoded path.
        return "HttpAPIMcpToolCallRequest[" + tool.getName() + " -> " + getMethod() + " " + getURI() + "]";
    }
}
