/*
 * Enumerates the JSON Schema type names a schema can declare, each with its lowercase text and a
 * flag marking object and array as container types. fromValue turns declared text back into a
 * constant, and toString and value give the text for output. hasAnyOf answers whether a set of
 * declared types admits any of several candidates.
 */
package com.zoho.security.apisecurity.core;

import java.util.Collection;

/**
 * Represents the allowed runtime JSON primitive types for schema validation.
 *
 * <p>
 * These types follow the JSON Schema specification and are used to define
 * allowed structural types for a schema.
 * </p>
 *
 * <ul>
 *     <li>{@link #STRING}</li>
 *     <li>{@link #NUMBER}</li>
 *     <li>{@link #INTEGER}</li>
 *     <li>{@link #OBJECT}</li>
 *     <li>{@link #ARRAY}</li>
 *     <li>{@link #BOOLEAN}</li>
 *     <li>{@link #NULL}</li>
 * </ul>
 *
 *
 * <p>
 * Each type has a JSON schema representation.
 * </p>
 */
public enum SchemaType {

   /**
    * Represents a string value.
    */
   STRING ("string"),

   /**
    * Represents a numeric value (integer or floating point).
    */
   NUMBER ("number"),

   /**
    * Represents an integer value.
    */
   INTEGER ("integer"),

   /**
    * Represents a JSON object.
    */
   OBJECT ("object", true),

   /**
    * Represents a JSON array.
    */
   ARRAY ("array", true),

   /**
    * Represents a boolean value.
    */
   BOOLEAN ("boolean"),

   /**
    * Represents a null value.
    */
   NULL ("null");

   /**
    * JSON schema representation of the type.
    */
   private final String value;
   
   /**
    * Indicates whether this type is a container type.
    *
    * Container types represent composite structures such as objects and arrays.
    */
   private final boolean container;

   /**
    * Creates a schema type with associated JSON representation.
    *
    * @param value JSON schema type name
    */
   SchemaType (String value) {
      // Every non-container type uses this constructor, so only OBJECT and ARRAY report
      // isContainerType as true.
      this(value, false);
   }
   
   /**
    * Creates a schema type with metadata.
    *
    * @param value JSON schema type name
    * @param container indicates whether the type represents a container type
    */
   SchemaType (String value, boolean container) {
      this.value     = value;
      this.container = container;
   }
   
   /**
    * Determines whether this type represents a container type.
    *
    * @return true if this type is an object or array
    */
   public boolean isContainerType() {
      return container;
   }
   
   /**
    * Checks whether any of the provided types exist in the declared set.
    *
    * @param declared declared types in schema
    * @param candidates types to evaluate
    *
    * @return true if any candidate exists in declared types, or if no types are declared
    */
   public static boolean hasAnyOf(Collection<SchemaType> declared, SchemaType... candidates) {
      
      // An absent or empty declaration admits every type, so the answer is true even when no
      // candidates are given.
      if (declared == null || declared.isEmpty()) {
         return true;
      }
      // Otherwise one match is enough. For declared {STRING, NULL} and candidates OBJECT and
      // ARRAY, the loop finds none and returns false; passing no candidates also gives false.
      for (SchemaType candidate : candidates) {
         if (declared.contains(candidate)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Resolves a schema type from its JSON schema value.
    *
    * @param value JSON schema type name
    *
    * @return matching {@link SchemaType}, or {@code null} if not found
    */
   public static SchemaType fromValue (String value) {
      
      // Matching is exact and case-sensitive over all seven constants. So "object" gives OBJECT,
      // while "Object" or an unknown name gives null, the same as a null input.
      if (value == null) {
         return null;
      }
      for (SchemaType type : values()) {
         if (type.value.equals(value)) {
            return type;
         }
      }
      return null;
   }

   /**
    * Returns the JSON schema representation of this type.
    *
    * @return JSON schema type name
    */
   public String value() {
      return value;
   }

   /**
    * Returns the JSON schema representation of this type.
    *
    * @return JSON schema type name
    */
   @Override
   public String toString() {
      // Returns the JSON text rather than the constant name, so STRING prints as "string", while
      // valueOf still expects "STRING".
      return value;
   }
}
