/*
 * Checks each protobuf message received on a gRPC call against configured field rules, and passes
 * any embedded HTTP request through the servlet security and authentication pipeline.
 * validateMessage counts the message against the stream limit kept on the shared request wrapper,
 * then picks the rule set: either a named template or the API's own rules. walkMessageRules then
 * checks every field and oneof, and recurses into nested messages through GRPC-typed rules.
 * evaluateValue routes each value to a type-specific check, and any violation ends the walk with a
 * GrpcCallValidationException. When an HTTP_REQUEST field was evaluated, its wrapper is stored on
 * the GrpcContext, and cleanUp must run afterwards to undo the thread and transaction state that
 * validateAndAuthenticateRequest set up.
 */
package com.adventnet.iam.security;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.OneofDescriptor;
import com.google.protobuf.Message;
import com.zoho.security.SFCorePlugin;
import com.zoho.security.agent.ZSecContextManager;
import com.zoho.security.agent.grpc.GrpcContext;
import com.zoho.security.agent.grpc.GrpcRequestWrapper;
import com.zoho.security.agent.grpc.error.GrpcCallValidationErrorCode;
import com.zoho.security.agent.grpc.error.GrpcCallValidationException;
import com.zoho.security.api.Range;
import com.zoho.security.api.grpc.ComponentRuleValidator;
import com.zoho.security.api.grpc.GrpcFieldRule;
import com.zoho.security.api.grpc.GrpcMapTemplateRule;
import com.zoho.security.api.grpc.GrpcOneofFieldRule;
import com.zoho.security.api.grpc.GrpcSecurityConfiguration;
import com.zoho.security.api.grpc.GrpcTemplateRule;
import com.zoho.security.api.grpc.WAFAppGrpcAPI;
import com.zoho.security.api.http.HttpTemplate;
import com.zoho.security.api.protection.AuthenticationValidator;
import com.zoho.security.core.parser.error.ParseException;
import com.zoho.security.core.rule.RuleException;
import com.zoho.security.core.type.Value;
import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.core.validator.error.ValidationException;
import com.zoho.security.eventfw.ExecutionTimer;
import com.zoho.security.eventfw.pojos.log.ZSEC_PERFORMANCE_ANOMALY;
import com.zoho.security.eventfwimpl.ZSecSinglePointLoggerImplProvider;
import com.zoho.security.rule.condition.error.ConditionEvaluationException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Each instance wraps one stream message. Callers run validateMessage and then cleanUp; the
 * GrpcContext carries everything that outlives a single message, such as the stream counter and
 * the HTTP request wrapper.
 */
public class GrpcMessageValidator extends ComponentRuleValidator {

    private static final Logger LOGGER = Logger.getLogger(GrpcMessageValidator.class.getName());
    /**
     * Shared per-call context. It supplies the API definition, the security configuration and the
     * security provider, and it also holds the HTTP request wrapper that cleanUp later reads.
     */
    private final GrpcContext context;
    /**
     * The message being validated. The private evaluate and walk methods take their own message
     * parameter, because nested messages are walked with the same code.
     */
    private final Message message;


    /**
     * @param message     Current message received in gRPC stream
     * @param grpcContext GRPC context
     */
    public GrpcMessageValidator(Message message, GrpcContext grpcContext) {
        super();
        this.message = message;
        this.context = grpcContext;
    }

    /**
     * Validates the message
     *
     * @throws GrpcCallValidationException When validation fails
     */
    public void validateMessage() throws GrpcCallValidationException {

        // The counter lives on the request wrapper, not on this object, so it accumulates across
        // all validators created for the same stream.
        WAFAppGrpcAPI grpcApi = context.getGrpcApi();
        GrpcRequestWrapper requestWrapper = context.getRequestWrapper();
        // The count is incremented before any other check, so even a message that later fails, or
        // a null message, uses up one slot of the stream limit.
        int messageCount = requestWrapper.incrementStreamMessageCount();

        // Strictly greater than: with a stream limit of 5, messages 1 to 5 pass and the sixth
        // throws RESOURCE_EXHAUST before its content is looked at.
        if (messageCount > grpcApi.getStreamLimit()) {
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.RESOURCE_EXHAUST, "Stream limit exceeded for method:" + grpcApi.getFullMethodName() + ".Count: " + messageCount);
        }

