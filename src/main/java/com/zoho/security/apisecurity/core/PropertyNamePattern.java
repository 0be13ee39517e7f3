/*
 * Holds the naming rule for dynamically named schema properties in one of two forms: inline
 * pattern text with an optional dialect, or the name of a shared pattern. Configuration code goes
 * through of, which turns empty strings into nulls, requires exactly one form, passes the inline
 * text to Schema.requirePortablePattern and then delegates to ofPattern or ofRef. Those two
 * factories do no checking of their own. Equality and hashing look at the pattern text, whether the
 * dialect is Java, and the reference; toString shows only the pattern text and the reference.
 */
package com.zoho.security.apisecurity.core;

import com.zoho.security.apisecurity.core.config.SchemaConfigSchema;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.util.StringUtil;

import java.util.Objects;

/**
 * The naming-pattern that any dynamically-named schema property-name must satisfy — the contract's
 * {@code pattern-properties.name-pattern} (or {@code name-pattern-ref}).
 * An inline {@code name-pattern} is written in the dialect named by {@code name-pattern-dialect}; a pattern in the
 * {@code java} dialect, or one given by reference, is {@link java.util.regex.Pattern Java regex} text.
 *
 * <p>
 *     This value object only holds the pattern source; it carries no schema-building concerns.
 * </p>
 */
public final class PropertyNamePattern {

   /**
    * When the value comes from of, exactly one of namePattern and namePatternRef is non-null;
    * namePatternDialect is always null for a reference.
    */
   private final String namePattern;
   private final String namePatternDialect;
   private final String namePatternRef;

   private PropertyNamePattern(String namePattern, String namePatternDialect, String namePatternRef) {
      this.namePattern        = namePattern;
      this.namePatternDialect = namePatternDialect;
      this.namePatternRef     = namePatternRef;
   }

   /**
    * Builds an inline pattern written in the given dialect.
    */
   public static PropertyNamePattern ofPattern(String namePattern, String namePatternDialect) {
      // Performs no validation, unlike of: a null pattern or an unknown dialect is stored exactly
      // as given.
      return new PropertyNamePattern(namePattern, namePatternDialect, null);
   }

   /** Builds a pattern referencing a shared name-pattern by reference name. */
   public static PropertyNamePattern ofRef(String namePatternRef) {
      return new PropertyNamePattern(null, null, namePatternRef);
   }

 /**
  * Resolves a pattern from a pattern-properties source whose name-pattern is either an inline pattern or a name-pattern-ref.
  * Empty values count as absent; the result is the matching {@link #ofPattern} or {@link #ofRef} value.
  *
  * @param namePattern the inline pattern text, or null.
  * @param namePatternDialect the dialect of the inline pattern, or null.
  * @param namePatternRef the name-pattern reference name, or null.
  * @return the resolved name-pattern
  * @throws APISecConfigInitializationException if both inline &amp; ref are present, if neither is present,
  *         or if a ref also declares a dialect
  */
   public static PropertyNamePattern of(String namePattern, String namePatternDialect, String namePatternRef) throws APISecConfigInitializationException {

      // Presence is judged after empty strings become null. So of("", null, "shared") takes the
      // reference path, and of("", null, "") fails as declaring neither.
      namePattern    = StringUtil.emptyToNull(namePattern);
      namePatternRef = StringUtil.emptyToNull(namePatternRef);

      if (namePattern == null && namePatternRef == null) {
         throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE, "A pattern-property must declare either name-pattern or name-pattern-ref");
      }
      else if (namePattern != null && namePatternRef != null) {
         throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE, "A pattern-property must not declare both name-pattern and name-pattern-ref '%s'".formatted(namePatternRef));
      }

      // The dialect is normalized only after the presence checks. An inline pattern with an empty
      // dialect ends up with a null dialect, and a reference with an empty dialect is accepted,
      // because only a non-null dialect triggers the next error.
      namePatternDialect = StringUtil.emptyToNull(namePatternDialect);
      if (namePatternRef != null && namePatternDialect != null) {
         throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_VALUE,
                "A pattern-property naming name-pattern-ref '%s' must not also declare name-pattern-dialect".formatted(namePatternRef));
      }

      // This is reached for both forms; on the reference path it receives a null pattern and a
      // null dialect, along with the name-pattern attribute name.
      Schema.requirePortablePattern(namePattern, namePatternDialect, SchemaConfigSchema.NAME_PATTERN.getAttributeName());

      // For example, of("^[a-z]+$", "java", null) yields an inline value whose isJavaDialect is
      // true.
      return namePatternRef != null ? ofRef(namePatternRef) : ofPattern(namePattern, namePatternDialect);
   }


   public String getNamePattern() {
      return namePattern;
   }

   /** The name-pattern-dialect of an inline pattern, or null. */
   public String getNamePatternDialect() {
      return namePatternDialect;
   }

   /** The name-pattern-ref to resolve, or null for inline. */
   public String getNamePatternRef() {
      return namePatternRef;
   }

   /** Whether the pattern is Java {@code java.util.regex} text — an inline {@code java} dialect, or a reference. */
   public boolean isJavaDialect() {
      // A reference counts as Java whatever its target. An inline pattern counts only when its
      // dialect is exactly "java", so a null dialect or "Java" gives false.
      return namePatternRef != null || "java".equals(namePatternDialect);
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof PropertyNamePattern that)) {
         return false;
      }
      // The dialect counts as Java or not, so ofPattern("a", "java") differs from ofPattern("a", null);
      // hashCode uses the same three values to stay consistent with this.
      return Objects.equals(namePattern, that.namePattern) && isJavaDialect() == that.isJavaDialect()
             && Objects.equals(namePatternRef, that.namePatternRef);
   }

   @Override
   public int hashCode() {
      return Objects.hash(namePattern, isJavaDialect(), namePatternRef);
   }

   @Override
   public String toString() {
      // Yields, for example, "name-pattern-ref=ids" for a reference, or "name-pattern=^x" for
      // inline text; the dialect is never shown.
      return namePatternRef != null ? "name-pattern-ref=" + namePatternRef : "name-pattern=" + namePattern;
   }
}
