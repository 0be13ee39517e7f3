/*
 * Authenticates the agent with a private key shared with the control server inside the data
 * centre. Each token is freshly signed with the configured JCA signature algorithm (MD5withRSA by
 * default). The plain token is "<app>:<epoch millis>:<signature>"; with JWT generation on it is a
 * compact JWT (issuer = app, issued-at, expiry five minutes later) signed the same way, which needs
 * an SHA-2 RSA algorithm (SHA256withRSA, SHA384withRSA or SHA512withRSA). Signatures are base64url
 * without padding.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.agent.error.WAFAgentException.WAFAgentErrorCode;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class IntraDCSystemAuthenticator implements AgentAuthenticator {

    private static final Map<String, String> JWT_ALGORITHMS = Map.of("SHA256withRSA", "RS256", "SHA384withRSA", "RS384", "SHA512withRSA", "RS512");
    private static final long JWT_VALIDITY_SECONDS = TimeUnit.MINUTES.toSeconds(5);

    private final String appName;
    private final String algorithm;
    private final PrivateKey privateKey;
    private final boolean jwtTokenGeneration;

    public IntraDCSystemAuthenticator(String appName, String algorithm, PrivateKey privateKey, boolean jwtTokenGeneration) throws WAFAgentException {
        // An offline agent has no key (SecurityFrameworkAgentBroker builds one anyway); signing
        // then fails with SYSTEM_AUTH_KEY_NOT_CONFIGURED.
        if (privateKey != null && jwtTokenGeneration && !JWT_ALGORITHMS.containsKey(algorithm)) {
            throw new WAFAgentException(WAFAgentErrorCode.SYSTEM_AUTH_KEY_INITIALIZATION_FAILED, "No JWT algorithm for " + algorithm, null);
        }
        this.appName = appName;
        this.algorithm = algorithm;
        this.privateKey = privateKey;
        this.jwtTokenGeneration = jwtTokenGeneration;
    }

    @Override
    public String getAuthToken() throws WAFAgentException {
        if (privateKey == null) {
            throw new WAFAgentException(WAFAgentErrorCode.SYSTEM_AUTH_KEY_NOT_CONFIGURED);
        }
        long now = System.currentTimeMillis();
        if (!jwtTokenGeneration) {
            String content = appName + ":" + now;
            return content + ":" + sign(content);
        }
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        long issuedAt = TimeUnit.MILLISECONDS.toSeconds(now);
        String header = encoder.encodeToString(new JSONObject().put("alg", JWT_ALGORITHMS.get(algorithm)).put("typ", "JWT").toString().getBytes(StandardCharsets.UTF_8));
        String payload = encoder.encodeToString(new JSONObject().put("iss", appName).put("iat", issuedAt).put("exp", issuedAt + JWT_VALIDITY_SECONDS).toString().getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + "." + sign(header + "." + payload);
    }

    private String sign(String content) throws WAFAgentException {
        try {
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign(privateKey);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new WAFAgentException(WAFAgentErrorCode.SYSTEM_AUTH_TOKEN_GENERATION_FAILED, e);
        }
    }
}
