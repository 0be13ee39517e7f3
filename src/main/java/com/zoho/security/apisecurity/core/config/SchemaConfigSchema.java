/*
 * Builds a tree of ConfigSchema objects at class load that describe one schema entry and the
 * containers nested inside it. Each attribute is registered on its owning schema through a define
 * call, with a default value and a constraint. Java runs static initializers in textual order, so
 * every container schema is constructed first: later define calls pass those fields as arguments,
 * and a field not yet assigned would be passed as null. CONFIG_SCHEMA refers to itself through
 * ITEMS, NOT, CONTENT_SCHEMA and PART_CONTENT, and through the map-style containers whose entries
 * are again CONFIG_SCHEMA. Those container entries get their keys from the three static key
 * functions at the end of the class.
 */
package com.zoho.security.apisecurity.core.config;

import com.zoho.security.apisecurity.constant.APIContractConstant;
import com.zoho.security.apisecurity.core.SchemaType;
import com.zoho.security.config.ConfigAttribute;
import com.zoho.security.config.ConfigAttributeConstraint;
import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigAttributeType;
import com.zoho.security.config.ConfigSchema;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The Schema Configuration Schema as per Open API Specification.
 */
public final class SchemaConfigSchema {

	/**
	 * Master Schema Config.
	 * It contains recursive references, and thus has to be initiated first.
	 */
	public static final ConfigSchema CONFIG_SCHEMA = new ConfigSchema();

	// These child schemas refer to CONFIG_SCHEMA, so they are initiated together
	/**
	 * Properties Config Schema.
	 */
	public static final ConfigSchema PROPERTIES_SCHEMA = new ConfigSchema();
	/**
	 * Properties' Pattern Config Schema.
	 */
	public static final ConfigSchema PATTERN_PROPERTIES_SCHEMA = new ConfigSchema();
	/**
	 * Media Type Config Schema.
	 */
	public static final ConfigSchema MEDIA_TYPES_SCHEMA = new ConfigSchema();
	/**
	 * Parts Config Schema, indirectly referring to CONFIG_SCHEMA through PART_SCHEMA.
	 */
	public static final ConfigSchema PARTS_SCHEMA = new ConfigSchema();
	/**
	 * Examples Config Schema.
	 */
	public static final ConfigSchema EXAMPLES_SCHEMA = new ConfigSchema();
	/**
	 * Composition Schemas Config Schema.
	 */
	public static final ConfigSchema COMPOSITION_SCHEMA = new ConfigSchema();
	/**
	 * Part Config Schema.
	 */
	public static final ConfigSchema PART_SCHEMA = new ConfigSchema();
	/**
	 * Part Headers Config Schema.
	 */
	public static final ConfigSchema PART_HEADERS_SCHEMA = new ConfigSchema();

