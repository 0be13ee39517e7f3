/*
 * Derives an MCP tool's argument schema from one HTTP API declaration and keeps the per-argument
 * data a call needs later. The static factory walks path params, then query params, then
 * request-body properties, and routes each name to one of three places: skipped, recorded as a
 * hidden default, or claimed as an argument with any split delimiter noted. After all arguments
 * are claimed, each description gains the advisor's provenance sentence. A reference scan then
 * checks every pattern for an ECMA-262 form and picks the references to emit as defs. The Builder
 * carries both maps into the constructor.
 */
package com.zoho.security.apisecurity.mcp.config;

import com.zoho.security.apisecurity.core.ConfigurationResolver;
import com.zoho.security.apisecurity.core.FileSchema;
import com.zoho.security.apisecurity.core.MediaType;
import com.zoho.security.apisecurity.core.MultipartSchema;
import com.zoho.security.apisecurity.core.Part;
import com.zoho.security.apisecurity.core.PropertyNamePattern;
import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.core.SchemaType;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.http.HttpAPI;
import com.zoho.security.apisecurity.http.HttpAPIPathParam;
import com.zoho.security.apisecurity.mcp.MCPToolRelationshipAdvisor;
import com.zoho.security.apisecurity.util.EcmaRegexTranslator;
import com.zoho.security.mcp.InputSchema;
import com.zoho.security.util.StringUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Immutable JSON Schema describing one HTTP API derived into an MCP tool's
 * arguments, with argument provenance folded into each property description.
 *
 * Derivation:
 *   . path params each become an argument; those named in optionalPathParams
 *     are not mandatory (the declared action param is excluded)
 *   . query params each become an argument (the declared action param is
 *     excluded)
 *   . request-body object properties and non-file multipart parts are
 *     flattened into the arguments
 *   . mcp-hidden-params names are dropped from the arguments; mandatory ones
 *     are sent with their declared default
 *   . split delimiters are collected for joining split values at call time
 *
 * References that are recursive or named at several sites are declared once
 * as defs.
 */
public final class HttpAPIInputSchema extends InputSchema {
   /**
    * Keyed by argument name, in the order params were met; only params whose resolved schema
    * declares a split with scalar items are present.
    */
   private final Map<String, Character> splitDelimiters;
   private final Map<String, String> hiddenDefaults;

   private HttpAPIInputSchema(Builder builder) {
      super(builder);
      // Empty builder maps become the shared empty map; otherwise the entries are copied, so later
      // changes to the builder cannot reach this instance.
      this.splitDelimiters = builder.splitDelimiters.isEmpty()
                           ? java.util.Collections.emptyMap()
                           : java.util.Collections.unmodifiableMap(new LinkedHashMap<>(builder.splitDelimiters));
      this.hiddenDefaults = builder.hiddenDefaults.isEmpty()
                          ? java.util.Collections.emptyMap()
                          : java.util.Collections.unmodifiableMap(new LinkedHashMap<>(builder.hiddenDefaults));
   }

   /**
    * Returns null for an argument that does not split, or for a name that is not an argument at
    * all.
    */
   Character getSplitDelimiter(String argumentName) {
      return splitDelimiters.get(argumentName);
   }

   /*
    * Defaults supplied to the API for mandatory params listed in
    * mcp-hidden-params. They never become arguments, but the requests sent
    * still carry them.
    */
   Map<String, String> getHiddenDefaults() {
      // Keys are only mandatory hidden query or body params; a hidden path param is skipped in
      // of() without any default being recorded.
      return hiddenDefaults;
   }

