/*
 * Builds three nested schemas for a discriminator. CONFIG_SCHEMA holds PROPERTY_NAME and MAPPINGS;
 * MAPPINGS defaults to a fresh map-format instance and is validated against MAPPINGS_SCHEMA.
 * MAPPINGS_SCHEMA holds MAPPING, a collection whose entries are checked against MAPPING_SCHEMA
 * with VALUE and REF. Static fields initialise in textual order, so both sub-schemas are declared
 * before the attributes that take them as arguments; passing one declared later would pass null.
 */
package com.zoho.security.apisecurity.core.config;

import com.zoho.security.apisecurity.constant.APIContractConstant;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigSchema;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Schema for Polymorphism configuration
 *
 */
final public class DiscriminatorConfigSchema {

  /**
   * Configuration Schema for discriminator description
   */
  public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();

  /**
   * Configuration Schema for mappings
   */
  public static final ConfigSchema MAPPINGS_SCHEMA = new ConfigSchema();

  /**
   * Configuration Schema for mapping
   */
  public static final ConfigSchema MAPPING_SCHEMA = new ConfigSchema();

  /**
   * Discriminator property name
   */
  public static final ConfigAttributeSchema<String> PROPERTY_NAME = CONFIG_SCHEMA.defineString("PROPERTY_NAME");

  /**
   * Discriminator mappings
   */
  public static final ConfigAttributeSchema<DataFormat<?>> MAPPINGS = CONFIG_SCHEMA.defineConfig("MAPPINGS", MAPPINGS_SCHEMA, FormatFactory.MAP.newInstance());

  /**
   * Mapping attribute - value
   */
  public static final ConfigAttributeSchema<String> VALUE = MAPPING_SCHEMA.defineString("VALUE");

  /**
   * Mapping attribute - ref
   */
  public static final ConfigAttributeSchema<String> REF = MAPPING_SCHEMA.defineString("REF", APIContractConstant.COMPONENT_NAME);
  
  /**
   * Discriminator map entry
   */
  public static final ConfigAttributeSchema<Collection<DataFormat<?>>> MAPPING = MAPPINGS_SCHEMA.defineConfigCollection("MAPPING", MAPPING_SCHEMA, DiscriminatorConfigSchema::mappingValue, Collections.emptyList());

  /**
   * The private constructor stops instantiation, so the class only holds schema constants.
   */
  private DiscriminatorConfigSchema() {
    
  }

  /**
   * Passed to defineConfigCollection for MAPPING and applied to one mapping entry at a time. It
   * reads that entry's validated VALUE.
   */
  static List<String> mappingValue(DataFormat<?> data) throws ConfigValidationException{
    // The result is a one-element immutable list. A ConfigValidationException thrown while
    // validating VALUE propagates to the caller unchanged.
    return Collections.singletonList(VALUE.getValidValueFrom(data));
  }
  
}
