/*
 * A configuration schema: the set of attributes that one block of configuration data may carry.
 * Attributes are registered with the define* methods, each of which returns the registered
 * ConfigAttributeSchema so it can be kept in a constant. A schema may be built on a base schema,
 * whose attributes it shares (bases chain), may include the attributes of other schemas, and may
 * carry a preprocessor that normalises data before it is read. ConfigData.from validates data
 * against a schema. Schemas are declared in static initializers, so nothing here throws a checked
 * exception, and defaults are not checked against constraints.
 */
package com.zoho.security.config;

import com.zoho.security.config.ConfigAttributeSchema.Kind;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.function.FunctionWithException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Declares the attributes of a block of configuration data.
 */
public class ConfigSchema {
	
	/** Attributes shared from this schema; null when there is none. */
	private final ConfigSchema base;
	
	/** Normalises data before it is read; null when there is none. */
	private final Function<DataFormat<?>, DataFormat<?>> preprocessor;
	
	/** This schema's own attributes, by name, in definition order. */
	private final Map<String, ConfigAttributeSchema<?>> attributes = new LinkedHashMap<>();
	
	/** Schemas whose attributes this schema includes, in inclusion order. */
	private final List<ConfigSchema> includedSchemas = new ArrayList<>();
	
	/**
	 * A schema with no attributes yet.
	 */
	public ConfigSchema() {
		this( null, null );
	}
	
	/**
	 * A schema that shares the attributes of the base schema, including attributes the base
	 * defines later, and applies the base's preprocessor before its own.
	 */
	public ConfigSchema( ConfigSchema base ) {
		this( base, null );
	}
	
	/**
	 * A schema whose data is passed through the preprocessor before it is read. The preprocessor
	 * returns the data to read, which may be the same instance, changed in place.
	 */
	public ConfigSchema( Function<DataFormat<?>, DataFormat<?>> preprocessor ) {
		this( null, preprocessor );
	}
	
	private ConfigSchema( ConfigSchema base, Function<DataFormat<?>, DataFormat<?>> preprocessor ) {
		this.base = base;
		this.preprocessor = preprocessor;
	}
	
	/**
	 * Registers an attribute with a constraint. A later definition with the same name replaces an
	 * earlier one of this schema or of its base and included schemas.
	 *
	 * @param attribute The attribute: name, type and default
	 * @param constraint The constraint for present values; null means no constraint
	 */
	public <T> ConfigAttributeSchema<T> define( ConfigAttribute<T> attribute, ConfigAttributeConstraint<T> constraint ) {
		return register( new ConfigAttributeSchema<>( attribute, constraint ) );
	}
	
	public ConfigAttributeSchema<String> defineString( String name ) {
		return defineString( name, null, ConfigAttributeConstraint.noConstraint() );
	}
	
	public ConfigAttributeSchema<String> defineString( String name, String defaultValue ) {
		return defineString( name, defaultValue, ConfigAttributeConstraint.noConstraint() );
	}
	
	public ConfigAttributeSchema<String> defineString( String name, ConfigAttributeConstraint<String> constraint ) {
		return defineString( name, null, constraint );
	}
	
	public ConfigAttributeSchema<String> defineString( String name, String defaultValue, ConfigAttributeConstraint<String> constraint ) {
		return define( ConfigAttribute.define( name, ConfigAttributeType.STRING, defaultValue ), constraint );
	}
	
	public ConfigAttributeSchema<Boolean> defineBoolean( String name, Boolean defaultValue ) {
		return define( ConfigAttribute.define( name, ConfigAttributeType.BOOLEAN, defaultValue ), ConfigAttributeConstraint.noConstraint() );
	}
	
	public ConfigAttributeSchema<Integer> defineInt( String name, Integer defaultValue, ConfigAttributeConstraint<Integer> constraint ) {
		return define( ConfigAttribute.define( name, ConfigAttributeTypes.INT, defaultValue ), constraint );
	}
	
	public ConfigAttributeSchema<Long> defineLong( String name, Long defaultValue, ConfigAttributeConstraint<Long> constraint ) {
		return define( ConfigAttribute.define( name, ConfigAttributeType.LONG, defaultValue ), constraint );
	}
	
	public <E extends Enum<E>> ConfigAttributeSchema<E> defineEnum( String name, Class<E> enumClass ) {
		return defineEnum( name, enumClass, (E) null );
	}
	
	public <E extends Enum<E>> ConfigAttributeSchema<E> defineEnum( String name, Class<E> enumClass, E defaultValue ) {
		return define( ConfigAttribute.define( name, ConfigAttributeType.enumType(enumClass), defaultValue ), ConfigAttributeConstraint.noConstraint() );
	}
	
	public <E extends Enum<E>> ConfigAttributeSchema<E> defineEnum( String name, Class<E> enumClass, ConfigAttributeConstraint<E> constraint ) {
		return define( ConfigAttribute.define( name, ConfigAttributeType.enumType(enumClass) ), constraint );
	}
	
	/**
	 * A list of enum constants, written as an array or as comma separated names.
	 */
	public <E extends Enum<E>> ConfigAttributeSchema<Collection<E>> defineEnumCollection( String name, Class<E> enumClass, Collection<E> defaultValue ) {
		return define( ConfigAttribute.define( name, ConfigAttributeType.CollectionConfigAttributeType.forCollection( ConfigAttributeType.enumType(enumClass),
				ConfigAttributeType.CollectionConfigAttributeType.CollectionFormat.CSV ), defaultValue ), ConfigAttributeConstraint.noConstraint() );
	}
	
