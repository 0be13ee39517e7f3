/*
 * Wraps a core HttpRequest as the HttpAPIDefinition seen by the API firewall, adding per-request
 * state set by earlier stages. The read accessors return the base maps, or shared immutable empty
 * maps when a map is missing, so absent headers, cookies, parameters or files read as empty.
 * addParsedBodyParam and addParsedUploadedFile instead create and install the base map the first
 * time a value arrives. Validators record each name they vet in per-kind sets, which the matching
 * is-validated checks consult; header and cookie names match ignoring case, parameter names match
 * exactly. Body length and the input stream both derive from the stored body, whether it is a byte
 * array or a String.
 */
package com.zoho.security.api.http;

import com.zoho.security.api.WAFAppAPI;
import com.zoho.security.api.auth.SessionToken;
import com.zoho.security.api.auth.Token;
import com.zoho.security.api.auth.UserPrincipal;
import com.zoho.security.api.auth.WAFPrincipal;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.core.http.HttpRequest;
import com.zoho.security.core.type.UploadedFileItem;
import com.zoho.security.util.HttpMethod;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.error.GeneralException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The {@code HttpAPIRequest} augments a core {@link HttpRequest} with the 
 * API-firewall specific state. It implements the API definition contract while carrying the resolved
 * authenticated token, the matching application API descriptor, the Human (HIP) 
 * verification status, trace/client identity, and the registries the validation pipeline 
 * uses to record which parameters have been vetted.
 *
 * <p>The parsed accessors return the maps of the underlying request, substituting an
 * empty map where none is present.
 */
public class HttpAPIRequest extends HttpRequest implements HttpAPIDefinition
{
  /**
   * The prefix, in lower case, identifying a multipart form data request content type.
   */
  private static final String MULTIPART_PREFIX = "multipart/form-data";

  /**
   * The principal resolved for this request by the authentication layer.
   */
  private WAFPrincipal principal;

  /**
   * The authentication token resolved for this request.
   */
  private Token authenticatedToken;

  /**
   * The declarative API descriptor selected for this request.
   */
  private WAFAppAPI appAPI;

  /**
   * Whether this request passed Human (HIP) verification.
   */
  private boolean hipVerified;

  /**
   * The trace identifier associated with this request.
   */
  private String traceId;

  /**
   * The client identifier associated with this request.
   */
  private String clientId;

  /**
   * The header names that have already been validated, ignoring case.
   */
  private final Set<String> validatedHeaders = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

  /**
   * The cookie names that have already been validated, ignoring case.
   */
  private final Set<String> validatedCookies = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

  /**
   * The query parameter names that have already been validated.
   */
  private final Set<String> validatedQueryParams = new TreeSet<>();

  /**
   * The body parameter names that have already been validated.
   */
  private final Set<String> validatedBodyParams = new TreeSet<>();

  /**
   * The parameter names that have already been validated.
   */
  private final Set<String> validatedParams = new TreeSet<>();

  /**
   * The uploaded files that have already been validated, grouped by field name.
   */
  private final Map<String, List<UploadedFileItem>> validatedUploadedFiles = new LinkedHashMap<>();

  /**
   * Returns the principal resolved for this request.
   *
   * @return the principal
   */
  @Override
  public WAFPrincipal getRemoteUserPrincipal()
  {
    return principal;
  }

  /**
   * Sets the principal resolved for this request.
   *
   * @param principal the principal
   */
  public void setRemoteUserPrincipal(WAFPrincipal principal)
  {
    this.principal = principal;
  }

  /**
   * Returns the authentication token resolved for this request.
   *
   * @return the authenticated token
   */
  @Override
  public Token getAuthenticatedToken()
  {
    return authenticatedToken;
  }

  /**
   * Sets the authentication token resolved for this request.
   *
   * @param authenticatedToken the authenticated token
   */
  public void setAuthenticatedToken(Token authenticatedToken)
  {
    this.authenticatedToken = authenticatedToken;
  }