   /**
    * Any failed rule aborts the whole derivation with an exception, so a returned schema has
    * passed every check. Sources are taken in a fixed order (path, query, body), so a collision
    * error always names the later source as the one colliding.
    */
   static HttpAPIInputSchema of(HttpAPI httpAPI, ConfigurationResolver resolver,
                                MCPToolRelationshipAdvisor advisor, Set<String> hiddenParams,
                                Set<String> optionalPathParams)
      throws APISecConfigInitializationException {
      // The declared action param is fixed by the API's key, so the caller is never asked for it.
      String operationParam = operationParamOf(httpAPI);
      // Filled while arguments are gathered and handed to the builder only at the end, so a failed
      // derivation leaves no partial state behind.
      Map<String, Character> splitDelimiters = new LinkedHashMap<>();
      Map<String, String> hiddenDefaults = new LinkedHashMap<>();
      // Claiming a name a sibling source already claimed is an error, not a value to overwrite.
      Map<String, Schema> arguments = new LinkedHashMap<>();
      // Maps each claimed name to its source label ("path parameter" and so on), which the
      // collision message quotes.
      Map<String, String> claimedBy = new LinkedHashMap<>();

      // Path params; those in optionalPathParams are made optional below.
      for (Map.Entry<String, HttpAPIPathParam> entry : httpAPI.getPathParams().entrySet()) {
         // The action param is tested first, so an action param that is also listed as hidden is
         // simply dropped and gets no default.
         if (entry.getKey().equals(operationParam) || hiddenParams.contains(entry.getKey())) {
            continue;
         }
         // The split is recorded before the claim; should the claim fail, the exception discards
         // both maps together.
         putSplitDelimiter(httpAPI, resolver, entry.getKey(), entry.getValue().getSchema(), splitDelimiters);
         // A catch-all param may get a rewritten pattern here rather than its raw declaration.
         claim(httpAPI, arguments, claimedBy, entry.getKey(), argumentSchemaOf(resolver, entry.getValue()), "path parameter");
      }
      // This runs before query and body params are claimed, so it can only relax path arguments; a
      // listed name that is hidden, is the action param, or is not a path param matches nothing
      // and is ignored.
      for (String name : optionalPathParams) {
         Schema argument = arguments.get(name);

         if (argument != null) {
            // The argument is replaced by a copy built from it with mandatory set to false, rather
            // than being changed in place.
            arguments.put(name, Schema.Builder.from(argument).mandatory(false).build());
         }
      }

      // Query params.
      for (Map.Entry<String, Schema> entry : httpAPI.getQueryParams().entrySet()) {
         // If operationParamOf returns null, this equals test is false for every key and nothing
         // is excluded.
         if (entry.getKey().equals(operationParam)) {
            continue;
         }
         if (hiddenParams.contains(entry.getKey())) {
            // The caller never sends it; a mandatory one is sent with its declared default.
            putHiddenDefault(httpAPI, resolver, entry.getKey(), entry.getValue(), hiddenDefaults);
            continue;
         }
         putSplitDelimiter(httpAPI, resolver, entry.getKey(), entry.getValue(), splitDelimiters);
         claim(httpAPI, arguments, claimedBy, entry.getKey(), entry.getValue(), "query parameter");
      }

      // Request-body properties become arguments too.
      for (Map.Entry<String, Schema> entry : bodyProperties(httpAPI, resolver).entrySet()) {
         if (entry.getKey().equals(operationParam)) {
            continue;
         }
         if (hiddenParams.contains(entry.getKey())) {
            putHiddenDefault(httpAPI, resolver, entry.getKey(), entry.getValue(), hiddenDefaults);
            continue;
         }
         putSplitDelimiter(httpAPI, resolver, entry.getKey(), entry.getValue(), splitDelimiters);
         // Names shared by two media types were already merged in bodyProperties, so this claim
         // can only collide with a path or query argument.
         claim(httpAPI, arguments, claimedBy, entry.getKey(), entry.getValue(), "request body property");
      }

      // Append each argument's provenance to its description.
      for (Map.Entry<String, Schema> entry : arguments.entrySet()) {
         // Provenance is added after every claim and the optional-path change, so the advisor sees
         // each argument's final schema; setValue on a LinkedHashMap entry is allowed during
         // iteration.
         entry.setValue(withArgumentProvenance(entry.getValue(), entry.getKey(), advisor, resolver));
      }

      // References that are recursive or named at several sites are declared once as defs.
      Set<String> hoisted = hoistedReferences(httpAPI.getName(), resolver, new ArrayList<>(arguments.values()));
      Builder builder = new Builder();

      builder.resolver(resolver);
      builder.splitDelimiters.putAll(splitDelimiters);
      builder.hiddenDefaults.putAll(hiddenDefaults);
      for (Map.Entry<String, Schema> entry : arguments.entrySet()) {
         builder.property(entry.getKey(), entry.getValue());
      }
      for (String name : hoisted) {
         // The def is the registry's declaration of the name, not any argument copy that carries
         // added provenance.
         builder.def(name, resolver.schemaNamed(name));
      }
      return builder.build();
   }