	/**
	 * Name attribute.
	 */
	public static final ConfigAttributeSchema<String> NAME =
			CONFIG_SCHEMA.defineString("NAME", null, ConfigAttributeConstraint.NonEmptyString.nonEmpty());
	/**
	 * Reference Attribute.
	 */
	public static final ConfigAttributeSchema<String> REF =
			CONFIG_SCHEMA.defineString("REF", null, APIContractConstant.COMPONENT_NAME);
	/**
	 * Whether the entity is mandatory, or not.
	 */
	public static final ConfigAttributeSchema<Boolean> MANDATORY =
			CONFIG_SCHEMA.defineBoolean("MANDATORY", false);
	/**
	 * Whether deprecated, or not.
	 */
	public static final ConfigAttributeSchema<Boolean> DEPRECATED =
			CONFIG_SCHEMA.defineBoolean("DEPRECATED", false);
	/**
	 * Schema Description.
	 */
	public static final ConfigAttributeSchema<String> DESCRIPTION =
			CONFIG_SCHEMA.defineString("DESCRIPTION", null, ConfigAttributeConstraint.nonNull());
	/**
	 * Schema Description Ref.
	 */
	public static final ConfigAttributeSchema<String> DESCRIPTION_REF =
			CONFIG_SCHEMA.defineString("DESCRIPTION_REF", null, APIContractConstant.COMPONENT_NAME);
	/**
	 * Schema Example.
	 */
	public static final ConfigAttributeSchema<String> EXAMPLE =
			CONFIG_SCHEMA.defineString("EXAMPLE", null, ConfigAttributeConstraint.nonNull());
	/**
	 * Schema Example Ref.
	 */
	public static final ConfigAttributeSchema<String> EXAMPLE_REF =
			CONFIG_SCHEMA.defineString("EXAMPLE_REF", null, APIContractConstant.COMPONENT_NAME);
	/**
	 * Schema Type.
	 */
	public static final ConfigAttributeSchema<Collection<SchemaType>> TYPE =
			CONFIG_SCHEMA.defineEnumCollection("TYPE", SchemaType.class, Collections.emptyList());
	/**
	 * Nullability.
	 */
	public static final ConfigAttributeSchema<Boolean> NULLABLE =
			CONFIG_SCHEMA.defineBoolean("NULLABLE", false);
	/**
	 * Format.
	 */
	public static final ConfigAttributeSchema<String> FORMAT =
			CONFIG_SCHEMA.defineString("FORMAT", null, ConfigAttributeConstraint.nonNull());
	/**
	 * Title.
	 */
	public static final ConfigAttributeSchema<String> TITLE =
			CONFIG_SCHEMA.defineString("TITLE", null, ConfigAttributeConstraint.nonNull());
	/**
	 * Minimum String Length.
	 */
	public static final ConfigAttributeSchema<Integer> MIN_LENGTH =
			CONFIG_SCHEMA.defineInt("MIN_LENGTH", -1, ConfigAttributeConstraint.Range.atLeast(0));
	/**
	 * Maximum String Length.
	 */
	public static final ConfigAttributeSchema<Integer> MAX_LENGTH =
			CONFIG_SCHEMA.defineInt("MAX_LENGTH", -1, ConfigAttributeConstraint.Range.atLeast(0));
	/**
	 * String Value Pattern.
	 */
	public static final ConfigAttributeSchema<String> PATTERN =
			CONFIG_SCHEMA.defineString("PATTERN", null, ConfigAttributeConstraint.nonNull());
	/**
	 * String Value Pattern Dialect.
	 */
	public static final ConfigAttributeSchema<String> PATTERN_DIALECT =
			CONFIG_SCHEMA.defineString("PATTERN_DIALECT", null, ConfigAttributeConstraint.AllowedValues.of("ecma-262", "java"));
	/**
	 * String Value Pattern Ref.
	 */
	public static final ConfigAttributeSchema<String> PATTERN_REF =
			CONFIG_SCHEMA.defineString("PATTERN_REF", null, APIContractConstant.COMPONENT_NAME);
	/**
	 * Property Name Pattern.
	 */
	public static final ConfigAttributeSchema<String> NAME_PATTERN =
			CONFIG_SCHEMA.defineString("NAME_PATTERN", null, ConfigAttributeConstraint.nonNull());
	/**
	 * Property Name Pattern Dialect.
	 */
	public static final ConfigAttributeSchema<String> NAME_PATTERN_DIALECT =
			CONFIG_SCHEMA.defineString("NAME_PATTERN_DIALECT", null, ConfigAttributeConstraint.AllowedValues.of("ecma-262", "java"));
	/**
	 * Property Name Pattern Ref.
	 */
	public static final ConfigAttributeSchema<String> NAME_PATTERN_REF =
			CONFIG_SCHEMA.defineString("NAME_PATTERN_REF", null, APIContractConstant.COMPONENT_NAME);
	/**
	 * Minimum Value of a Number.
	 */
	public static final ConfigAttributeSchema<String> MINIMUM =
			CONFIG_SCHEMA.defineString("MINIMUM", null, APIContractConstant.NUMERIC_LITERAL);
	/**
	 * Maximum Value of a Number.
	 */
	public static final ConfigAttributeSchema<String> MAXIMUM =
			CONFIG_SCHEMA.defineString("MAXIMUM", null, APIContractConstant.NUMERIC_LITERAL);
	/**
	 * Exclusive Minimum Value of a Number.
	 */
	public static final ConfigAttributeSchema<String> EXCLUSIVE_MINIMUM =
			CONFIG_SCHEMA.defineString("EXCLUSIVE_MINIMUM", null, APIContractConstant.NUMERIC_LITERAL);
	/**
	 * Exclusive Maximum Value of a Number.
	 */
	public static final ConfigAttributeSchema<String> EXCLUSIVE_MAXIMUM =
			CONFIG_SCHEMA.defineString("EXCLUSIVE_MAXIMUM", null, APIContractConstant.NUMERIC_LITERAL);
	/**
	 * Value that a Number has to be a multiple of.
	 */
	public static final ConfigAttributeSchema<String> MULTIPLE_OF =
			CONFIG_SCHEMA.defineString("MULTIPLE_OF", null, APIContractConstant.NUMERIC_LITERAL);
	/**
	 * Minimum number of items in an Array.
	 */
	public static final ConfigAttributeSchema<Integer> MIN_ITEMS =
			CONFIG_SCHEMA.defineInt("MIN_ITEMS", -1, ConfigAttributeConstraint.Range.atLeast(0));
	/**
	 * Maximum number of items in an Array.
	 */
	public static final ConfigAttributeSchema<Integer> MAX_ITEMS =
			CONFIG_SCHEMA.defineInt("MAX_ITEMS", -1, ConfigAttributeConstraint.Range.atLeast(0));
	/**
	 * Whether items are unique, or not.
	 */
	public static final ConfigAttributeSchema<Boolean> UNIQUE_ITEMS =
			CONFIG_SCHEMA.defineBoolean("UNIQUE_ITEMS", false);
	/**
	 * Character delimiter used to split a string to form an array.
	 */
	public static final ConfigAttributeSchema<String> SPLIT =
			CONFIG_SCHEMA.define(ConfigAttribute.define("SPLIT", ConfigAttributeType.STRING, null), ConfigAttributeConstraint.StringLength.between(1, 1));
	/**
	 * Minimum number of properties in Object.
	 */
	public static final ConfigAttributeSchema<Integer> MIN_PROPERTIES =
			CONFIG_SCHEMA.defineInt("MIN_PROPERTIES", -1, ConfigAttributeConstraint.Range.atLeast(0));
	/**
	 * Maximum number of properties in Object.
	 */
	public static final ConfigAttributeSchema<Integer> MAX_PROPERTIES =
			CONFIG_SCHEMA.defineInt("MAX_PROPERTIES", -1, ConfigAttributeConstraint.Range.atLeast(0));
	/**
	 * List of String Values.
	 */
	public static final ConfigAttributeSchema<Collection<String>> ENUM =
			CONFIG_SCHEMA.define(
					ConfigAttribute.define("ENUM", ConfigAttributeType.STRING_COLLECTION, Collections.emptyList()),
					ConfigAttributeConstraint.NonEmptyCollection.nonEmpty());
	/**
	 * Constant Value.
	 */
	public static final ConfigAttributeSchema<String> CONST =
			CONFIG_SCHEMA.defineString("CONST", null, ConfigAttributeConstraint.nonNull());
	/**
	 * Default Value.
	 */
	public static final ConfigAttributeSchema<String> DEFAULT =
			CONFIG_SCHEMA.defineString("DEFAULT", null, ConfigAttributeConstraint.nonNull());
	/**
	 * Encoding of the content.
	 */
	public static final ConfigAttributeSchema<String> CONTENT_ENCODING =
			CONFIG_SCHEMA.defineString("CONTENT_ENCODING", null, ConfigAttributeConstraint.nonNull());
	/**
	 * Media type of the content.
	 */
	public static final ConfigAttributeSchema<String> CONTENT_MEDIA_TYPE =
			CONFIG_SCHEMA.defineString("CONTENT_MEDIA_TYPE", null, ConfigAttributeConstraint.nonNull());
	/**
	 * Schema to specify single items type.
	 */
	public static final ConfigAttributeSchema<DataFormat<?>> ITEMS =
			CONFIG_SCHEMA.defineConfig("ITEMS", CONFIG_SCHEMA);
	/**
	 * Schema that the value must not match.
	 */
	public static final ConfigAttributeSchema<DataFormat<?>> NOT =
			CONFIG_SCHEMA.defineConfig("NOT", CONFIG_SCHEMA);
	/**
	 * Schema to specify the Schema of an Object's contents.
	 */
	public static final ConfigAttributeSchema<DataFormat<?>> CONTENT_SCHEMA =
			CONFIG_SCHEMA.defineConfig("CONTENT_SCHEMA", CONFIG_SCHEMA);
	/**
	 * External Docs.
	 */
	public static final ConfigAttributeSchema<DataFormat<?>> EXTERNAL_DOCS =
			CONFIG_SCHEMA.defineConfig("EXTERNAL_DOCS", ExternalDocsConfigSchema.CONFIG_SCHEMA);
	/**
	 * Discriminator.
	 */
	public static final ConfigAttributeSchema<DataFormat<?>> DISCRIMINATOR =
			CONFIG_SCHEMA.defineConfig("DISCRIMINATOR", DiscriminatorConfigSchema.CONFIG_SCHEMA);
	/**
	 * Object Properties.
	 */
	public static final ConfigAttributeSchema<DataFormat<?>> PROPERTIES =
			CONFIG_SCHEMA.defineConfig("PROPERTIES", PROPERTIES_SCHEMA, FormatFactory.MAP.newInstance());
	/**
	 * Pattern Object Properties.
	 */
	public static final ConfigAttributeSchema<DataFormat<?>> PATTERN_PROPERTIES =
			CONFIG_SCHEMA.defineConfig("PATTERN_PROPERTIES", PATTERN_PROPERTIES_SCHEMA, FormatFactory.MAP.newInstance());
	/**
	 * Schema for MediaType fields.
	 */
	public static final ConfigAttributeSchema<DataFormat<?>> MEDIA_TYPES =
			CONFIG_SCHEMA.defineConfig("MEDIA_TYPES", MEDIA_TYPES_SCHEMA, FormatFactory.MAP.newInstance());
	/**
	 * Multi-part parts.
	 */
	public static final ConfigAttributeSchema<DataFormat<?>> PARTS =
			CONFIG_SCHEMA.defineConfig("PARTS", PARTS_SCHEMA, FormatFactory.MAP.newInstance());
	/**
	 * Multi-media type examples.
	 */
	public static final ConfigAttributeSchema<DataFormat<?>> EXAMPLES =
			CONFIG_SCHEMA.defineConfig("EXAMPLES", EXAMPLES_SCHEMA, FormatFactory.MAP.newInstance());
	/**
	 * Ordered schema list for array items: PREFIX_ITEMS
	 */
	public static final ConfigAttributeSchema<DataFormat<?>> PREFIX_ITEMS =
			CONFIG_SCHEMA.defineConfig("PREFIX_ITEMS", COMPOSITION_SCHEMA, FormatFactory.MAP.newInstance());
	/**
	 * One of the composition schema: ONE_OF
	 */
	public static final ConfigAttributeSchema<DataFormat<?>> ONE_OF =
			CONFIG_SCHEMA.defineConfig("ONE_OF", COMPOSITION_SCHEMA, FormatFactory.MAP.newInstance());
	/**
	 * Any of the Composition schema: ANY_OF
	 */
	public static final ConfigAttributeSchema<DataFormat<?>> ANY_OF =
			CONFIG_SCHEMA.defineConfig("ANY_OF", COMPOSITION_SCHEMA, FormatFactory.MAP.newInstance());
	/**
	 * All of the Composition Schema: ALL_OF
	 */
	public static final ConfigAttributeSchema<DataFormat<?>> ALL_OF =
			CONFIG_SCHEMA.defineConfig("ALL_OF", COMPOSITION_SCHEMA, FormatFactory.MAP.newInstance());
	/**
	 * Property Schemas, keyed by name.
	 */
	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> PROPERTY =
			PROPERTIES_SCHEMA.defineConfigCollection("PROPERTY", CONFIG_SCHEMA, SchemaConfigSchema::schemaName, Collections.emptyList());
	/**
	 * Pattern Property Schemas.
	 */
	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> PATTERN_PROPERTY =
			PATTERN_PROPERTIES_SCHEMA.defineConfigCollection("PATTERN_PROPERTY", Collections.emptyList());
	/**
	 * Possible Media Types.
	 */
	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> MEDIA_TYPE =
			MEDIA_TYPES_SCHEMA.defineConfigCollection("MEDIA_TYPE", CONFIG_SCHEMA, SchemaConfigSchema::schemaName, Collections.emptyList());
	/**
	 * Multi-part parts, keyed by part name.
	 */
	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> PART =
			PARTS_SCHEMA.defineConfigCollection("PART", PART_SCHEMA, SchemaConfigSchema::partName, Collections.emptyList());
	/**
	 * Examples, keyed by example name.
	 */
	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> EXAMPLE_ENTRY =
			EXAMPLES_SCHEMA.defineConfigCollection("EXAMPLE", ExampleConfigSchema.CONFIG_SCHEMA, SchemaConfigSchema::exampleKey, Collections.emptyList());
	/**
	 * Possible Composition Schema members.
	 */
	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> COMPOSITION_MEMBER =
			COMPOSITION_SCHEMA.defineConfigCollection("SCHEMA", Collections.emptyList());
	/**
	 * Part header.
	 */
	public static final ConfigAttributeSchema<Collection<DataFormat<?>>> PART_HEADER =
			PART_HEADERS_SCHEMA.defineConfigCollection("HEADER", CONFIG_SCHEMA, SchemaConfigSchema::schemaName, Collections.emptyList());