        evaluateRequestMessage(message);
    }


    private void evaluateRequestMessage(Message message) throws GrpcCallValidationException {
        WAFAppGrpcAPI grpcApi = context.getGrpcApi();

        // The null check sits here rather than in validateMessage, so a null message has already
        // been counted against the stream limit.
        if (message == null) {
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.REQUEST_MESSAGE_NULL, "Request message is null for method '" + grpcApi.getFullMethodName() + "'");
        }

        GrpcSecurityConfiguration config = context.getSecurityConfiguration();

        // Resolve the active rules: when a template is configured,
        // the WAFAppGrpcAPI's own field-rules / oneof-field-rules are not used.
        Map<String, GrpcFieldRule> fieldRules = null;
        Map<String, GrpcOneofFieldRule> oneofRules = null;
        // A template and the API's own rules are never merged. With a template, the API-level
        // field and oneof rules are ignored entirely, and a missing template fails the whole
        // message rather than falling back to the API rules.
        if (grpcApi.hasTemplate()) {
            GrpcTemplateRule template = config.getGrpcTemplate(grpcApi.getTemplateName());
            if (template == null) {
                throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_NOT_CONFIGURED, "No grpc-template configured for field '" + grpcApi.getTemplateName() + "'", grpcApi.getTemplateName());
            }
            fieldRules = template.getFieldRules();
            oneofRules = template.getOneofFieldRules();
        } else {
            fieldRules = grpcApi.getFieldRules();
            oneofRules = grpcApi.getOneofFieldRules();
        }

        // The same walk is reused for nested messages, with rules taken from the template named by
        // a GRPC-typed field rule.
        walkMessageRules(message, fieldRules, oneofRules, config);
    }


    /**
     * Walks a single message level (top-level or nested). Validates message-level min-occurrences,
     * then evaluates each non-oneof field and each oneof group against the configured rules.
     */
    private void walkMessageRules(Message message,
                                  Map<String, GrpcFieldRule> fieldRules,
                                  Map<String, GrpcOneofFieldRule> oneofRules,
                                  GrpcSecurityConfiguration config) throws GrpcCallValidationException {
        // Rules are matched against the message's own descriptor, so the schema of the received
        // message decides which fields must be configured.
        Descriptors.Descriptor descriptor = message.getDescriptorForType();

        // The schema consistency check runs first, so a rule for a field missing from the proto is
        // reported before any field value is evaluated.
        validateRequiredConfiguredFields(descriptor, fieldRules, oneofRules);

        for (FieldDescriptor fd : descriptor.getFields()) {
            // getRealContainingOneof returns null for proto3 optional fields, whose oneof is
            // synthetic. Such fields are therefore validated here as ordinary fields, and
            // getRealOneofs below never lists them.
            if (fd.getRealContainingOneof() != null) {
                continue; // oneof members are evaluated via their oneof group below
            }
            // Every non-oneof field in the schema needs a rule, whether or not the client set it.
            // A message type with a field that has no rule always fails, so the rules act as an
            // allowlist of the schema.
            GrpcFieldRule rule = fieldRules == null ? null : fieldRules.get(fd.getName());
            if (rule == null) {
                throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_NOT_CONFIGURED, "No rule configured for field '" + fd.getName() + "' in message '" + descriptor.getFullName() + "'", fd.getName());
            }
            // Fields are evaluated in descriptor order, and the first violation stops the walk.
            evaluateField(message, fd, rule, config);
        }

        // Each real oneof group is matched by its oneof name, not by member name. Member rules are
        // looked up inside the group rule in evaluateOneofField.
        for (OneofDescriptor od : descriptor.getRealOneofs()) {
            GrpcOneofFieldRule oneofRule = oneofRules == null ? null : oneofRules.get(od.getName());
            if (oneofRule == null) {
                throw new GrpcCallValidationException(GrpcCallValidationErrorCode.ONEOF_FIELD_NOT_CONFIGURED, "No rule configured for oneof '" + od.getName() + "' in message '" + descriptor.getFullName() + "'", od.getName());
            }
            // Oneofs are evaluated after all regular fields, so a regular-field violation is
            // reported first when both occur.
            evaluateOneofField(message, od, oneofRule, config);
        }
    }

    // ---------------- Configured-vs-proto validation ----------------

    /**
     * Ensures every required (min-occurrences-gated) configured field/oneof is present in the proto
     * message schema. A rule declared for a field/oneof the proto no longer defines is a consistency
     * bug that would otherwise pass validation silently; surface it as an explicit violation instead.
     */
    private void validateRequiredConfiguredFields(Descriptor descriptor,
                                                   Map<String, GrpcFieldRule> fieldRules,
                                                   Map<String, GrpcOneofFieldRule> oneofRules) throws GrpcCallValidationException {

        // Only rules gated by hasMinOccurrences are checked against the schema. A rule without a
        // minimum that names a field absent from the proto is ignored.
        if (fieldRules != null) {
            for (GrpcFieldRule rule : fieldRules.values()) {
                // Field rules are looked up by rule.getName(), while walkMessageRules looks them
                // up by map key, so both are expected to hold the proto field name.
                if (hasMinOccurrences(rule) && descriptor.findFieldByName(rule.getName()) == null) {
                    throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_NOT_IN_SCHEMA, "Field '" + rule.getName() + "' requires at least " + rule.getMinOccurrences() + " occurrences, found: 0", rule.getName());
                }
            }
        }

        if (oneofRules != null) {
            for (GrpcOneofFieldRule oneofRule : oneofRules.values()) {
                // Oneof rules use their own threshold here: any min-occurrences above -1,
                // including 0, requires that a oneof with that name exists in the schema.
                if (oneofRule.getMinOccurrences() > -1 && !hasOneof(descriptor, oneofRule.getName())) {
                    throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_NOT_IN_SCHEMA, "Oneof '" + oneofRule.getName() + "' requires at least " + oneofRule.getMinOccurrences() + " occurrences, but no member is set", oneofRule.getName());
                }
            }
        }
    }

    /**
     * A linear scan of the real oneofs by name. Synthetic oneofs of proto3 optional fields never
     * match, because getRealOneofs leaves them out.
     */
    private boolean hasOneof(Descriptor descriptor, String oneofName) {
        for (OneofDescriptor od : descriptor.getRealOneofs()) {
            if (od.getName().equals(oneofName)) {
                return true;
            }
        }
        return false;
    }

    // ---------------- Field-level evaluation ----------------

    /**
     * Enforces presence (min-occurrences) and then evaluates the field value against its rule.
     * For a repeated non-map field each element is evaluated independently via the rule's fieldType;
     * for a map or singular field the single value is evaluated.
     */
    void evaluateField(Message message, FieldDescriptor fd, GrpcFieldRule rule, GrpcSecurityConfiguration config) throws GrpcCallValidationException {

        // Presence is checked before the value. A missing required field therefore fails with
        // FIELD_MIN_OCCURRENCES_FAILED even if its default value would pass the type check.
        if (hasMinOccurrences(rule)) {
            int occurrences;
            // For repeated fields, including maps, the occurrence count is the number of elements;
            // for example, 3 list entries or 3 map entries give 3.
            if (fd.isRepeated()) {
                occurrences = message.getRepeatedFieldCount(fd);
            } else {
                // Without presence tracking (a plain proto3 scalar), an unset field cannot be told
                // apart from one set to its default. A minimum on such a field is rejected
                // outright instead of being guessed.
                if (!fd.hasPresence()) {
                    LOGGER.log(Level.SEVERE, "min-occurrences cannot be enforced on field ''{0}'' because it has no presence tracking. " +
                            "Declare the field as ''optional {1} {0} = ...'' in the .proto file to fix this.", new Object[] {rule.getName(), fd.getType().name().toLowerCase()});
                    throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_PRESENCE_NOT_DETECTABLE, "Field '" + rule.getName() + "' has no presence tracking; cannot detect whether the field was explicitly set by the client. " + "Declare it as 'optional' in the .proto file to enable presence tracking.", rule.getName());
                }
                // A singular field with presence counts as 0 or 1, so any minimum above 1 can
                // never be met by a singular field.
                occurrences = message.hasField(fd) ? 1 : 0;
            }

            if (!isMinOccurrencesSatisfied(rule, occurrences)) {
                throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_MIN_OCCURRENCES_FAILED, "Field '" + rule.getName() + "' requires at least " + rule.getMinOccurrences() + " occurrences, found: " + occurrences, rule.getName());
            }
        }

        // For an unset singular field, getField returns the type's default value, and for a
        // repeated field it returns a list, possibly empty.
        Object fieldValue = message.getField(fd);
        // Map fields are also repeated, but they are excluded here so that the whole entry list
        // reaches evaluateMapValue as one value.
        if (fd.isRepeated() && !fd.isMapField()) {
            @SuppressWarnings("unchecked")
            List<Object> values = (List<Object>) fieldValue;
            for (int i = 0; i < values.size(); i++) {
                // Each element gets an indexed path: a rule named tags with three values is
                // checked as tags[0], tags[1] and tags[2], each against the same rule.
                evaluateValue(rule, values.get(i), rule.getName() + "[" + i + "]", fd, config);
            }
        } else {
            // Map fields and singular fields are evaluated as a single value.
            // Optional scalar/enum/message fields have presence support; do not evaluate them
            // if they were not sent, otherwise getField returns the default value.
            if (!fd.isRepeated() && fd.hasPresence() && !message.hasField(fd)) {
                return;
            }
            // Fields without presence reach this line even when unset, so a plain proto3 scalar is
            // always evaluated, possibly with its default value such as an empty string or 0.
            evaluateValue(rule, fieldValue, rule.getName(), fd, config);
        }
    }

    /**
     * Validates a protobuf {@code map<K, V>} field against the map template named by the rule.
     * Each entry's key is checked against the template's key type, then the entry value is
     * evaluated with the rule configured for that key; a key without a rule is a violation.
     */
    private void evaluateMapValue(Object fieldValue, GrpcFieldRule rule, FieldDescriptor fd, GrpcSecurityConfiguration config) throws GrpcCallValidationException {
        // A MAP rule attached to a non-map field is a configuration mismatch and is reported as an
        // invalid type for that field.
        if (!fd.isMapField()) {
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_INVALID_TYPE, "Field '" + rule.getName() + "' expected map type", rule.getName());
        }
        // getField on a map field yields a list of synthetic entry messages, not a java.util.Map.
        // Anything else is rejected here.
        if (!(fieldValue instanceof List)) {
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_INVALID_TYPE, "Field '" + rule.getName() + "' expected map entries but was: " + fieldValue.getClass().getName(), rule.getName());
        }

        // Protobuf map entries are generated messages with fields named key and value. Both are
        // looked up once and reused for every entry.
        Descriptor mapEntryDescriptor = fd.getMessageType();
        FieldDescriptor keyFd = mapEntryDescriptor.findFieldByName("key");
        FieldDescriptor valueFd = mapEntryDescriptor.findFieldByName("value");
        if (keyFd == null || valueFd == null) {
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_INVALID_TYPE, "Field '" + rule.getName() + "' is not a valid protobuf map entry", rule.getName());
        }

        @SuppressWarnings("unchecked")
        List<Object> entries = (List<Object>) fieldValue;
        // The map template is resolved only after the type checks pass, so an empty map still
        // needs a configured template.
        GrpcMapTemplateRule mapTemplate = config.getGrpcMapTemplate(rule.getTemplateName());
        if (mapTemplate == null) {
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_NOT_CONFIGURED, "No map-template configured for field '" + rule.getName() + "'", rule.getName());
        }

        // Entries are checked in list order, and the first bad key or value stops the loop.
        for (int i = 0; i < entries.size(); i++) {
            Object entryObj = entries.get(i);
            if (!(entryObj instanceof Message)) {
                throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_INVALID_TYPE, "Field '" + rule.getName() + "[" + i + "]" + "' expected map entry Message but was: " + entryObj.getClass().getName(), rule.getName() + "[" + i + "]");
            }
            Message entry = (Message) entryObj;
            Object key = entry.getField(keyFd);
            // The key type comes from the template, not from the proto. For example, a template
            // declaring LONG keys on a map<int32, ...> field fails here because the key arrives as
            // Integer.
            validateMapKeyType(mapTemplate.getKeyType(), key, rule.getName() + "[" + i + "].key");
            // The key is turned into a string to find the per-key rule. A map field named attrs
            // with key 7 looks up rule "7", and its value is evaluated under the path attrs.7.
            String keyName = String.valueOf(key);
            // Rules are per key, so the map template also acts as an allowlist of keys: any key
            // without a rule fails the message.
            GrpcFieldRule valueRule = mapTemplate.getKeyRule(keyName);
            if (valueRule == null) {
                throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_NOT_CONFIGURED, "No rule configured for map key '" + keyName + "' in field '" + rule.getName() + "'", rule.getName());
            }
            // valueFd is passed on as the field descriptor, so a MAP rule on a value would be
            // checked against the entry's value field.
            evaluateValue(valueRule, entry.getField(valueFd), rule.getName() + "." + keyName, valueFd, config);
        }
    }

    private void validateMapKeyType(TypeDefinition.TYPE keyType, Object value, String fieldPath) throws GrpcCallValidationException {
        // Key checks follow the boxed Java types protobuf uses: String, Integer for 32-bit and
        // Long for 64-bit integer types, and Boolean. Any other declared key type is unsupported.
        switch (keyType) {
            case STRING:
                if (!(value instanceof String)) {
                    throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_INVALID_TYPE, "Field '" + fieldPath + "' expected string key but was: " + value.getClass().getName(), fieldPath);
                }
                break;
            case LONG:
                if (!(value instanceof Long)) {
                    throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_INVALID_TYPE, "Field '" + fieldPath + "' expected long key but was: " + value.getClass().getSimpleName(), fieldPath);
                }
                break;
            case INT:
                if (!(value instanceof Integer)) {
                    throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_INVALID_TYPE, "Field '" + fieldPath + "' expected int key but was: " + value.getClass().getSimpleName(), fieldPath);
                }
                break;
            case BOOLEAN:
                if (!(value instanceof Boolean)) {
                    throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_INVALID_TYPE, "Field '" + fieldPath + "' expected boolean key but was: " + value.getClass().getName(), fieldPath);
                }
                break;
            default:
                throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_UNSUPPORTED_TYPE, "Unsupported protobuf map key type '" + keyType + "' for field '" + fieldPath + "'", fieldPath);
        }
    }


    /**
     * Dispatches a single concrete (non-repeated) value to the validation matching the rule's
     * declared field type. Throws a field-scoped {@link GrpcCallValidationException} on any
     * constraint violation; passes silently otherwise.
     */
    private void evaluateValue(GrpcFieldRule rule, Object value, String fieldPath, FieldDescriptor fd, GrpcSecurityConfiguration config) throws GrpcCallValidationException {
        // The rule's declared type, not the proto field type, chooses the check. Each branch then
        // confirms that the runtime value has the matching Java type.
        switch (rule.getFieldType()) {
            case STRING:
                evaluateStringValue(rule, value, fieldPath);
                break;
            case LONG:
            case INT:
            case FLOAT:
            case DOUBLE:
                evaluateNumericValue(rule, value, fieldPath);
                break;
            case BOOLEAN:
                evaluateBooleanValue(rule, value, fieldPath);
                break;
            case ENUM:
                evaluateEnumValue(rule, value, fieldPath);
                break;
            case BYTES:
                evaluateBytesValue(rule, value, fieldPath);
                break;
            case HTTP_REQUEST:
                evaluateHttpRequestValue(rule, value);
                break;
            case MAP:
                evaluateMapValue(value, rule, fd, config);
                break;
            // GRPC rules recurse: the nested message is walked with the field and oneof rules of
            // the template the rule names. Nesting depth therefore follows the message structure.
            case GRPC: {
                if (!(value instanceof Message)) {
                    throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_NESTED_MESSAGE_EXPECTED, "Field '" + fieldPath + "' expected a nested Message but was: " + value.getClass().getName(), fieldPath);
                }
                // A missing template is reported against rule.getName() rather than the indexed
                // path, so for repeated nested messages the element index is not reported.
                GrpcTemplateRule template = config.getGrpcTemplate(rule.getTemplateName());
                if (template == null) {
                    throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_NOT_CONFIGURED, "No grpc-template configured for field '" + rule.getName() + "'", rule.getName());
                }
                walkMessageRules((Message) value, template.getFieldRules(), template.getOneofFieldRules(), config);
                break;
            }
            default:
                throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_UNSUPPORTED_TYPE, "Unsupported gRPC field type '" + rule.getFieldType() + "' for field '" + fieldPath + "'", fieldPath);
        }
    }

    private void evaluateHttpRequestValue(GrpcFieldRule rule, Object value) throws GrpcCallValidationException {
        // The security provider builds a servlet-style request from the field value. The rule's
        // template name is then attached under the HttpTemplate class name as the attribute key.
        APIRequestWrapper requestWrapper = context.getSecurityProvider().getHttpAPIRequestWrapperInstance(value);
        requestWrapper.setAttribute(HttpTemplate.class.getName(), rule.getTemplateName());
        try {
            // The wrapper is stored on the context before validation starts. Even when validation
            // throws, cleanUp can still find it and release the request state.
            context.setApiRequestWrapper(requestWrapper);
            validateAndAuthenticateRequest(requestWrapper);
        } catch (IAMSecurityException e) {
            throw e;
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Unknown error while validating http request received through gRPC message: {0}", e.getMessage());
            LOGGER.log(Level.FINE, "Unknown error trace  : ", e);
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.VALIDATION_FAILED, e, rule.getName());
        }
    }

    private void evaluateEnumValue(GrpcFieldRule rule, Object value, String fieldPath) throws GrpcCallValidationException {
        if (!(value instanceof EnumValueDescriptor)) {
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_INVALID_TYPE, "Field '" + fieldPath + "' expected enum value but was: " + value.getClass().getName(), fieldPath);
        }
        // Enum values are matched by their symbolic name from the EnumValueDescriptor, not by
        // their number.
        String enumName = ((EnumValueDescriptor) value).getName();
        // A value is allowed only if its name appears in the rule's allowed set. An empty set
        // rejects every value.
        if (!rule.getAllowedEnumValues().contains(enumName)) {
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.INVALID_FIELD_VALUE, "Field '" + fieldPath + "' enum value '" + enumName + "' is not allowed.", fieldPath);
        }
    }

    private void evaluateBooleanValue(GrpcFieldRule rule, Object value, String fieldPath) throws GrpcCallValidationException {
        if (!(value instanceof Boolean)) {
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_INVALID_TYPE, "Field '" + fieldPath + "' expected boolean value but was: " + value.getClass().getName(), fieldPath);
        }
    }

    private void evaluateStringValue(GrpcFieldRule rule, Object value, String fieldPath) throws GrpcCallValidationException {
        if (!(value instanceof String)) {
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_INVALID_TYPE, "Field '" + fieldPath + "' expected string value but was: " + value.getClass().getName(), fieldPath);
        }
        // Max length is compared against String.length(), which counts UTF-16 units, and is
        // checked before the condition, so an oversized string never reaches condition evaluation.
        String stringValue = String.valueOf(value);
        if (exceedsMaxLen(rule, stringValue)) {
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_MAX_LENGTH_EXCEEDED, "Field '" + fieldPath + "' exceeds max length " + rule.getMaxLen() + ", actual: " + stringValue.length(), fieldPath);
        }
        try {
            // A null condition means no pattern check. A condition that evaluates to false is a
            // pattern mismatch.
            if (rule.getCondition() != null && !rule.getCondition().evaluate(new Value(stringValue))) {
                throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_PATTERN_NOT_MATCHED, "Field '" + fieldPath + "' did not match configured regex condition", fieldPath);
            }
        } catch (ConditionEvaluationException e) {
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.VALIDATION_FAILED, e, fieldPath);
        }
    }

    private void evaluateNumericValue(GrpcFieldRule rule, Object value, String fieldPath) throws GrpcCallValidationException {
        if (!(value instanceof Number)) {
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_INVALID_TYPE, "Field '" + fieldPath + "' expected numeric value but was: " + value.getClass().getName(), fieldPath);
        }
        // The boxed type must match the rule exactly, with no widening. A rule of type LONG on an
        // int32 field fails, because protobuf delivers int32 values as Integer.
        switch (rule.getFieldType()) {
            case LONG:
                if (!(value instanceof Long)) {
                    throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_INVALID_TYPE, "Field '" + fieldPath + "' expected long but was: " + value.getClass().getSimpleName(), fieldPath);
                }
                break;
            case INT:
                if (!(value instanceof Integer)) {
                    throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_INVALID_TYPE, "Field '" + fieldPath + "' expected int but was: " + value.getClass().getSimpleName(), fieldPath);
                }
                break;
            case FLOAT:
                if (!(value instanceof Float)) {
                    throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_INVALID_TYPE, "Field '" + fieldPath + "' expected float but was: " + value.getClass().getSimpleName(), fieldPath);
                }
                break;
            case DOUBLE:
                if (!(value instanceof Double)) {
                    throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_INVALID_TYPE, "Field '" + fieldPath + "' expected double but was: " + value.getClass().getSimpleName(), fieldPath);
                }
                break;
            default:
                throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_UNSUPPORTED_TYPE, "evaluateNumericValue invoked for non-numeric field type: " + rule.getFieldType(), fieldPath);
        }
        // The value is checked only when the rule declares ranges. The configured ranges act as a
        // union: matching any one passes, and a value outside all of them fails.
        if (rule.hasRanges() && !isWithinConfiguredRange(rule, (Comparable) value)) {
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_RANGE_NOT_MATCHED, "Field '" + fieldPath + "' is out of configured range", fieldPath);
        }
    }

    private boolean isWithinConfiguredRange(GrpcFieldRule rule, @SuppressWarnings("rawtypes") Comparable value) {
        // Ranges are tried in configuration order, stopping at the first match. Each range
        // receives the boxed value as a raw Comparable.
        for (Range range : rule.getRanges()) {
            if (range.contains(value)) {
                return true;
            }
        }
        return false;
    }

    private void evaluateBytesValue(GrpcFieldRule rule, Object value, String fieldPath) throws GrpcCallValidationException {
        if (!(value instanceof ByteString)) {
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_INVALID_TYPE, "Field '" + fieldPath + "' expected bytes but was: " + value.getClass().getName(), fieldPath);
        }
        // The size passed on is ByteString.size(), the byte count of the payload.
        if (exceedsMaxSize(rule, ((ByteString) value).size())) {
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.FIELD_MAX_SIZE_EXCEEDED, "Field '" + fieldPath + "' exceeds max size " + rule.getMaxSize() + "KB, actual: " + ((ByteString) value).size() + "B", fieldPath);
        }
    }


    // ---------------- Oneof-level evaluation ----------------

    /**
     * Evaluates an oneof group. If no member is set in the message, the oneof must be optional
     * (min-occurrences of 0 or less) &mdash; otherwise the group fails. The single active
     * member is then resolved to its configured rule and evaluated; an unconfigured active member
     * is a violation.
     */
    private void evaluateOneofField(Message message, OneofDescriptor od, GrpcOneofFieldRule oneofRule, GrpcSecurityConfiguration config) throws GrpcCallValidationException {

        // getOneofFieldDescriptor returns the member currently set, or null when none is. A oneof
        // holds at most one member, so at most one field is evaluated per group.
        FieldDescriptor field = message.getOneofFieldDescriptor(od);

        // An unset oneof passes only when its min-occurrences is 0 or below. For example, a
        // minimum of 1 with nothing set throws ONEOF_MIN_OCCURRENCES_FAILED.
        if (field == null) {
            if (oneofRule.getMinOccurrences() > 0) {
                throw new GrpcCallValidationException(GrpcCallValidationErrorCode.ONEOF_MIN_OCCURRENCES_FAILED, "Oneof '" + oneofRule.getName() + "' requires at least " + oneofRule.getMinOccurrences() + " occurrences, but no member is set", oneofRule.getName());
            }
            return;
        }

        // Member rules are looked up by the proto field name of the active member. Inactive
        // members are never checked, even if they have no rule.
        GrpcFieldRule memberRule = oneofRule.getFieldRule(field.getName());
        if (memberRule == null) {
            throw new GrpcCallValidationException(GrpcCallValidationErrorCode.ONEOF_MEMBER_NOT_CONFIGURED, "Oneof '" + oneofRule.getName() + "' has unconfigured member set: " + field.getName(), field.getName());
        }
        // The active member goes through the same evaluateField as regular fields, so its own
        // min-occurrences rules and type checks also apply.
        evaluateField(message, field, memberRule, config);
    }

    /**
     * Intended to run after validateMessage. It does nothing unless an HTTP_REQUEST field stored a
     * request wrapper on the context.
     */
    public void cleanUp() {
        // After the pipeline cleanup, the wrapper is cleared from the context, so a second cleanUp
        // call finds no wrapper and does nothing.
        if(context.getApiRequestWrapper() != null) {
            validateAndAuthenticateRequestCleanup(context.getApiRequestWrapper());
            context.cleanAPIRequest();
        }
    }

    /**
     * Runs a request extracted from a gRPC message through the security filter steps: validation,
     * authentication, CSRF, DoS control, authorization and multipart handling. Every failure
     * surfaces as an exception.
     */
    public void validateAndAuthenticateRequest(HttpServletRequest apiRequest) throws IOException, ServletException {

        // This opens the security context and transaction that
        // validateAndAuthenticateRequestCleanup removes at its very end.
        ZSecContextManager.startContextAndSetTransaction(null, true, "GRPC_ValidateRequest");

        // From here on, every step works on the validated wrapper rather than the raw request; the
        // response wrapper is read back from one of its attributes.
        SecurityRequestWrapper securedRequest = SecurityUtil.getValidatedRequest(apiRequest, null, true);

        ExecutionTimer uvTimer = ExecutionTimer.startInstance();
        SecurityResponseWrapper response = (SecurityResponseWrapper) securedRequest.getAttribute(SecurityResponseWrapper.class.getName());

        SecurityFilterProperties securityFilterConfig = SecurityFilterProperties.getInstance(securedRequest);

        Authenticator defaultAuthImpl = securityFilterConfig.getAuthenticationProvider();

        SecurityUtil.setCurrentLogRequest(new SecurityLogRequestWrapper(securedRequest));

        ActionRule actionRule = securedRequest.getURLActionRule();

        // Protected URLs must authenticate first. Public URLs skip authentication but are still
        // throttled and authorized.
        if (!actionRule.isPublicURL()) {
            ExecutionTimer authTimer = ExecutionTimer.startInstance();
            boolean authenticated;
            boolean isAuthenticatedByIAM;
            AuthenticationRule authenticationRule = actionRule.getAuthenticationRule();

            // Without a per-URL authentication rule, the configured default provider authenticates
            // the request. If there is none, the request is rejected rather than treated as
            // public.
            if (authenticationRule == null) {
                if (defaultAuthImpl == null) {
                    LOGGER.log(Level.SEVERE, "Authentication provider is not configured");
                    throw new IAMSecurityException("AUTHENTICATION_PROVIDER_NOT_CONFIGURED");
                }
                authenticated = defaultAuthImpl.authenticate(securedRequest, response);
                isAuthenticatedByIAM = SecurityFilterProperties.isUsingIAMImpl();
            }
            else {
                // With a per-URL rule, authentication goes through a rule validator. Validation,
                // parse or rule errors become AUTHENTICATION_FAILED, with the cause kept.
                WAFAuthenticateAPI authenticateInput = new WAFAuthenticateAPI(securedRequest, response);
                AuthenticationValidator validator =  new AuthenticationValidator(authenticationRule,authenticateInput);
                try {
                    validator.validate();
                }
                catch (ValidationException | ParseException | RuleException e) {
                    LOGGER.log(Level.SEVERE, "Authentication failed, Error: {0}", new Object[] {e.getMessage()});
                    throw new IAMSecurityException("AUTHENTICATION_FAILED", e);
                }
                // The validator's match result decides authentication. The registered provider
                // named by the rule then reports whether the login was handled by IAM.
                authenticated = validator.getResult().isMatched();
                isAuthenticatedByIAM = SecurityUtil.getAuthenticationProviderFromRegistry(authenticationRule.getAuthenticationProvider()).isAuthenticatedByIAM(authenticateInput);
            }

            // Before rejecting, response headers are set and the URL validation timing is
            // recorded, so a failed authentication still produces both.
            if (!authenticated) {
                response.setDynamicHeaders(securedRequest, actionRule.getResponseHeaderRules(), securityFilterConfig, false);
                ZSEC_PERFORMANCE_ANOMALY.pushUrlValidation(securedRequest.getRequestURI(), uvTimer);
                throw new IAMSecurityException("AUTHENTICATION_FAILED");
            }

            // The partial-encryption step can return a new wrapper, which is why securedRequest is
            // reassigned before the remaining checks use it.
            securedRequest = URLRule.validatePartialEncryptionEnabledRequestBody(securedRequest, actionRule, securityFilterConfig);

            // Requests not authenticated by IAM get CSRF checking, DoS control and authorization
            // here. IAM-authenticated requests skip all three on this path.
            if (!isAuthenticatedByIAM) {
                SecurityFilter.validateCSRFTokenForWebApiURL(securedRequest, response, actionRule);
                DoSController.controlDoS(securedRequest, response, actionRule);
                SecurityFilterProperties.getInstance(securedRequest).getSecurityProvider().authorize(securedRequest, response, actionRule);
            }

            ZSEC_PERFORMANCE_ANOMALY.pushAuthentication(securedRequest.getRequestURI(), authTimer);
            // Passing true starts live throttling for this request. The cleanup method later calls
            // doLiveThrottle with false.
            DoSController.doLiveThrottle(securedRequest, true);
            // Multipart parameters are parsed and validated after authentication only when parsing
            // is not done offline and either the URL rule or the global configuration asks for
            // upload after authentication.
            if ( securedRequest.isMultipartRequest() && !actionRule.parseMultipartOffline() && (actionRule.fileUploadAfterAuthentication() || securityFilterConfig.fileUploadAfterAuthentication()) ) {
                securedRequest.initMultipartParams();
                URLRule.validateParamsAndBody(securedRequest, actionRule, securityFilterConfig);
            }
        }
        else {
            // Public URLs get the same body decryption, DoS control and throttling. Authorization
            // always runs, since there is no IAM short-cut here.
            securedRequest = URLRule.validatePartialEncryptionEnabledRequestBody(securedRequest, actionRule, securityFilterConfig);
            DoSController.controlDoS(securedRequest, response, actionRule);
            DoSController.doLiveThrottle(securedRequest, true);

            // For public URLs the URL-validation timing is recorded after authorization, instead
            // of the authentication timing used on the protected path.
            securityFilterConfig.getSecurityProvider().authorize(securedRequest, response, actionRule);
            ZSEC_PERFORMANCE_ANOMALY.pushUrlValidation(securedRequest.getRequestURI(), uvTimer);
            if ( securedRequest.isMultipartRequest() && !actionRule.parseMultipartOffline() && (actionRule.fileUploadAfterAuthentication() || securityFilterConfig.fileUploadAfterAuthentication()) ) {
                securedRequest.initMultipartParams();
                URLRule.validateParamsAndBody(securedRequest, actionRule, securityFilterConfig);
            }
        }
    }


    /**
     * Undoes what validateAndAuthenticateRequest set up. Each step runs through safeRun with one
     * shared holder, and the holder's single slot is handed to rethrowDeferredFailures once every
     * step has been called.
     */
    public void validateAndAuthenticateRequestCleanup(HttpServletRequest request) {

        // The validated wrapper is read from the current thread's request state, not from the
        // parameter. The steps below fall back to the raw request when it is null.
        SecurityRequestWrapper securedRequest = (SecurityRequestWrapper) SecurityUtil.getCurrentRequest();
        SecurityFilterProperties securityFilterConfig = SecurityFilterProperties.getInstance(request);
        SecurityResponseWrapper response = (SecurityResponseWrapper) request.getAttribute(SecurityResponseWrapper.class.getName());
        // One-element array so that the lambdas and safeRun can share a mutable slot for a
        // failure.
        Throwable[] deferredThrowable = new Throwable[1];

        // Ends the live throttling started with true during validation.
        SecurityFilter.safeRun("do live throttle", deferredThrowable, () -> DoSController.doLiveThrottle(request, false));
        SecurityFilter.safeRun("temporary performance events", deferredThrowable, () -> ZSecSinglePointLoggerImplProvider.pushEvents());
        // Temporary upload files belong to the validated wrapper when one exists, and to the raw
        // request otherwise.
        SecurityFilter.safeRun("cleanup temp upload files", deferredThrowable, () -> SecurityFilter.cleanupResources(securedRequest != null ? securedRequest : request));
        // The per-URL authentication provider is cleaned up first, then the default provider's IAM
        // credentials, both inside a single safeRun step.
        SecurityFilter.safeRun("cleanup auth provider credentials", deferredThrowable, () -> {
            Authenticator defaultAuthImpl = securityFilterConfig.getAuthenticationProvider();
            if (securedRequest != null && securedRequest.getURLActionRule() != null) {
                AuthenticationRule authenticationRule = securedRequest.getURLActionRule().getAuthenticationRule();
                if (authenticationRule != null) {
                    SecurityUtil.getAuthenticationProviderFromRegistry(authenticationRule.getAuthenticationProvider()).cleanUp();
                }
            }
            if(defaultAuthImpl != null){
                defaultAuthImpl.cleanupIAMCredentials(request);
            }
        });
        // Each plugin gets its own safeRun step, so every plugin's clean step is still called
        // after an earlier plugin fails.
        if (securityFilterConfig.getPlugins() != null) {
            for (SFCorePlugin plugin : securityFilterConfig.getPlugins()) {
                SecurityFilter.safeRun("plugin cleanup", deferredThrowable, plugin::clean);
            }
        }

        // Configured providers are cleaned up before the thread locals are cleared, while the
        // request-bound state is still reachable.
        SecurityFilter.cleanupConfiguredProviders(deferredThrowable, securityFilterConfig);
        SecurityFilter.safeRun("cleanup security thread locals", deferredThrowable, SecurityUtil::cleanUpThreadLocals);
        // The context is removed last, closing the transaction opened by
        // startContextAndSetTransaction.
        SecurityFilter.safeRun("cleanup security transaction", deferredThrowable, ZSecContextManager::remove);
        // This runs after every cleanup step, so the recorded failure is thrown only once the
        // whole sequence has been attempted.
        SecurityFilter.rethrowDeferredFailures(deferredThrowable[0]);
    }
}