   /*
    * Records the delimiter a param splits on, resolving the declared $ref.
    */
   private static void putSplitDelimiter(HttpAPI httpAPI, ConfigurationResolver resolver, String name,
                                         Schema declared, Map<String, Character> splitDelimiters)
      throws APISecConfigInitializationException {
      // The declaration may be a reference; an unresolved one, or one with no split, records
      // nothing.
      Schema resolved = resolver.resolveSchema(declared);

      if (resolved == null || resolved.getSplit() == null) {
         return;
      }

      // Only scalar pieces can be joined back into the value a call sends.
      if (!isScalar(resolver.resolveSchema(resolved.getItems()))) {
         // Items are resolved too; missing items resolve to null, isScalar then gives false, and
         // the split is rejected. For example, items of type string with split ',' are recorded,
         // while object items throw.
         throw new APISecConfigInitializationException(APIContractErrorCode.UNREPRESENTABLE_MCP_TOOL,
                                                      "API '" + httpAPI.getName() + "' is marked " +
                                                      "mcp-tool=\"true\" but '" + name + "' splits its value into " +
                                                      "pieces that are not scalars, so they cannot be joined into " +
                                                      "the value a call sends. Remove the split or mcp-tool=\"true\"."
                                                      );
      }
      // The stored character is what later joins the split pieces back into one sent value.
      splitDelimiters.put(name, resolved.getSplit());
   }

   /*
    * Records the value for a mandatory param listed in mcp-hidden-params:
    * the caller never sends it, so the only value available is the declared
    * default.
    */
   private static void putHiddenDefault(HttpAPI httpAPI, ConfigurationResolver resolver, String name,
                                        Schema schema, Map<String, String> hiddenDefaults)
      throws APISecConfigInitializationException {
      // An optional hidden param needs no value, since the request may simply omit it.
      if (!schema.isMandatory()) {
         return;
      }

      // The param's own default is preferred; the supplier resolves the reference and reads its
      // default only as the fallback.
      String declared = StringUtil.firstNonEmpty(schema.getDefaultValue(),
                                                 () -> {
                                                    Schema resolved = resolver.resolveSchema(schema);

                                                    return resolved == null ? null : resolved.getDefaultValue();
                                                 });

      // After this check every mandatory hidden param either has a value in the map or has aborted
      // the derivation.
      if (declared == null) {
         throw new APISecConfigInitializationException(APIContractErrorCode.UNCALLABLE_MCP_TOOL,
                                                      "API '" + httpAPI.getName() + "' is marked " +
                                                      "mcp-tool=\"true\" but its mandatory param '" + name + "' is " +
                                                      "listed in mcp-hidden-params and declares no default, so no " +
                                                      "tool call could send it. Declare a default on the param, or " +
                                                      "remove it from mcp-hidden-params."
                                                      );
      }
      hiddenDefaults.put(name, declared);
   }

   /*
    * A scalar is a non-file schema that is neither object nor array and has
    * no oneOf, anyOf or allOf.
    */
   private static boolean isScalar(Schema schema) {
      // A null schema counts as non-scalar, which is how a split without resolvable items turns
      // into an error.
      return schema != null && !(schema instanceof FileSchema)
             && !schema.hasObjectType() && !schema.hasArrayType()
             && schema.getOneOf().isEmpty() && schema.getAnyOf().isEmpty() && schema.getAllOf().isEmpty();
   }

   /*
    * Appends the advisor's provenance sentence to the argument's description,
    * keeping any existing description first.
    */
   private static Schema withArgumentProvenance(Schema schema, String argument,
                                                MCPToolRelationshipAdvisor advisor,
                                                ConfigurationResolver resolver) {
      // The existing description is read through the resolver rather than straight from the
      // schema, and it is passed to the advisor so the advisor can decide what, if anything, to
      // add.
      String existing = resolver.description(schema);
      String provenance = advisor.argumentProvenance(argument, existing);

      if (provenance == null) {
         return schema;
      }

      // For example, "User id." and "Taken from list_users." merge into "User id. Taken from
      // list_users."; with no existing text the provenance stands alone.
      String merged = (existing == null || existing.isEmpty()) ? provenance
                                                               : existing + " " + provenance;

      return Schema.Builder.from(schema)
                           .description(merged)
                           .build();
   }