	/**
	 * Part name.
	 */
	public static final ConfigAttributeSchema<String> PART_NAME =
			PART_SCHEMA.defineString("NAME");
	/**
	 * Part content type.
	 */
	public static final ConfigAttributeSchema<String> PART_CONTENT_TYPE =
			PART_SCHEMA.defineString("CONTENT_TYPE", null, ConfigAttributeConstraint.nonNull());
	/**
	 * Whether part is mandatory or not.
	 */
	public static final ConfigAttributeSchema<Boolean> PART_MANDATORY =
			PART_SCHEMA.defineBoolean("MANDATORY", false);
	/**
	 * Whether part is deprecated or not.
	 */
	public static final ConfigAttributeSchema<Boolean> PART_DEPRECATED =
			PART_SCHEMA.defineBoolean("DEPRECATED", false);
	/**
	 * Part Description.
	 */
	public static final ConfigAttributeSchema<String> PART_DESCRIPTION =
			PART_SCHEMA.defineString("DESCRIPTION", null, ConfigAttributeConstraint.nonNull());
	/**
	 * Part Description Ref.
	 */
	public static final ConfigAttributeSchema<String> PART_DESCRIPTION_REF =
			PART_SCHEMA.defineString("DESCRIPTION_REF", null, APIContractConstant.COMPONENT_NAME);
	/**
	 * Maximum size in bytes of a part.
	 */
	public static final ConfigAttributeSchema<Long> MAX_SIZE_BYTES =
			PART_SCHEMA.defineLong("MAX_SIZE_BYTES", -1L, ConfigAttributeConstraint.Range.atLeast(0L));
	/**
	 * Allowed content types for a part.
	 */
	public static final ConfigAttributeSchema<Collection<String>> ALLOWED_CONTENT_TYPES =
			PART_SCHEMA.defineStringCollection("ALLOWED_CONTENT_TYPES", Collections.emptyList());
	/**
	 * File extensions allowed for a part.
	 */
	public static final ConfigAttributeSchema<Collection<String>> ALLOWED_EXTENSIONS =
			PART_SCHEMA.defineStringCollection("ALLOWED_EXTENSIONS", Collections.emptyList());
	/**
	 * File extensions disallowed for a part.
	 */
	public static final ConfigAttributeSchema<Collection<String>> DISALLOWED_EXTENSIONS =
			PART_SCHEMA.defineStringCollection("DISALLOWED_EXTENSIONS", Collections.emptyList());
	/**
	 * Whether empty parts are allowed or not
	 */
	public static final ConfigAttributeSchema<Boolean> ALLOW_EMPTY =
			PART_SCHEMA.defineBoolean("ALLOW_EMPTY", true);
	/**
	 * Name of the File Scan Policy to be used.
	 */
	public static final ConfigAttributeSchema<String> FILE_SCAN_POLICY_NAME =
			PART_SCHEMA.defineString("FILE_SCAN_POLICY_NAME", null, ConfigAttributeConstraint.nonNull());
	/**
	 * Part's contents definition.
	 */
	public static final ConfigAttributeSchema<DataFormat<?>> PART_CONTENT =
			PART_SCHEMA.defineConfig("CONTENT", CONFIG_SCHEMA);
	/**
	 * Part's headers definition.
	 */
	public static final ConfigAttributeSchema<DataFormat<?>> PART_HEADERS =
			PART_SCHEMA.defineConfig("HEADERS", PART_HEADERS_SCHEMA, FormatFactory.MAP.newInstance());