  /**
   * Returns the declarative API descriptor selected for this request.
   *
   * @return the matching application API
   */
  @Override
  public WAFAppAPI getAppAPI()
  {
    return appAPI;
  }

  /**
   * Sets the declarative API descriptor selected for this request.
   *
   * @param appAPI the matching application API
   */
  @Override
  public void setAppAPI(WAFAppAPI appAPI)
  {
    this.appAPI = appAPI;
  }

  /**
   * Returns whether the authenticated user holds the given role, determined from the 
   * user principal's role list; returns {@code false} for a null role, a non-user
   * principal, or a missing role list.
   *
   * @param roleName the role name
   * @return {@code true} if the user holds the role
   */
  @Override
  public boolean isUserAuthorized(String roleName)
  {
    // Only a UserPrincipal carries roles; a null principal or any other principal kind fails the
    // instanceof test, so it is never authorized for any role.
    if (roleName != null && principal instanceof UserPrincipal)
    {
      List<String> roles = ((UserPrincipal) principal).getRoles();
      // Matching uses List.contains, so it is exact and case-sensitive: roles ["admin"] match
      // "admin" but not "Admin".
      return roles != null && roles.contains(roleName);
    }

    return false;
  }

  /**
   * Returns whether this request is a write API. This is {@code true} unless the 
   * HTTP method is {@code GET} or {@code HEAD}.
   *
   * @return {@code true} for any non-read method
   */
  @Override
  public boolean isWriteAPI()
  {
    String method = getMethod();
    // Both comparisons ignore case, so "get" and "Head" count as reads. Any other method counts as
    // a write, including OPTIONS, an unknown verb and a null method, because
    // equalsIgnoreCase(null) is false.
    return !HttpMethod.GET.name().equalsIgnoreCase(method) && !HttpMethod.HEAD.name().equalsIgnoreCase(method);
  }

  /**
   * Returns whether this request is a web HTTP API, which is determined by a 
   * session authenticated token.
   *
   * @return {@code true} if the authenticated token is a session token
   */
  @Override
  public boolean isWebHttpAPI()
  {
    // A null token, or any token that is not a SessionToken, makes this false.
    return authenticatedToken instanceof SessionToken;
  }

  /**
   * Returns whether this request is a multipart form-data request, which is identified by 
   * a content type beginning with {@value #MULTIPART_PREFIX} (case-insensitive). A request with 
   * no content type is never multipart.
   *
   * @return {@code true} if the request is multipart
   */
  @Override
  public boolean isMultiPartRequest()
  {
    String contentType = getContentType();
    // The content type is lower-cased before the prefix test, so "Multipart/Form-Data; boundary=x"
    // matches.
    return contentType != null && StringUtil.toLowerCase(contentType).startsWith(MULTIPART_PREFIX);
  }

  /**
   * Returns the content length as measured from the request body.
   *
   * @return the request content length
   */
  @Override
  public long getContentLengthFromHeader()
  {
    // Gives the same value as getContentLength below, so it is zero when no body is stored.
    return getContentLength();
  }

  /**
   * Returns whether this request passed Human (HIP) verification.
   *
   * @return {@code true} if Human verification passed
   */
  @Override
  public boolean isHIPVerified()
  {
    return hipVerified;
  }

  /**
   * Sets whether this request has passed Human (HIP) verification.
   *
   * @param isHIPVerified {@code true} if Human verification passed
   */
  @Override
  public void setHIPVerified(boolean isHIPVerified)
  {
    this.hipVerified = isHIPVerified;
  }

  /**
   * Sets the trace identifier associated with this request.
   *
   * @param traceId the trace identifier
   */
  @Override
  public void setTraceId(String traceId)
  {
    this.traceId = traceId;
  }

  /**
   * Returns the trace identifier associated with this request.
   *
   * @return the trace identifier
   */
  public String getTraceId()
  {
    return traceId;
  }

  /**
   * Sets the client identifier associated with this request.
   *
   * @param clientId the client identifier
   */
  @Override
  public void setClientId(String clientId)
  {
    this.clientId = clientId;
  }