   /*
    * Appends a sentence to a description, spaced from what is already there.
    */
   static void appendSentence(StringBuilder prose, String sentence) {
      // Null or whitespace-only sentences add nothing, not even the separating space; any other
      // sentence is appended as given, untrimmed.
      if (sentence == null || sentence.trim().isEmpty()) {
         return;
      }

      if (prose.length() > 0) {
         prose.append(' ');
      }
      prose.append(sentence);
   }

   /*
    * The action param name declared by the API's key.
    */
   private static String operationParamOf(HttpAPI httpAPI) {
      // The returned name is compared with every path, query and body key in of() to drop the
      // action param.
      return httpAPI.getKey().getDeclaredActionParamName();
   }

   /*
    * Collects the request body's properties, per media type, as arguments.
    */
   private static Map<String, Schema> bodyProperties(HttpAPI httpAPI, ConfigurationResolver resolver)
      throws APISecConfigInitializationException {
      Schema body = httpAPI.getRequestBody();

      // With no body, or no media types, arguments come only from path and query params.
      if (body == null || body.getMediaTypes().isEmpty()) {
         return new LinkedHashMap<>();
      }

      Map<String, Schema> properties = new LinkedHashMap<>();

      for (Map.Entry<MediaType, Schema> entry : body.getMediaTypes().entrySet()) {
         // Each media type's payload is resolved on its own; an unresolved reference throws and
         // quotes that reference.
         Schema payload = resolver.resolveSchema(entry.getValue());

         if (payload == null) {
            throw new APISecConfigInitializationException(APIContractErrorCode.UNREPRESENTABLE_MCP_TOOL,
                                                         "API '" + httpAPI.getName() + "' is marked " +
                                                         "mcp-tool=\"true\" but its request body reference '" +
                                                         entry.getValue().getRef() + "' does not resolve to a " +
                                                         "declared schema");
         }

         // Only file parts are left out; every other part becomes an argument.
         if (payload instanceof MultipartSchema) {
            // Part content is stored as declared, possibly still a reference; only content that is
            // directly a file schema is skipped.
            for (Map.Entry<String, Part> part : ((MultipartSchema) payload).getParts().entrySet()) {
               if (!(part.getValue().getContent() instanceof FileSchema)) {
                  properties.put(part.getKey(), part.getValue().getContent());
               }
            }
            // Multipart payloads skip the shape checks below, which apply only to other media
            // types.
            continue;
         }

         // A body that chooses between alternative shapes cannot flatten into one argument set.
         if (!payload.getOneOf().isEmpty() || !payload.getAnyOf().isEmpty()) {
            // This test comes before the object check, so a body with alternatives gets this
            // clearer message; allOf is not rejected here.
            throw new APISecConfigInitializationException(APIContractErrorCode.UNREPRESENTABLE_MCP_TOOL,
                                                         "API '" + httpAPI.getName() + "' is marked " +
                                                         "mcp-tool=\"true\" but its '" +
                                                         entry.getKey().mimeValue() + "' request body chooses " +
                                                         "between alternative shapes, and a tool's arguments are " +
                                                         "one flat set that cannot say which names belong to " +
                                                         "which shape");
         }

         // For example, a payload with no types but declared properties passes, while one typed
         // only as string fails even with properties.
         if (!isObjectSchema(payload)) {
            throw new APISecConfigInitializationException(APIContractErrorCode.UNREPRESENTABLE_MCP_TOOL,
                                                         "API '" + httpAPI.getName() + "' is marked " +
                                                         "mcp-tool=\"true\" but its '" +
                                                         entry.getKey().mimeValue() + "' request body is not an " +
                                                         "object schema, so it cannot be expressed as tool arguments");
         }

         // Pattern-named properties have no fixed names, so the body does not flatten into arguments.
         if (!payload.getPatternProperties().isEmpty()) {
            throw new APISecConfigInitializationException(APIContractErrorCode.UNREPRESENTABLE_MCP_TOOL,
                                                         "API '" + httpAPI.getName() + "' is marked " +
                                                         "mcp-tool=\"true\" but its '" +
                                                         entry.getKey().mimeValue() + "' request body names keys by " +
                                                         "pattern, which cannot be expressed as named tool arguments");
         }
         // putAll lets a later media type silently overwrite a property of the same name from an
         // earlier one, unlike claim.
         properties.putAll(payload.getProperties());
      }
      return properties;
   }

