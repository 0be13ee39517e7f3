/*
 * A named, typed configuration attribute with an optional default value and no constraint of its
 * own. ConfigSchema.define pairs it with a constraint and registers it, and several schemas may
 * define the same attribute with different constraints (the condition schemas share OPERATOR and
 * REFERENCE this way).
 */
package com.zoho.security.config;

/**
 * A configuration attribute: name, type and default value.
 *
 * @param <T> The type of the attribute value
 */
public interface ConfigAttribute<T> {
	
	/**
	 * @return The name under which the value is read from and written to configuration data
	 */
	String getAttributeName();
	
	/**
	 * @return The type that converts raw values of this attribute
	 */
	ConfigAttributeType<T> getAttributeType();
	
	/**
	 * @return The value used when the attribute is absent, possibly null
	 */
	T getDefaultValue();
	
	/**
	 * Defines an attribute without a default value.
	 */
	static <T> SimpleTypedConfigAttribute<T> define( String name, ConfigAttributeType<T> type ) {
		return new SimpleTypedConfigAttribute<>( name, type, null );
	}
	
	/**
	 * Defines an attribute with a default value. The default is not checked against any
	 * constraint.
	 */
	static <T> SimpleTypedConfigAttribute<T> define( String name, ConfigAttributeType<T> type, T defaultValue ) {
		return new SimpleTypedConfigAttribute<>( name, type, defaultValue );
	}
	
	/**
	 * The plain attribute: it holds name, type and default and nothing else.
	 */
	class SimpleTypedConfigAttribute<T> implements ConfigAttribute<T> {
		
		private final String attributeName;
		
		private final ConfigAttributeType<T> attributeType;
		
		private final T defaultValue;
		
		protected SimpleTypedConfigAttribute( String attributeName, ConfigAttributeType<T> attributeType, T defaultValue ) {
			this.attributeName = attributeName;
			this.attributeType = attributeType;
			this.defaultValue = defaultValue;
		}
		
		@Override
		public String getAttributeName() {
			return attributeName;
		}
		
		@Override
		public ConfigAttributeType<T> getAttributeType() {
			return attributeType;
		}
		
		@Override
		public T getDefaultValue() {
			return defaultValue;
		}
		
		@Override
		public String toString() {
			return attributeName + " (" + attributeType + ( defaultValue == null ? "" : ", default " + defaultValue ) + ")";
		}
	}
}
