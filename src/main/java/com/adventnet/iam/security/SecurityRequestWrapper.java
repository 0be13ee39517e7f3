/*
 * The request as the security filter hands it to the application: a servlet request wrapper that
 * later carries the validated parameters. It also owns the framework's built-in default
 * parameters, the parameters every URL may opt into through allowed-default-params without
 * declaring them; applications declare further ones under <defaultparams>, which override
 * built-ins of the same name.
 */
package com.adventnet.iam.security;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

	/**
	 * The framework declares no default parameter of its own; every default parameter comes from
	 * an application's {@code <defaultparams>}.
	 */
	private static final Map<String, ParameterRule> DEFAULT_PARAMETERS = Collections.emptyMap();

	public SecurityRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	/**
	 * @return the built-in default parameters by name; never {@code null}
	 */
	public static Map<String, ParameterRule> getDefaultParameters() {
		return DEFAULT_PARAMETERS;
	}

	private ActionRule urlActionRule;

	/** @return the action rule the request was matched to, or null before URL validation */
	public ActionRule getURLActionRule() {
		return urlActionRule;
	}

	void setURLActionRule(ActionRule urlActionRule) {
		this.urlActionRule = urlActionRule;
	}

	/** @return true for a multipart/ request body */
	public boolean isMultipartRequest() {
		String contentType = getContentType();
		return contentType != null && contentType.toLowerCase(java.util.Locale.ROOT).startsWith("multipart/");
	}

	/** Parses the multipart parameters; part of the HTTP pipeline that is not written yet, so the request is rejected. */
	public void initMultipartParams() {
		throw new IAMSecurityException(SecurityFilter.HTTP_PIPELINE_UNAVAILABLE);
	}
}
