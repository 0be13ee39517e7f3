/*
 * Builds a fixed description of one response status from its XML element. It holds the status
 * value, the description text and its reference, an optional body rule with its content type, and
 * header rules keyed by parameter name. All parsing happens once in the constructor, and the
 * getters only return what it stored.
 */
package com.adventnet.iam.security;

import com.zoho.security.util.StringUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public final class ResponseStatusRule {
	private final String              value;
	private final Map<String,ParameterRule> headers;
	private final String              description;
	private final String              descriptionRef;
	private final ParameterRule       body;
	private final String              bodyContentType;
	
	ResponseStatusRule (Element elem) {
		this.value           = elem.getAttribute("value");
		this.description     = elem.getAttribute("description");
		this.descriptionRef  = StringUtil.emptyToNull(elem.getAttribute("description-ref"));
		
		Element body = RuleSetParser.getFirstChildNodeByTagName(elem, "body");
		
		this.body            = body!=null?new ParameterRule(body):null;
		// The content-type attribute is read only when a body element exists; with no body, both
		// the body and its content type stay null.
		this.bodyContentType = this.body!=null?StringUtil.emptyToNull(body.getAttribute("content-type")):null;
		
		// The LinkedHashMap keeps headers in document order. A repeated parameter name replaces
		// the earlier rule but keeps the earlier position.
		Map<String,ParameterRule> headersLocal = new LinkedHashMap<String,ParameterRule>();
		
		Element headers = RuleSetParser.getFirstChildNodeByTagName(elem, "headers");
		
		if (headers!=null) {
			for(Element header : RuleSetParser.getChildNodesByTagName(headers, "header")) {
				ParameterRule headerRule = new ParameterRule(header);
				headersLocal.put(headerRule.getParamName(),headerRule);
			}
		}
		
		// Only this unmodifiable view escapes, and the local map is referenced nowhere else, so
		// the headers cannot change after construction.
		this.headers = Collections.unmodifiableMap(headersLocal);
	}
	
	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}	
	
	public String getDescriptionRef() {
		return descriptionRef;
	}
	
	public Map<String,ParameterRule> getHeaders () {
		return headers;
	}

	public ParameterRule getBody() {
		return body;
	}

	public String getBodyContentType() {
		return bodyContentType;
	}
}
