/*
 * Holds one named regular expression together with its optional timeout, iteration limit and
 * description, and writes it back out as structured data. Instances come from the fluent Builder,
 * whose build method rejects a missing name. They also come from the ConfigData constructor, which
 * fills a Builder through builderFrom and hands it straight to the private constructor without
 * calling build. The compiled Pattern is kept as given, and getValue and getData recover its
 * source text from it.
 */
package com.zoho.security.apisecurity.core;

import com.zoho.security.apisecurity.config.APISecurityConfigurationSchema;
import com.zoho.security.apisecurity.core.config.RegexConfigurationSchema;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.util.APIContractDataUtil;
import com.zoho.security.config.ConfigData;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.DataFormattable;
import com.zoho.security.util.format.FormatFactory;

import java.util.regex.Pattern;

/**
 * Represents a named, compiled regular-expression pattern configuration. Each configuration holds a regex pattern
 * along with execution parameters (timeout and iteration limits) and an optional description.
 * 
 * <p>
 * This class is immutable and thread-safe.
 * </p>
 */
public final class RegexConfiguration implements DataFormattable {

   private final String name;

   private final Pattern pattern;

   /**
    * Both limits are optional. This class does not check their range; it only stores and exports
    * them.
    */
   private final Integer timeout;

   private final Integer iteration;

   private final String description;

   /**
    * Each builder field is copied once, so later changes to the builder do not affect an instance
    * already built.
    */
   private RegexConfiguration(Builder builder) {
      this.name = builder.name;
      this.pattern = builder.pattern;
      this.timeout = builder.timeout;
      this.iteration = builder.iteration;
      this.description = builder.description;
   }

   /**
    * This path skips the name check in build, so a null or empty name is accepted here.
    */
   public RegexConfiguration(String name, ConfigData configData) {
      this(Builder.builderFrom(name, configData));
   }

   /**
    * Creates a new builder for constructing a {@code RegexConfiguration}.
    * 
    * @return a builder instance; never {@code null}
    */
   public static Builder builder() {
      return new Builder();
   }

   /**
    * Returns the configuration name used to reference this regex configuration.
    * 
    * @return the configuration name
    */
   public String getName() {
      return name;
   }

   /**
    * Returns the compiled {@link Pattern} instance.
    * 
    * @return compiled regex pattern; may be {@code null}
    */
   public Pattern getPattern() {
      return pattern;
   }
   
   /**
    * The raw regex.
    *
    * @return the regex, or {@code null} if no pattern is set
    */
   public String getValue() {
      // Returns null when there is no pattern, whereas getData writes an empty string in that
      // case.
      return pattern != null ? pattern.pattern() : null;
   }

   /**
    * Returns the execution timeout applied during regex matching.
    * 
    * @return timeout value; may be {@code null}
    */
   public Integer getTimeout() {
      return timeout;
   }

   /**
    * Returns the maximum number of evaluation iterations allowed.
    * 
    * @return maximum iteration count; may be {@code null}
    */
   public Integer getIteration() {
      return iteration;
   }

   /**
    * Returns an optional descriptive explanation of the regex configuration.
    * 
    * @return human-readable description; may be {@code null}
    */
   public String getDescription() {
      return description;
   }

   /**
    * Returns a readable representation of the regex configuration.
    * 
    * @return formatted string representation
    */
   @Override
   public String toString() {
      // Shows only the name, for example "regex:email"; the pattern and limits are left out.
      return "regex:" + name;
   }

   @Override
   public DataFormat<?> getData(FormatFactory formatter) {

      // The node is named after the regex attribute and gets one child per field. A null timeout
      // or iteration is put as null, and the description goes through
      // APIContractDataUtil.putDescription rather than a plain put.
      DataFormat<?> data = formatter.newInstance(APISecurityConfigurationSchema.REGEX.getAttributeName());

      data.put(RegexConfigurationSchema.NAME.getAttributeName(), name);
      // A missing pattern is written as an empty string rather than null.
      data.put(RegexConfigurationSchema.VALUE.getAttributeName(), pattern != null ? pattern.pattern() : "");
      data.put(RegexConfigurationSchema.TIMEOUT.getAttributeName(), timeout);
      data.put(RegexConfigurationSchema.ITERATION.getAttributeName(), iteration);
      APIContractDataUtil.putDescription(data, description, formatter);

      return data;
   }

   /**
    * Builder for constructing {@link RegexConfiguration} instances.
    */
   public static final class Builder {

      private String name;

      private Pattern pattern;

      private Integer timeout;

      private Integer iteration;

      private String description;
      
      /**
       * Each typed lookup must yield the type its setter takes: a Pattern for VALUE, Integers for
       * TIMEOUT and ITERATION, and a String for DESCRIPTION. The returned builder has not been
       * validated.
       */
      static Builder builderFrom(String name, ConfigData configData) {
         
         Builder builder = new Builder();
         
         builder.name(name);
         builder.pattern(configData.get(RegexConfigurationSchema.VALUE));
         builder.timeout(configData.get(RegexConfigurationSchema.TIMEOUT));
         builder.iteration(configData.get(RegexConfigurationSchema.ITERATION));
         builder.description(configData.get(RegexConfigurationSchema.DESCRIPTION));

         return builder;
      }

      /**
       * Sets the configuration name.
       * 
       * @param val unique config name
       * 
       * @return builder instance
       */
      public Builder name(String val) {
         this.name = val;
         return this;
      }

      /**
       * Sets the compiled regex pattern.
       * 
       * @param val compiled pattern
       * 
       * @return builder instance
       */
      public Builder pattern(Pattern val) {
         this.pattern = val;
         return this;
      }

      /**
       * Sets the regex execution timeout.
       * 
       * @param val timeout
       * 
       * @return builder instance
       */
      public Builder timeout(Integer val) {
         this.timeout = val;
         return this;
      }

      /**
       * Sets the maximum allowed regex evaluation iterations.
       * 
       * @param val iteration limit
       * 
       * @return builder instance
       */
      public Builder iteration(Integer val) {
         this.iteration = val;
         return this;
      }

      /**
       * Sets a descriptive description for the regex configuration.
       * 
       * @param val descriptive text
       * 
       * @return builder instance
       */
      public Builder description(String val) {
         this.description = val;
         return this;
      }

      /**
       * Builds a {@link RegexConfiguration} instance.
       * 
       * @return constructed immutable configuration
       * @throws APISecConfigInitializationException name is null or empty
       */
      public RegexConfiguration build() throws APISecConfigInitializationException {
         
         // Only this method enforces the name rule. An empty name such as "" fails, while every
         // other field may stay null.
         if (this.name == null || this.name.isEmpty()) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE, "RegexConfiguration name must not be null or empty");
         }
         return new RegexConfiguration(this);
      }
   }
}
