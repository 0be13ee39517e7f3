/*
 * A concrete header rule that adds nothing to HeaderRule beyond a lower-case constant for the
 * Content-Length header name.
 */
package com.adventnet.iam.security;

import org.w3c.dom.Element;

/**
 * public class general request header rule
 * @extends header rule
 */
public class GeneralRequestHeaderRule extends HeaderRule {
	
	static final String CONTENTLENGTH = "content-length";
	
	/**
	 * initializes a new instance 
	 */
	public GeneralRequestHeaderRule () {
		super();
	}

	/**
	 * initializes a new instance with the given element
	 * @param element element
	 */
	GeneralRequestHeaderRule (Element element, SecurityFilterProperties sfp) {
		super(element, sfp);
	}
}
