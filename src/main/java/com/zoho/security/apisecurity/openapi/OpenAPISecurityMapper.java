/*
 * Records which authentication and authorization rules the document's operations use, and turns
 * each operation's rules into OpenAPI security requirements. Afterwards it builds the components
 * object from what the document references. Every operation must go through map before
 * mapComponents is called, because whether the iam_oauth scheme is emitted, and which scopes it
 * lists, depend on the recorded rule names. mapComponents also reads the schema and example
 * mappers' referenced sets: it emits schemas until no new names appear, then the scheme, then the
 * examples, and either throws or logs for any name the catalog lacks.
 */
package com.zoho.security.apisecurity.openapi;

import com.zoho.security.apisecurity.APISecurityConfiguration;
import com.zoho.security.apisecurity.auth.APIAuthenticationProvider;
import com.zoho.security.apisecurity.auth.APIAuthenticationRule;
import com.zoho.security.apisecurity.auth.APIAuthorizationRule;
import com.zoho.security.apisecurity.converter.securityxml.constant.SecurityXMLConversionConstant;
import com.zoho.security.apisecurity.core.Example;
import com.zoho.security.apisecurity.core.Schema;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingErrorCode;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingException;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.security.OAuthFlow;
import io.swagger.v3.oas.models.security.OAuthFlows;
import io.swagger.v3.oas.models.security.Scopes;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maps an operation's authentication and authorization rules to OpenAPI security requirements, emits
 * the document's {@code components}, and builds the shared {@code iam_oauth} security scheme.
 *
 * <p>The referenced authentication and authorization rules are recorded so the {@code iam_oauth} flow's
 * scopes carry exactly the authorization rules the document references.</p>
 */
final class OpenAPISecurityMapper {

    private static final Logger LOGGER = Logger.getLogger(OpenAPISecurityMapper.class.getName());

    /** Security scheme name used for the IAM OAuth provider. */
    private static final String IAM_OAUTH_SCHEME = "iam_oauth";

    private final APISecurityConfiguration configuration;
    private final OpenAPISchemaMapper schemaMapper;
    private final OpenAPIExampleMapper exampleMapper;
    /**
     * Both sets only grow and keep first-use order, so the scopes in the built scheme follow that
     * order.
     */
    private final Set<String> referencedAuthenticationRules = new LinkedHashSet<>();
    private final Set<String> referencedAuthorizationRules = new LinkedHashSet<>();

    OpenAPISecurityMapper(APISecurityConfiguration configuration, OpenAPISchemaMapper schemaMapper,
                          OpenAPIExampleMapper exampleMapper) {
        this.configuration = configuration;
        this.schemaMapper = schemaMapper;
        this.exampleMapper = exampleMapper;
    }

    /**
     * Maps an operation's authentication and authorization rules to the operation's {@code security}
     * block, recording both rules. A public rule adds no requirement; an optional rule also adds an
     * empty requirement.
     *
     * @param operation              the operation to decorate.
     * @param authenticationRuleName the authentication rule name, or {@code null}.
     * @param authorizationRuleName  the authorization rule name, or {@code null}.
     */
    void map(Operation operation, String authenticationRuleName, String authorizationRuleName) {
        if (authenticationRuleName == null) {
            // Without an authentication rule the operation gets no security block, and even its
            // authorization rule is not recorded, so that rule's permissions will not appear as
            // scheme scopes.
            return;
        }
        APIAuthenticationRule rule = configuration.getAuthenticationRules().get(authenticationRuleName);
        if (rule == null) {
            return;
        }
        // Recording happens before the public check, so a public rule still counts toward whether
        // the iam_oauth scheme is emitted, and its authorization rule still adds scopes to it.
        referencedAuthenticationRules.add(authenticationRuleName);
        if (authorizationRuleName != null) {
            referencedAuthorizationRules.add(authorizationRuleName);
        }
        if (APIAuthenticationRule.Mode.PUBLIC == rule.getMode()) {
            return;
        }
        String provider = rule.getProvider();
        boolean isIamOauth = SecurityXMLConversionConstant.IAM_PROVIDER_FQCN.equals(provider);
        // Any other provider uses its provider string as the requirement key, but only the
        // iam_oauth scheme is ever added to components here.
        String schemeKey = isIamOauth ? IAM_OAUTH_SCHEME : provider;
        List<String> scopes = resolveScopes(authorizationRuleName);
        SecurityRequirement securityReq = new SecurityRequirement();
        // Example: the IAM provider with an authorization rule listing read and write gives
        // {iam_oauth: [read, write]}. A missing or unknown authorization rule gives an empty scope
        // list.
        securityReq.addList(schemeKey, scopes);
        operation.addSecurityItem(securityReq);
        if (APIAuthenticationRule.Mode.OPTIONAL == rule.getMode()) {
            securityReq = new SecurityRequirement();
            // OpenAPI treats an empty requirement as an alternative that needs no credentials,
            // which is how an optional rule lets unauthenticated calls through.
            operation.addSecurityItem(securityReq);
        }
    }