   /*
    * Each argument name may come from only one source; a second claim is an
    * error.
    */
   private static void claim(HttpAPI httpAPI, Map<String, Schema> arguments, Map<String, String> claimedBy,
                             String name, Schema schema, String source)
      throws APISecConfigInitializationException {
      // Map.put returns the earlier label, so a non-null owner means the name was already taken by
      // another source.
      String owner = claimedBy.put(name, source);

      if (owner != null) {
         throw new APISecConfigInitializationException(APIContractErrorCode.UNREPRESENTABLE_MCP_TOOL,
                                                      "API '" + httpAPI.getName() + "' is marked " +
                                                      "mcp-tool=\"true\" but its " + source + " '" + name + "' " +
                                                      "collides with the " + owner + " of the same name; a tool's " +
                                                      "arguments are one flat set, so each name may be claimed only " +
                                                      "once");
      }
      // The schema is stored only once the name is confirmed unclaimed.
      arguments.put(name, schema);
   }

   /*
    * An object schema declares the object type, or declares no type but has
    * properties or pattern properties.
    */
   private static boolean isObjectSchema(Schema schema) {
      // For example, types [OBJECT] is true, types [] with properties is true, and types [STRING]
      // is false whatever the properties.
      List<SchemaType> types = schema.getTypes();

      if (types.contains(SchemaType.OBJECT)) {
         return true;
      }
      return types.isEmpty()
             && (!schema.getProperties().isEmpty() || !schema.getPatternProperties().isEmpty());
   }

   /*
    * The references to declare once as defs: every recursive reference, and
    * any other reference named at two or more sites.
    */
   static Set<String> hoistedReferences(String apiName, ConfigurationResolver resolver,
                                        Collection<Schema> schemas)
      throws APISecConfigInitializationException {
      // Since each target is scanned once, references inside a target count once however often
      // that target is reached. For example, arguments a and b both referencing Address give
      // Address 2 sites and hoist it, while a Country referenced inside Address counts 1 and is
      // not hoisted.
      Map<String, Integer> siteCounts = new HashMap<>();
      Set<String> recursive = new LinkedHashSet<>();
      Set<String> scanned = new HashSet<>();
      Deque<String> active = new ArrayDeque<>();

      for (Schema schema : schemas) {
         scan(apiName, resolver, schema, siteCounts, recursive, scanned, active);
      }

      // Recursive names come first in their found order; the multi-site names follow in HashMap
      // order, and the set drops any name in both groups.
      Set<String> hoisted = new LinkedHashSet<>(recursive);

      for (Map.Entry<String, Integer> entry : siteCounts.entrySet()) {
         if (entry.getValue() >= 2) {
            hoisted.add(entry.getKey());
         }
      }
      return hoisted;
   }

   /*
    * Walks a schema tree, counting reference sites and flagging any target
    * reachable from itself. The active stack holds the references on the
    * current descent path, so meeting one still on the stack is a cycle.
    * Non-reference schemas are checked for patterns without an ECMA-262 form
    * before their children are followed.
    */
   private static void scan(String apiName, ConfigurationResolver resolver, Schema schema,
                            Map<String, Integer> siteCounts, Set<String> recursive, Set<String> scanned,
                            Deque<String> active)
      throws APISecConfigInitializationException {
      if (schema == null) {
         return;
      }

      // The site is counted before the cycle test, so a self-reference counts too. For example, an
      // argument referencing Node, whose child references Node, counts Node twice and also marks
      // it recursive.
      if (schema.isRef()) {
         String name = resolver.refName(schema);

         siteCounts.merge(name, 1, Integer::sum);

         if (active.contains(name)) {
            recursive.add(name);
            return;
         }

         // A reference missing from the registry aborts the derivation instead of being skipped.
         Schema target = resolver.schemaNamed(name);

         if (target == null) {
            throw new APISecConfigInitializationException(APIContractErrorCode.UNREPRESENTABLE_MCP_TOOL,
                                                         "MCP tool derivation: schema reference '" + name +
                                                         "' is not declared in the schemas registry");
         }

         // Each target is scanned once; later sites are only counted.
         if (!scanned.add(name)) {
            return;
         }
         // The push and pop bracket only this target's descent, so active always holds just the
         // current path.
         active.push(name);
         scan(apiName, resolver, target, siteCounts, recursive, scanned, active);
         active.pop();
         return;
      }

      // Reference schemas are not checked themselves; their targets are checked once, when first
      // scanned.
      requirePortablePatterns(apiName, resolver, schema);

      for (Schema child : schema.getAllChildSchemas()) {
         scan(apiName, resolver, child, siteCounts, recursive, scanned, active);
      }
   }