  /**
   * Returns the client identifier associated with this request.
   *
   * @return the client identifier
   */
  public String getClientId()
  {
    return clientId;
  }

  /**
   * Returns this request instance.
   *
   * @return this request
   */
  @Override
  public Object getValue()
  {
    // The definition's value is this same request object, not a copy of its body.
    return this;
  }

  /**
   * Returns the request body length in bytes, measured by the UTF-8 byte length of a 
   * textual body or the buffer length of a binary body; an absent body yields zero.
   *
   * @return the request body length in bytes
   */
  @Override
  public int getContentLength()
  {
    // Uses the non-throwing wrapper because this method declares no checked exceptions.
    Object body = requestBodyOrNull();
    if (body instanceof byte[])
    {
      return ((byte[]) body).length;
    }

    if (body instanceof String)
    {
      // Counts encoded bytes, not characters: "é" is one char but two UTF-8 bytes, so the body
      // "aé" gives 3.
      return ((String) body).getBytes(StandardCharsets.UTF_8).length;
    }

    // Any other body type also yields zero.
    return 0;
  }

  /**
   * Returns the raw request body as an input stream, over the UTF-8 bytes of a textual
   * body, the bytes of a binary body, or the inherited stream otherwise.
   *
   * @return an input stream over the request body
   * @throws IOException if the request body cannot be read
   */
  @Override
  public InputStream getInputStream() throws IOException
  {
    // Calls getRequestBody directly because this method may itself throw IOException.
    Object body = getRequestBody();
    if (body instanceof byte[])
    {
      return new ByteArrayInputStream((byte[]) body);
    }
    if (body instanceof String)
    {
      // Encodes with UTF-8, as getContentLength does, so for a String body the stream yields
      // exactly getContentLength bytes.
      return new ByteArrayInputStream(((String) body).getBytes(StandardCharsets.UTF_8));
    }
    // A null body, or any body that is neither a byte array nor a String, falls back to the
    // inherited stream.
    return super.getInputStream();
  }

  /**
   * Returns the request body, rethrowing a checked I/O failure as an
   * {@link IllegalStateException}.
   *
   * @return the request body, or {@code null} when absent
   */
  private Object requestBodyOrNull()
  {
    try
    {
      return getRequestBody();
    }
    catch (IOException impossible)
    {
      // Through this wrapper, getContentLength reports a body read failure as an unchecked
      // IllegalStateException.
      throw new IllegalStateException("an assembled request cannot fail to report its body", impossible);
    }
  }

  /**
   * Sets the request URI.
   *
   * @param uri the request URI
   */
  @Override
  public void setUri(String uri)
  {
    // Adds nothing to the inherited setUri.
    super.setUri(uri);
  }

  /**
   * Returns the value of the named request header, falling back to a lower-case lookup
   * when the requested name is non-null but yields no value.
   *
   * @param name the header name
   * @return the header value, or {@code null} if absent
   */
  @Override
  public String getHeader(String name)
  {
    String value = super.getHeader(name);
    // The exact name is tried first, and the lower-cased name only after a miss, e.g. "X-Trace"
    // and then "x-trace". A null name gets one lookup only.
    return value == null && name != null ? super.getHeader(StringUtil.toLowerCase(name)) : value;
  }

  /**
   * Returns the parsed header map, or an empty map when no headers are present.
   *
   * @return the parsed header map, never null
   */
  @Override
  public Map<String, String[]> getParsedHeaderMap()
  {
    // The empty map is immutable and not attached to the request, so adding to it fails. Entries
    // added to a present map land in the request itself.
    return orEmpty(getHeaderMap());
  }

  /**
   * Returns the parsed cookie map, or an empty map when no cookies are present.
   *
   * @return the parsed cookie map, never null
   */
  @Override
  public Map<String, String> getParsedCookies()
  {
    Map<String, String> cookies = getAllCookies();
    // Same rule as orEmpty, written inline because the values here are String rather than
    // String[].
    return cookies == null ? Collections.<String, String>emptyMap() : cookies;
  }

