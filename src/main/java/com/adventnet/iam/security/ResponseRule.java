/*
 * The responses a URL documents, read from its <response> element: one ResponseStatusRule per
 * <status value="..."> child, in document order.
 */
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

public class ResponseRule {

	private final List<ResponseStatusRule> responseStatuses;

	ResponseRule(Element response) {
		List<ResponseStatusRule> statuses = new ArrayList<>();
		for (Element status : RuleSetParser.getChildNodesByTagName(response, "status")) {
			statuses.add(new ResponseStatusRule(status));
		}
		this.responseStatuses = Collections.unmodifiableList(statuses);
	}

	public List<ResponseStatusRule> getResponseStatuses() {
		return responseStatuses;
	}
}