    /** Resolves the scope list for a specific authorization rule (by its catalog name). */
    List<String> resolveScopes(String authzRuleName) {
        if (authzRuleName == null) {
            return Collections.emptyList();
        }
        APIAuthorizationRule rule = configuration.getAuthorizationRules().get(authzRuleName);
        // An unknown rule name yields an empty list rather than an error.
        return rule != null ? rule.getPermissions() : Collections.emptyList();
    }

    /**
     * Emits {@code components}: the referenced catalog schemas (transitively), the shared {@code iam_oauth}
     * scheme when used, and the referenced catalog examples. Whether a reference that matches no declared
     * component is an error or a logged defect is decided by {@code validateReferences}.
     *
     * @throws OpenAPIMappingException on an unresolved component reference when {@code validateReferences} is
     *                                 {@code true}.
     */
    void mapComponents(OpenAPI root, boolean validateReferences) throws OpenAPIMappingException {
        Set<String> referencedSchemas = schemaMapper.getReferencedSchemas();
        Set<String> referencedExamples = exampleMapper.getReferencedExamples();
        Components components = new Components();
        // components is attached only if something was added, so a document that references
        // nothing gets no components object.
        boolean any = false;
        // Iterate to a fixpoint: mapping each referenced schema can itself reference further catalog
        // schemas, which become referenced as a side effect.
        Set<String> emitted = new LinkedHashSet<>();
        boolean progressed;
        do {
            progressed = false;
            // The loop walks the catalog map, not the referenced set, because map adds to that
            // live set while it runs, and iterating it directly would fail. emitted ensures each
            // schema is mapped once. Example: an operation references A, and A refers to B. The
            // first pass emits A, and also B if B comes after A in catalog order; otherwise a
            // second pass emits B, and a final pass finds nothing new and stops.
            for (Map.Entry<String, Schema> entry : configuration.getSchemas().entrySet()) {
                if (!referencedSchemas.contains(entry.getKey()) || !emitted.add(entry.getKey())) {
                    continue;
                }
                components.addSchemas(entry.getKey(), schemaMapper.map(entry.getValue()));
                progressed = true;
                any = true;
            }
        } while (progressed);
        // The check runs after the loop finishes, so names added during emission are validated
        // too.
        reportUnresolved("schema", referencedSchemas, configuration.getSchemas().keySet(), validateReferences);

        if (hasIamOauthScheme()) {
            components.addSecuritySchemes(IAM_OAUTH_SCHEME, buildIamOauthScheme());
            any = true;
        }
        for (Map.Entry<String, Example> entry : configuration.getExamples().entrySet()) {
            if (!referencedExamples.contains(entry.getKey())) {
                continue;
            }
            io.swagger.v3.oas.models.examples.Example exampleObject = new io.swagger.v3.oas.models.examples.Example();
            // Example values are parsed leniently and stored directly, without going through the
            // example mapper's per-schema mapping.
            exampleObject.setValue(OpenAPIExampleMapper.parseExampleLenient(entry.getValue().getValue()));
            components.addExamples(entry.getKey(), exampleObject);
            any = true;
        }
        reportUnresolved("example", referencedExamples, configuration.getExamples().keySet(), validateReferences);
        if (any) {
            root.setComponents(components);
        }
    }