	/*
	 * Private Constructor.
	 */
	private SchemaConfigSchema () {
	}

	/**
	 * Key of a part entry: its validated part name.
	 */
	public static List<String> partName (DataFormat<?> data) throws ConfigValidationException {
		// Produces the key for one entry in the PART collection of PARTS_SCHEMA, because PART
		// passes this method as its key function. The value is read from the entry through
		// PART_NAME, which carries no extra constraint beyond its string type, and is wrapped in
		// an immutable one-element list. For example, a part whose NAME is "file" is keyed as
		// ["file"]. PART_NAME is declared after PART, but the method reference reads the static
		// field only when the method runs. The lookup therefore works only after class
		// initialization has assigned PART_NAME. Any ConfigValidationException from the lookup
		// propagates to the caller unchanged.
		return Collections.singletonList(PART_NAME.getValidValueFrom(data));
	}

	/**
	 * Key of a schema entry: its validated schema name.
	 */
	public static List<String> schemaName (DataFormat<?> data) throws ConfigValidationException {
		// Used as the key function for PROPERTY, MEDIA_TYPE and PART_HEADER, so entries in all
		// three containers are keyed the same way. The key comes from NAME, which is declared with
		// a non-empty string constraint, and is returned as an immutable one-element list. For
		// example, a property entry whose NAME is "id" yields ["id"]. An entry whose name fails
		// the NAME constraint reaches the caller as the declared ConfigValidationException instead
		// of producing a key. Changing this method changes how entries are keyed in all three
		// containers at once.
		return Collections.singletonList(NAME.getValidValueFrom(data));
	}

	/**
	 * Key of an example entry: its validated example name.
	 */
	public static List<String> exampleKey (DataFormat<?> data) throws ConfigValidationException {
		// Keys entries of EXAMPLES_SCHEMA, which are validated against
		// ExampleConfigSchema.CONFIG_SCHEMA, not against CONFIG_SCHEMA. For that reason the name
		// is read through ExampleConfigSchema.NAME instead of this class's NAME. The result is
		// wrapped the same way as the other key functions, so an example named "sample" yields
		// ["sample"]. Validation failures surface as ConfigValidationException.
		return Collections.singletonList(ExampleConfigSchema.NAME.getValidValueFrom(data));
	}

}