   /**
    * of() fills the two maps directly, since the outer class can reach these private fields; the
    * constructor then copies them.
    */
   static final class Builder
      extends InputSchema.Builder {
      private final Map<String, Character> splitDelimiters = new LinkedHashMap<>();
      private final Map<String, String> hiddenDefaults = new LinkedHashMap<>();

      @Override
      public HttpAPIInputSchema build() {
         // Each call builds a new instance from the builder's current contents.
         return new HttpAPIInputSchema(this);
      }
   }

   /*
    * The argument a path param becomes: ordinarily its declaration. A
    * catch-all param receives several segments in one value, so its segment
    * pattern is replaced by the repeated-segment form; if that form is not
    * supported, the declaration is kept.
    */
   private static Schema argumentSchemaOf(ConfigurationResolver resolver, HttpAPIPathParam pathParam) {
      Schema declared = pathParam.getSchema();
      // The pattern is read through the resolver, so one declared by reference is still found.
      String segmentPattern = resolver.pattern(declared);

      // A param that is not catch-all, or that has no pattern, keeps its declaration unchanged.
      if (!pathParam.isCatchAll() || segmentPattern == null) {
         return declared;
      }

      // A "java" dialect pattern is translated into the repeated-segment form; any other dialect
      // is validated as written. The max segment count is passed to both.
      EcmaRegexTranslator.Result joined = "java".equals(resolver.patternDialect(declared))
                                        ? EcmaRegexTranslator.translateRepeatedSegments(segmentPattern, pathParam.getMaxSegments())
                                        : EcmaRegexTranslator.validateRepeatedSegments(segmentPattern, pathParam.getMaxSegments());

      // The kept declaration still reaches the pattern checks in the reference scan, so an
      // unsupported pattern may be rejected there.
      if (!joined.isSupported()) {
         return declared;
      }

      Schema.Builder composed = Schema.Builder.from(declared);

      // The joined pattern replaces the declared one, so its dialect and pattern reference are cleared.
      composed.pattern(joined.getPattern());
      // Clearing these stops the old dialect or pattern reference from being applied to the new
      // pattern.
      composed.patternDialect(null);
      composed.patternRef(null);
      return composed.build();
   }

   /*
    * Rejects a schema whose value pattern or property-name patterns have no
    * ECMA-262 form a tool schema can carry.
    */
   private static void requirePortablePatterns(String apiName, ConfigurationResolver resolver, Schema schema)
      throws APISecConfigInitializationException {
      // A null result is passed over and only an unsupported one throws, quoting the construct the
      // translator reports.
      EcmaRegexTranslator.Result value = resolver.ecmaPattern(schema);

      if (value != null && !value.isSupported()) {
         throw new APISecConfigInitializationException(APIContractErrorCode.UNREPRESENTABLE_MCP_TOOL,
                                                      "API '" + apiName + "' is marked mcp-tool=\"true\" but an " +
                                                      "argument is constrained by the pattern '" +
                                                      resolver.pattern(schema) + "', which uses " +
                                                      value.getUnsupported() + " and so has no ECMA-262 form a " +
                                                      "tool schema can carry");
      }

      // Each property-name pattern is checked the same way, so one unportable key rejects the
      // whole tool.
      for (PropertyNamePattern key : schema.getPatternProperties().keySet()) {
         EcmaRegexTranslator.Result name = resolver.ecmaNamePattern(key);

         if (name != null && !name.isSupported()) {
            throw new APISecConfigInitializationException(APIContractErrorCode.UNREPRESENTABLE_MCP_TOOL,
                                                         "API '" + apiName + "' is marked mcp-tool=\"true\" but " +
                                                         "an argument names members by the pattern '" +
                                                         resolver.namePattern(key) + "', which uses " +
                                                         name.getUnsupported() + " and so has no ECMA-262 form a " +
                                                         "tool schema can carry");
         }
      }
   }
}