  /**
   * Returns the parsed query parameter map, or an empty map when absent.
   *
   * @return the parsed query parameter map, never null
   */
  @Override
  public Map<String, String[]> getParsedQueryParameterMap()
  {
    return orEmpty(getQueryParameterMap());
  }

  /**
   * Returns the parsed body parameter map, or an empty map when absent.
   *
   * @return the parsed body parameter map, never null
   */
  @Override
  public Map<String, String[]> getParsedBodyParameterMap()
  {
    return orEmpty(getBodyParameterMap());
  }

  /**
   * Returns the parsed combined parameter map, or an empty map when absent.
   *
   * @return the parsed combined parameter map, never null
   */
  @Override
  public Map<String, String[]> getParsedParameterMap()
  {
    return orEmpty(getParameterMap());
  }

  /**
   * Returns the parsed uploaded files grouped by field name, or an empty map when 
   * no files are present.
   *
   * @return the parsed uploaded files, never null
   * @throws GeneralException if the uploaded files cannot be retrieved
   */
  @Override
  public Map<String, List<UploadedFileItem>> getParsedUploadedFiles() throws GeneralException
  {
    Map<String, List<UploadedFileItem>> files = getUploadedFiles();
    // A null map becomes an immutable empty map, while a GeneralException from getUploadedFiles
    // passes straight through to the caller.
    return files == null ? Collections.<String, List<UploadedFileItem>>emptyMap() : files;
  }

  /**
   * Returns the parsed query string.
   *
   * @return the parsed query string, or {@code null} if absent
   */
  @Override
  public String getParsedQueryString()
  {
    return getQueryString();
  }

  /**
   * Returns all values of the named query parameter.
   *
   * @param paramName the query parameter name
   * @return the query parameter values, or {@code null} if absent
   */
  @Override
  public String[] getQueryParameterValues(String paramName)
  {
    // Reads the already-parsed map and does not re-parse the query string. A missing name gives
    // null, not an empty array.
    return getParsedQueryParameterMap().get(paramName);
  }

  /**
   * Returns the first value of the named query parameter.
   *
   * @param paramName the query parameter name
   * @return the first query parameter value, or {@code null} if absent
   */
  @Override
  public String getQueryParameter(String paramName)
  {
    // first turns an empty array into null too, so a parameter present with no values reads the
    // same as an absent one.
    return first(getQueryParameterValues(paramName));
  }

  /**
   * Returns all values of the named body parameter.
   *
   * @param paramName the body parameter name
   * @return the body parameter values, or {@code null} if absent
   */
  @Override
  public String[] getBodyParameterValues(String paramName)
  {
    return getParsedBodyParameterMap().get(paramName);
  }

  /**
   * Returns the first value of the named body parameter.
   *
   * @param paramName the body parameter name
   * @return the first body parameter value, or {@code null} if absent
   */
  @Override
  public String getBodyParameter(String paramName)
  {
    // Same lookup as getQueryParameter, over the body map instead.
    return first(getBodyParameterValues(paramName));
  }

  /**
   * Adds a parsed body parameter value, initializing the body parameter map when necessary 
   * and mirroring the value into the combined parameter map when present.
   *
   * @param fieldName the body field name
   * @param value the parameter value
   */
  @Override
  public void addParsedBodyParam(String fieldName, String value)
  {
    Map<String, String[]> body = getBodyParameterMap();
    // The new map is installed on the request, so later reads through getParsedBodyParameterMap
    // see it instead of the empty default.
    if (body == null)
    {
      body = new LinkedHashMap<>();
      setBodyParameterMap(body);
    }
    append(body, fieldName, value);

    Map<String, String[]> all = getParameterMap();
    // The combined map is updated only when it already exists and is never created here, so a
    // request without one keeps reporting an empty combined map.
    if (all != null)
    {
      // Appending to both maps keeps them in step: if each held ["1"] for "a", adding "2" leaves
      // ["1","2"] in both.
      append(all, fieldName, value);
    }
  }

