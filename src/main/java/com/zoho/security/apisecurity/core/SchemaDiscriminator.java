/*
 * Maps values of one named property to schema references, so a payload can be matched to a
 * concrete schema, and exports that mapping as structured data. The ConfigData constructor reads
 * the property name and the nested mappings through Builder.builderFrom. It checks every
 * referenced schema against the supplied set of declared schema names, then passes the builder
 * straight to the private constructor. The programmatic path uses builder and build, and only
 * build rejects an empty property name. The finished mapping keeps insertion order and cannot be
 * modified.
 */
package com.zoho.security.apisecurity.core;

import com.zoho.security.apisecurity.config.APISecurityConfigurationSchema;
import com.zoho.security.apisecurity.core.config.DiscriminatorConfigSchema;
import com.zoho.security.apisecurity.core.config.SchemaConfigSchema;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.util.APIContractDataUtil;
import com.zoho.security.apisecurity.util.APIContractReferenceUtil;
import com.zoho.security.config.ConfigData;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Defines polymorphic schema resolution using a discriminator property.
 *
 * <p>
 * The discriminator property contains a value that maps to a specific schema.
 * </p>
 *
 * <p>This configuration is immutable and thread-safe.</p>
 */
public final class SchemaDiscriminator {

   /**
    * Property used to identify concrete schema type.
    */
   private final String propertyName;

   /**
    * Mapping of discriminator values to schema references.
    */
   private final Map<String, String> mapping;

   /**
    * Creates a discriminator.
    */
   private SchemaDiscriminator(Builder builder) {

      this.propertyName = builder.propertyName;

      // The builder map is copied into a fresh LinkedHashMap, so the instance keeps the entry
      // order and does not see later builder changes. With no entries, the shared empty map is
      // used instead.
      this.mapping = builder.mapping.isEmpty()
                     ? Collections.emptyMap()
                     : Collections.unmodifiableMap(new LinkedHashMap<>(builder.mapping));
   }

   /**
    * Builds a discriminator from configuration.
    */
   public SchemaDiscriminator(Set<String> schemaNames, ConfigData configData) throws Exception {
      // Any ref missing from schemaNames stops construction with the exception raised by the
      // check. The property-name rule in build is not applied on this path.
      this(SchemaDiscriminator.Builder.builderFrom(schemaNames, configData));
   }

   public static Builder builder() {
      return new Builder();
   }

   /**
    * Returns discriminator property name.
    */
   public String getPropertyName() {
      return propertyName;
   }

   /**
    * Returns discriminator mapping.
    */
   public Map<String, String> getMapping() {
      return mapping;
   }


   @Override
   public String toString() {
      return "discriminator[" + propertyName + "]";
   }

   /**
    * Generates structured representation of the discriminator configuration.
    *
    * @param formatter formatting factory
    * @return formatted data object
    */
   public DataFormat<?> getData(FormatFactory formatter) {

      DataFormat<?> data = formatter.newInstance(
            SchemaConfigSchema.DISCRIMINATOR.getAttributeName());

      data.put(
            DiscriminatorConfigSchema.PROPERTY_NAME.getAttributeName(),
            propertyName
                                               );

      // Builds one MAPPING node per entry, carrying the key as VALUE and the schema reference as
      // REF, in the map's iteration order. An empty mapping gives an empty list.
      List<DataFormat> entries = new ArrayList<>(mapping.size());

      for (Map.Entry<String, String> entry : mapping.entrySet()) {

         DataFormat<?> mappingData = formatter.newInstance(
               DiscriminatorConfigSchema.MAPPING.getAttributeName());

         mappingData.put(
               DiscriminatorConfigSchema.VALUE.getAttributeName(),
               entry.getKey()
                        );

         mappingData.put(
               DiscriminatorConfigSchema.REF.getAttributeName(),
               entry.getValue()
                        );

         entries.add(mappingData);
      }

      // Both the MAPPINGS and MAPPING attribute names go to putWrapper, matching the nested layout
      // that builderFrom reads.
      APIContractDataUtil.putWrapper(
            data,
            DiscriminatorConfigSchema.MAPPINGS.getAttributeName(),
            DiscriminatorConfigSchema.MAPPING.getAttributeName(),
            entries,
            formatter
                                    );

      return data;
   }

   /**
    * Builder for {@link SchemaDiscriminator}.
    */
   public static final class Builder {

      private String propertyName;

      private final Map<String, String> mapping = new LinkedHashMap<>();

      /**
       * Builds discriminator from configuration data; every mapped schema must be declared.
       */
      static Builder builderFrom(Set<String> schemas, ConfigData configData) throws Exception {

         Builder builder = new Builder();

         builder.propertyName(configData.get(DiscriminatorConfigSchema.PROPERTY_NAME));

         // The identity function returns the nested MAPPINGS block itself, and the MAPPING entries
         // are then read from it.
         ConfigData mappings = configData.get(DiscriminatorConfigSchema.MAPPINGS, mapping -> mapping);

         // The resolver runs for each mapping entry and returns its REF after requireTarget, so
         // the first undeclared reference fails the whole build.
         builder.mapping(mappings.get(DiscriminatorConfigSchema.MAPPING, (val, map) -> requireTarget(schemas, map.get(DiscriminatorConfigSchema.REF))));

         return builder;
      }

      /**
       * Returns the reference unchanged once APIContractReferenceUtil.requireDeclared has checked
       * it against the declared names under the schemas attribute.
       */
      private static String requireTarget(Set<String> schemas, String ref) throws APISecConfigInitializationException {

         APIContractReferenceUtil.requireDeclared(schemas, ref, APISecurityConfigurationSchema.SCHEMAS.getAttributeName());

         return ref;
      }

      /**
       * Sets discriminator property name.
       */
      public Builder propertyName(String val) {
         this.propertyName = val;
         return this;
      }

      public Builder mapping(String value, String ref) {
         // A repeated value replaces the earlier reference but keeps its original position in the
         // order.
         this.mapping.put(value, ref);
         return this;
      }

      public Builder mapping(Map<String, String> mappings) {
         // A null map is ignored. Entries are merged into the existing ones, so keys already
         // present are overwritten.
         if (mappings != null)
            this.mapping.putAll(mappings);
         return this;
      }

      /**
       * Builds immutable discriminator instance.
       */
      public SchemaDiscriminator build() throws APISecConfigInitializationException {

         if (propertyName == null || propertyName.isEmpty()) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE, "Discriminator propertyName must not be null or empty");
         }
         return new SchemaDiscriminator(this);
      }
   }

}