    /**
     * Handles references that match no declared component. Strict runs fail with an
     * {@link OpenAPIMappingErrorCode#UNRESOLVED_COMPONENT_REFERENCE} naming the missing component;
     * non-strict runs log the dangling reference and continue.
     */
    private static void reportUnresolved(String kind, Set<String> referenced, Set<String> declared,
                                         boolean validateReferences) throws OpenAPIMappingException {
        for (String name : referenced) {
            // Names are checked in insertion order, so in strict mode the first missing name is
            // the one reported.
            if (declared.contains(name)) {
                continue;
            }
            if (validateReferences) {
                throw new OpenAPIMappingException(OpenAPIMappingErrorCode.UNRESOLVED_COMPONENT_REFERENCE,
                        "Document references " + kind + " '" + name + "', which the catalog does not declare",
                        null, kind);
            }
            LOGGER.log(Level.SEVERE,
                    "OAS document references {0} ''{1}'', which the catalog does not declare; the reference "
                            + "is emitted unresolved because reference validation is disabled",
                    new Object[]{kind, name});
        }
    }

    /** Whether any referenced rule uses the IAM provider, so the shared {@code iam_oauth} scheme is emitted. */
    boolean hasIamOauthScheme() {
        for (String ruleName : referencedAuthenticationRules) {
            APIAuthenticationRule rule = configuration.getAuthenticationRules().get(ruleName);
            // The rule's mode is not consulted, so a public rule that uses the IAM provider still
            // causes the scheme to be emitted.
            if (rule != null && SecurityXMLConversionConstant.IAM_PROVIDER_FQCN.equals(rule.getProvider())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the shared {@code iam_oauth} OAuth2 (authorizationCode) scheme. The authorize/token URLs are
     * derived from the IAM provider's {@code com.adventnet.iam.internal.server} when set, otherwise default
     * endpoints are used. The scope set is the union of permissions across the authorization rules
     * referenced by the document.
     */
    SecurityScheme buildIamOauthScheme() {
        SecurityScheme scheme = new SecurityScheme();
        scheme.setType(SecurityScheme.Type.OAUTH2);

        // These defaults stay when the provider is absent or its server value is null or empty.
        String authorizeUrl = "https://accounts.example/oauth/v2/auth";
        String tokenUrl = "https://accounts.example/oauth/v2/token";
        APIAuthenticationProvider provider = configuration.getAuthenticationProviders()
                .get(SecurityXMLConversionConstant.IAM_PROVIDER_FQCN);
        if (provider != null) {
            String domain = provider.getConfigurationValue("com.adventnet.iam.internal.server");
            if (domain != null && !domain.isEmpty()) {
                // The configured value is placed verbatim between the https scheme and the
                // /oauth/v2 paths, so it must be a bare host.
                authorizeUrl = "https://" + domain + "/oauth/v2/auth";
                tokenUrl = "https://" + domain + "/oauth/v2/token";
            }
        }

        OAuthFlow authCode = new OAuthFlow();
        authCode.setAuthorizationUrl(authorizeUrl);
        authCode.setTokenUrl(tokenUrl);
        Scopes schemeScopes = new Scopes();
        for (String ruleName : referencedAuthorizationRules) {
            APIAuthorizationRule rule = configuration.getAuthorizationRules().get(ruleName);
            if (rule == null) {
                continue;
            }
            for (String permission : rule.getPermissions()) {
                // Each permission serves as both scope name and description. Scopes is a map, so a
                // permission shared by two rules appears only once.
                schemeScopes.addString(permission, permission);
            }
        }
        authCode.setScopes(schemeScopes);

        OAuthFlows flows = new OAuthFlows();
        // Only the authorization-code flow is declared.
        flows.setAuthorizationCode(authCode);
        scheme.setFlows(flows);
        return scheme;
    }
}