  /**
   * Adds a parsed uploaded file under the given field name, creating the uploaded file 
   * map when necessary.
   *
   * @param fieldName the file field name
   * @param file the uploaded file item
   */
  @Override
  public void addParsedUploadedFile(String fieldName, UploadedFileItem file)
  {
    // Uses the unchecked wrapper because this method declares no checked exceptions.
    Map<String, List<UploadedFileItem>> files = uploadedFilesOrNull();
    if (files == null)
    {
      files = new LinkedHashMap<>();
      setUploadedFiles(files);
    }

    // Files under the same field accumulate in arrival order, in a list created the first time
    // that field is seen.
    files.computeIfAbsent(fieldName, name -> new ArrayList<UploadedFileItem>()).add(file);
  }

  /**
   * Records that a header has been validated. Only the name is registered; the value is ignored.
   *
   * @param headerName the header name
   * @param headerValue the header value
   */
  @Override
  public void addValidatedHeader(String headerName, String headerValue)
  {
    // The set ignores case, so recording "Content-Type" also makes
    // isValidatedHeader("content-type") true, and a repeated name is stored once. A null name
    // throws NullPointerException from the sorted set.
    validatedHeaders.add(headerName);
  }

  /**
   * Returns whether the named header has been validated.
   *
   * @param headerName the header name
   * @return {@code true} if the header has been validated
   */
  @Override
  public boolean isValidatedHeader(String headerName)
  {
    return validatedHeaders.contains(headerName);
  }

  /**
   * Records that a cookie has been validated. Only the name is registered; the value is ignored.
   *
   * @param cookieName the cookie name
   * @param cookieValue the cookie value
   */
  @Override
  public void addValidatedCookie(String cookieName, String cookieValue)
  {
    // As with headers, cookie names are compared ignoring case, so "SID" and "sid" count as the
    // same cookie.
    validatedCookies.add(cookieName);
  }

  /**
   * Returns whether the named cookie has been validated.
   *
   * @param cookieName the cookie name
   * @return {@code true} if the cookie has been validated
   */
  @Override
  public boolean isValidatedCookie(String cookieName)
  {
    return validatedCookies.contains(cookieName);
  }

  /**
   * Records that a query parameter has been validated. Only the name is registered; the value is ignored.
   *
   * @param paramName the query parameter name
   * @param paramValue the query parameter value
   */
  @Override
  public void addValidatedQueryParam(String paramName, String paramValue)
  {
    // Unlike headers and cookies, query names match exactly, so "id" and "ID" are tracked
    // separately.
    validatedQueryParams.add(paramName);
  }

  /**
   * Returns whether the named query parameter has been validated.
   *
   * @param paramName the query parameter name
   * @return {@code true} if the query parameter has been validated
   */
  @Override
  public boolean isQueryParamValidated(String paramName)
  {
    return validatedQueryParams.contains(paramName);
  }

  /**
   * Records that a body parameter has been validated. Only the name is registered; the value is ignored.
   *
   * @param paramName the body parameter name
   * @param paramValue the body parameter value
   */
  @Override
  public void addValidatedBodyParam(String paramName, String paramValue)
  {
    // Body names also match exactly, and are kept apart from query names: validating "id" here
    // does not mark the query parameter "id".
    validatedBodyParams.add(paramName);
  }

  /**
   * Returns whether the named body parameter has been validated.
   *
   * @param paramName the body parameter name
   * @return {@code true} if the body parameter has been validated
   */
  @Override
  public boolean isBodyParamValidated(String paramName)
  {
    return validatedBodyParams.contains(paramName);
  }

  /**
   * Records that a parameter has been validated. Only the name is registered; the value is ignored.
   *
   * @param paramName the parameter name
   * @param paramValue the parameter value
   */
  @Override
  public void addValidatedParam(String paramName, String paramValue)
  {
    // This set is separate from the query and body sets. Recording a name here marks neither of
    // them, and recording there does not mark this one.
    validatedParams.add(paramName);
  }

