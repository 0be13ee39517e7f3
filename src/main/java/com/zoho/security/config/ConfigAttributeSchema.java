/*
 * An attribute registered on a ConfigSchema: name, type, default and constraint. getValidValueFrom
 * reads the attribute from configuration data, converts it by its type, runs the constraint on a
 * value that is present and returns the default (unchecked) when it is absent. An attribute that
 * holds nested configuration also remembers the schema of that configuration and, for a list of
 * entries, the function that gives each entry its keys; ConfigData uses these to validate the
 * whole tree.
 */
package com.zoho.security.config;

import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.function.FunctionWithException;

import java.util.List;

/**
 * An attribute bound to a schema, with its constraint and default.
 *
 * @param <T> The type of the attribute value
 */
public class ConfigAttributeSchema<T> extends ConfigAttributeValidator<T> {
	
	/**
	 * What the attribute holds: a plain value, one nested configuration, or a list of nested
	 * configurations.
	 */
	enum Kind {
		VALUE, CONFIG, CONFIG_COLLECTION
	}
	
	private final ConfigAttribute<T> attribute;
	
	private final Kind kind;
	
	/** The schema of nested configuration; null for plain values and for unchecked entries. */
	private final ConfigSchema nestedSchema;
	
	/** Gives the keys of one entry of a list of nested configurations; null when unkeyed. */
	private final FunctionWithException<DataFormat<?>, ? extends List<?>, ? extends Exception> keyFunction;
	
	ConfigAttributeSchema( ConfigAttribute<T> attribute, ConfigAttributeConstraint<T> constraint ) {
		this( attribute, constraint, Kind.VALUE, null, null );
	}
	
	ConfigAttributeSchema( ConfigAttribute<T> attribute, ConfigAttributeConstraint<T> constraint, Kind kind, ConfigSchema nestedSchema,
			FunctionWithException<DataFormat<?>, ? extends List<?>, ? extends Exception> keyFunction ) {
		super( attribute.getAttributeName(), constraint );
		this.attribute = attribute;
		this.kind = kind;
		this.nestedSchema = nestedSchema;
		this.keyFunction = keyFunction;
	}
	
	/**
	 * @return The value used when the attribute is absent; it is not checked by the constraint
	 */
	T getDefaultValue() {
		return attribute.getDefaultValue();
	}
	
	Kind getKind() {
		return kind;
	}
	
	ConfigSchema getNestedSchema() {
		return nestedSchema;
	}
	
	FunctionWithException<DataFormat<?>, ? extends List<?>, ? extends Exception> getKeyFunction() {
		return keyFunction;
	}
	
	/**
	 * Reads, converts and checks the attribute's value.
	 *
	 * @param data The configuration data; null counts as data without the attribute
	 * @return The value, or the default when the data holds none
	 * @throws ConfigValidationException If the value cannot be converted or fails the constraint
	 */
	public T getValidValueFrom( DataFormat<?> data ) throws ConfigValidationException {
		T value = readValue( data );
		return value == null ? getDefaultValue() : value;
	}
	
	/**
	 * Like getValidValueFrom, but returns null instead of the default for an absent value, so the
	 * caller can tell the two apart.
	 */
	T readValue( DataFormat<?> data ) throws ConfigValidationException {
		if( data == null ) {
			return null;
		}
		T value;
		try {
			value = attribute.getAttributeType().read( data, getAttributeName() );
		}
		catch( RuntimeException ex ) {
			// A format that cannot present the value in the shape asked for (e.g. text where
			// nested entries are expected) is a bad value, not a programming error.
			throw new ConfigValidationException( ConfigValidationErrorCode.INVALID_CONFIG_VALUE, getAttributeName(), null,
					"Value cannot be read as " + attribute.getAttributeType() + ": " + ex.getMessage(), ex );
		}
		if( value != null ) {
			getConstraint().ensureValid( getAttributeName(), value );
		}
		return value;
	}
	
	@Override
	public String toString() {
		return attribute + " " + getConstraint();
	}
}
