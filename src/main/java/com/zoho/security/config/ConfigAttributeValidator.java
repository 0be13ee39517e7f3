/*
 * Checks a single named value against a constraint, outside of any configuration data. It is used
 * for values that arrive at run time (an MCP tool name, a resource URI) and is the base of
 * ConfigAttributeSchema, whose validate works the same way.
 */
package com.zoho.security.config;

import com.zoho.security.config.error.ConfigValidationException;

/**
 * Validates values of one attribute against one constraint.
 *
 * @param <T> The type of the value
 */
public class ConfigAttributeValidator<T> {
	
	private final String attributeName;
	
	private final ConfigAttributeConstraint<T> constraint;
	
	protected ConfigAttributeValidator( String attributeName, ConfigAttributeConstraint<T> constraint ) {
		this.attributeName = attributeName;
		this.constraint = constraint == null ? ConfigAttributeConstraint.noConstraint() : constraint;
	}
	
	/**
	 * @param name The attribute name reported when a value fails
	 * @param constraint The constraint; null means no constraint
	 */
	public static <T> ConfigAttributeValidator<T> of( String name, ConfigAttributeConstraint<T> constraint ) {
		return new ConfigAttributeValidator<>( name, constraint );
	}
	
	public String getAttributeName() {
		return attributeName;
	}
	
	protected ConfigAttributeConstraint<T> getConstraint() {
		return constraint;
	}
	
	/**
	 * Runs the constraint on the value, null included, and returns the value unchanged so the call
	 * can be used in an assignment.
	 *
	 * @throws ConfigValidationException If the value fails the constraint
	 */
	public T validate( T value ) throws ConfigValidationException {
		constraint.ensureValid( attributeName, value );
		return value;
	}
	
	@Override
	public String toString() {
		return attributeName + " " + constraint;
	}
}
