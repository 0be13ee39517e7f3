/*
 * Holds one file-extension rule read from an XML element: a name, a normalized list of extensions,
 * optional names it extends, and an action.
 */
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * public class file extension rule
 */
public class FileExtensionRule
{
	private List<String> values = new ArrayList<>();
	private String[] extendedValues = null;
	private String name = null;
	/**
	 * Default used when the element has no valid action attribute.
	 */
	private String action = "allow";
	
	protected FileExtensionRule(Element fileExtensionEle) throws RuntimeException
	{
		this.name = fileExtensionEle.getAttribute("name");
		
		// The comma-separated value attribute is split, then normalized by
		// UploadFileRule.formatExtensions before it is stored.
		List<String> unformattedExtensions = SecurityUtil.getStringAsList(fileExtensionEle.getAttribute("value"), ",");
		this.values = UploadFileRule.formatExtensions(unformattedExtensions);
		
		String extendsStr = fileExtensionEle.getAttribute("extends");
		if(SecurityUtil.isValid(extendsStr))
		{
			// Split on commas without trimming, so spaces around names are kept; stays null when
			// the attribute is absent or invalid.
			extendedValues = extendsStr.split(",");
		}
		if (SecurityUtil.isValid(fileExtensionEle.getAttribute("action"))) 
		{
			this.action = fileExtensionEle.getAttribute("action");
		}
	}
	
	/**
	 * gets values
	 * @return list
	 */
	public List<String> getValues()
	{
		return values;
	}
	
	/**
	 * gets the name
	 * @return string
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * gets action
	 * @return string
	 */
	public String getAction () 
	{
		return action;
	}
	
	public String[] getExtendedValues ()
	{
		return extendedValues;
	}
}