	public ConfigAttributeSchema<Pattern> definePattern( String name ) {
		return define( ConfigAttribute.define( name, ConfigAttributeType.PATTERN ), ConfigAttributeConstraint.noConstraint() );
	}
	
	public ConfigAttributeSchema<Collection<String>> defineStringCollection( String name, Collection<String> defaultValue ) {
		return defineStringCollection( name, defaultValue, ConfigAttributeConstraint.noConstraint() );
	}
	
	public ConfigAttributeSchema<Collection<String>> defineStringCollection( String name, Collection<String> defaultValue,
			ConfigAttributeConstraint<Collection<String>> constraint ) {
		return define( ConfigAttribute.define( name, ConfigAttributeType.STRING_COLLECTION, defaultValue ), constraint );
	}
	
	/**
	 * A nested block of configuration, validated against its own schema. Absent, it reads as null.
	 *
	 * @param nestedSchema The schema of the nested block; it may be this schema itself
	 */
	public ConfigAttributeSchema<DataFormat<?>> defineConfig( String name, ConfigSchema nestedSchema ) {
		return defineConfig( name, nestedSchema, null );
	}
	
	/**
	 * A nested block of configuration with a default block (usually an empty one), which is read
	 * as if it had been given.
	 */
	public ConfigAttributeSchema<DataFormat<?>> defineConfig( String name, ConfigSchema nestedSchema, DataFormat<?> defaultValue ) {
		return register( new ConfigAttributeSchema<>( ConfigAttribute.define( name, ConfigAttributeTypes.CONFIG, defaultValue ),
				ConfigAttributeConstraint.noConstraint(), Kind.CONFIG, nestedSchema, null ) );
	}
	
	/**
	 * A list of entries, each a block of configuration validated against the item schema. The key
	 * function gives the keys of an entry (read from the validated entry); ConfigData.get hands each
	 * entry to a function under each of its keys, and a null key marks an unnamed entry.
	 *
	 * @param itemSchema The schema of every entry
	 * @param keyFunction Gives the keys of one entry
	 * @param defaultValue The entries used when there are none, usually an empty list
	 */
	public <K> ConfigAttributeSchema<Collection<DataFormat<?>>> defineConfigCollection( String name, ConfigSchema itemSchema,
			FunctionWithException<DataFormat<?>, List<K>, ? extends Exception> keyFunction, Collection<DataFormat<?>> defaultValue ) {
		return register( new ConfigAttributeSchema<>( ConfigAttribute.define( name, ConfigAttributeTypes.CONFIG_COLLECTION, defaultValue ),
				ConfigAttributeConstraint.noConstraint(), Kind.CONFIG_COLLECTION, itemSchema, keyFunction ) );
	}
	
	/**
	 * A list of entries that are not checked here; the reader validates each entry itself.
	 */
	public ConfigAttributeSchema<Collection<DataFormat<?>>> defineConfigCollection( String name, Collection<DataFormat<?>> defaultValue ) {
		return register( new ConfigAttributeSchema<>( ConfigAttribute.define( name, ConfigAttributeTypes.CONFIG_COLLECTION, defaultValue ),
				ConfigAttributeConstraint.noConstraint(), Kind.CONFIG_COLLECTION, null, null ) );
	}
	
	/**
	 * Adds the attributes of another schema to this one, including attributes the other schema
	 * defines later.
	 *
	 * @return This schema, so includes can be chained
	 */
	public ConfigSchema include( ConfigSchema other ) {
		includedSchemas.add( Objects.requireNonNull( other, "included schema" ) );
		return this;
	}
	
	/**
	 * @return The names of all attributes: those of the base schemas, the included schemas and
	 *         this schema
	 */
	public Set<String> getAttributeNames() {
		return Collections.unmodifiableSet( new LinkedHashSet<>( collectAttributes().keySet() ) );
	}
	
	/**
	 * @return All attributes that data of this schema is validated against, one per name
	 */
	Collection<ConfigAttributeSchema<?>> getAttributeSchemas() {
		return collectAttributes().values();
	}
	
	/**
	 * Runs the preprocessors of the base schemas and then this schema's own.
	 */
	DataFormat<?> preprocess( DataFormat<?> data ) {
		DataFormat<?> result = base == null ? data : base.preprocess( data );
		return preprocessor == null ? result : preprocessor.apply( result );
	}
	
	private <T> ConfigAttributeSchema<T> register( ConfigAttributeSchema<T> attributeSchema ) {
		Objects.requireNonNull( attributeSchema.getAttributeName(), "attribute name" );
		attributes.put( attributeSchema.getAttributeName(), attributeSchema );
		return attributeSchema;
	}
	
	private Map<String, ConfigAttributeSchema<?>> collectAttributes() {
		Map<String, ConfigAttributeSchema<?>> collected = new LinkedHashMap<>();
		collectAttributes( collected, Collections.newSetFromMap( new IdentityHashMap<>() ) );
		return collected;
	}
	
	private void collectAttributes( Map<String, ConfigAttributeSchema<?>> collected, Set<ConfigSchema> visited ) {
		// A schema reached twice (a shared group, or an include cycle) contributes once.
		if( !visited.add( this ) ) {
			return;
		}
		if( base != null ) {
			base.collectAttributes( collected, visited );
		}
		for( ConfigSchema included : includedSchemas ) {
			included.collectAttributes( collected, visited );
		}
		for( ConfigAttributeSchema<?> attributeSchema : attributes.values() ) {
			// Removing first puts the overriding definition at its own position.
			collected.remove( attributeSchema.getAttributeName() );
			collected.put( attributeSchema.getAttributeName(), attributeSchema );
		}
	}
}