  /**
   * Returns whether the named parameter has been validated.
   *
   * @param paramName the parameter name
   * @return {@code true} if the parameter has been validated
   */
  public boolean isParamValidated(String paramName)
  {
    // Consults only the set filled by addValidatedParam.
    return validatedParams.contains(paramName);
  }

  /**
   * Records that an uploaded file has been validated, grouping it under the given field name.
   *
   * @param fieldName the file field name
   * @param file the uploaded file item
   */
  @Override
  public void addValidatedUploadedFile(String fieldName, UploadedFileItem file)
  {
    // Unlike the name sets, every file is kept, repeats included, in arrival order under its
    // field.
    validatedUploadedFiles.computeIfAbsent(fieldName, name -> new ArrayList<UploadedFileItem>()).add(file);
  }

  /**
   * Returns the validated uploaded files grouped by field name.
   *
   * @return an unmodifiable view of the validated uploaded files
   */
  public Map<String, List<UploadedFileItem>> getValidatedUploadedFiles()
  {
    // Only the outer map is read-only. The per-field lists inside are the live lists and keep
    // growing as more files are validated.
    return Collections.unmodifiableMap(validatedUploadedFiles);
  }

  /**
   * Returns the uploaded file map, rethrowing a checked failure as an
   * {@link IllegalStateException}.
   *
   * @return the uploaded file map, or {@code null} when absent
   */
  private Map<String, List<UploadedFileItem>> uploadedFilesOrNull()
  {
    try
    {
      return getUploadedFiles();
    }
    catch (GeneralException impossible)
    {
      // Lets addParsedUploadedFile stay free of checked exceptions; a retrieval failure surfaces
      // as IllegalStateException.
      throw new IllegalStateException("an assembled request cannot fail to report its uploaded files", impossible);
    }
  }

  /**
   * Returns the given map, or an empty map when it is null.
   *
   * @param map the map, possibly null
   * @return the given map, or an empty map
   */
  private static Map<String, String[]> orEmpty(Map<String, String[]> map)
  {
    // The returned empty map is immutable. It is only handed to readers and never reaches append,
    // which works on the request's own maps.
    return map == null ? Collections.<String, String[]>emptyMap() : map;
  }

  /**
   * Returns the first value of the given array, or {@code null} when the array is null 
   * or empty.
   *
   * @param values the value array, possibly null
   * @return the first value, or {@code null}
   */
  private static String first(String[] values)
  {
    // An empty array counts as absent: {} gives null, and {"x","y"} gives "x".
    return values == null || values.length == 0 ? null : values[0];
  }

  /**
   * Appends a value to the array mapped for the given field, creating a single-element 
   * array when none exists.
   *
   * @param map the target map
   * @param name the field name
   * @param value the value to append
   */
  private static void append(Map<String, String[]> map, String name, String value)
  {
    String[] existing = map.get(name);
    // A missing or empty array is replaced by a one-element array, so the result always holds at
    // least the new value.
    if (existing == null || existing.length == 0)
    {
      map.put(name, new String[] { value });
    }
    else
    {
      // Arrays are fixed size, so a new array one longer is built and stored in place of the old
      // one. For example, ["1","2"] plus "3" stores a new ["1","2","3"], and a caller still
      // holding the old array does not see "3".
      String[] extended = new String[existing.length + 1];
      System.arraycopy(existing, 0, extended, 0, existing.length);
      extended[existing.length] = value;
      map.put(name, extended);
    }
  }

  /**
   * Returns a concise representation identifying the request by method and path.
   *
   * @return the request representation
   */
  @Override
  public String toString()
  {
    // Shows only the class, method and path, e.g. "HttpAPIRequest[POST /api/items]"; headers, body
    // and tokens are left out.
    return getClass().getSimpleName() + "[" + getMethod() + " " + getPath() + "]";
  }
}
