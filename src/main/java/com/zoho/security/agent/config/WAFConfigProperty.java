/*
 * An immutable name–value pair that fills the property maps. Whether it is read from a DataFormat
 * or created through of, both strings must pass WAFCommonUtil.isValid; otherwise a SEVERE log is
 * written and a WAFConfigurationException with INVALID_CONFIG_PROPERTY is thrown. getData writes
 * the pair back under the same NAME and VALUE keys the constructor reads, so a round trip rebuilds
 * an equal pair.
 */
package com.zoho.security.agent.config;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.DataFormattable;
import com.zoho.security.util.format.FormatFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class WAFConfigProperty implements DataFormattable { 

	private static final Logger LOGGER = Logger.getLogger(WAFConfigProperty.class.getName());
	
	/**
	 * These keys are both read by the DataFormat constructor and written by getData; renaming one
	 * side alone breaks reading back serialized properties.
	 */
	public static final String NAME 		= "NAME";
	public static final String VALUE 		= "VALUE";
	
	private final String name;
	private final String value;
	
	/**
	 * The fields are assigned first and checked afterwards; invalid input throws out of the
	 * constructor, so no instance is returned.
	 */
	public WAFConfigProperty(DataFormat object) throws WAFConfigurationException {
		name = object.getString(NAME);
		value = object.getString(VALUE);
		validateConfiguration();
	}
	
	/**
	 * Checks before constructing, so the unchecked private constructor is only reached with valid
	 * strings.
	 */
	public static WAFConfigProperty of(String name, String value) throws WAFConfigurationException {
		if(WAFCommonUtil.isValid(name) && WAFCommonUtil.isValid(value)) {
			return new WAFConfigProperty(name, value);
		}
		LOGGER.log(Level.SEVERE, "Invalid config property.Name:{0} Value{1}" , new Object[] {name, value});
		throw new WAFConfigurationException(WAFConfigurationException.WAFConfigurationErrorCode.INVALID_CONFIG_PROPERTY);
	}
	
	/**
	 * Performs no validation; it is reached only through of, which has already checked both
	 * strings.
	 */
	private WAFConfigProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	private void validateConfiguration() throws WAFConfigurationException {
		if(WAFCommonUtil.isValid(name) && WAFCommonUtil.isValid(value)) {
			return;
		}
		LOGGER.log(Level.SEVERE, "Invalid config property.Name:{0} Value{1}" , new Object[] {name, value});
		throw new WAFConfigurationException(WAFConfigurationException.WAFConfigurationErrorCode.INVALID_CONFIG_PROPERTY);
	}

	/**
	 * Returns the config property value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Returns the config property name
	 */
	public String getName() {
		return name;
	}
	
	@Override
	public DataFormat getData(FormatFactory format) {
		DataFormat data = format.newInstance();
		data.put(NAME, getName());
		data.put(VALUE, getValue());
		return data;
	}

}
