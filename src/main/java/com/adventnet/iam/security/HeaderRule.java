/*
 * Validates one request header by delegating to a ParameterRule built from the header's XML
 * element; subclasses only fix the kind of header.
 */
package com.adventnet.iam.security;

import org.w3c.dom.Element;

/**
 * public class header rule
 */
public abstract class HeaderRule {
	private ParameterRule headerRule;
	/**
	 * initializes a new instance
	 */
	public HeaderRule(){}
	
	/**
	 * intializes a new instance with the given element
	 * @param headerElement element
	 */
	public HeaderRule(Element headerElement)
	{
		this(headerElement, null);
	}

	/**
	 * initializes a new instance with given element
	 * @param headerElement element
	 * @param sfp security filter properties
	 */
	HeaderRule(Element headerElement, SecurityFilterProperties sfp)
	{
		this.headerRule = new ParameterRule(headerElement, sfp);
		// Header values are validated by the parameter rule but not stored by it.
		headerRule.storeParameterValue=false;
	}
	
	/**
	 * gets header rule
	 * @return parameter rule
	 */
	public ParameterRule getHeaderRule() {
		return headerRule;
	}

	/**
	 * sets header rule
	 * @param headerRule parameter rule
	 */
	public void setHeaderRule(ParameterRule headerRule) {
		this.headerRule = headerRule;
	}

	/**
	 * validates the given header rule
	 * @param securedRequest secured request object
	 * @param headerValue string (header value)
	 * @return string
	 */
	public String validate (SecurityRequestWrapper securedRequest,String headerValue)
	{
		String validated_header_value=null;

		// With no rule set, null is returned.
		if(headerRule!=null)
		{
			if(headerRule.isSplitDefined())
			{
				// Each piece of the split header value is validated in turn, but only the result
				// for the last piece is returned.
				for(String value:headerRule.getSplitPattern().split(headerValue))
				{
					validated_header_value=headerRule.validateParamValue(securedRequest, getHeaderName(),value, null);
				}
			}
			else
			{
				validated_header_value=headerRule.validateParamValue(securedRequest, getHeaderName(),headerValue, null);
			}
		}
		return validated_header_value;
	}

	/**
	 * gets header name
	 * @return string
	 */
	public String getHeaderName(){
		// The header name is the ParameterRule's parameter name, so a rule must be set before this
		// is called.
		return getHeaderRule().getParamName();
	}
	
	@Override
	public String toString() {
		return headerRule.toString();
	}
}
