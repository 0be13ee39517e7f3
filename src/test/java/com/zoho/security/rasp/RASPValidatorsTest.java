/*
 * Builds two OFFLINE agents once for the class in a shared temporary directory: every policy of
 * one agent BLOCKs and every policy of the other raises an EVENT. check runs both halves in a
 * fixed order. Inside one blocking request, the harmless validator must pass and the attack must
 * throw RASPException with the expected code. Inside one event request, the same attack must pass,
 * and the event queue must grow by exactly one once completeRequest closes the context. Each
 * validator is built by a factory from the agent's own RASP configuration, because the two agents'
 * configurations differ.
 */
package com.zoho.security.rasp;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.core.http.HttpRequest;
import com.zoho.security.core.type.DiskFileItem;
import com.zoho.security.core.type.def.DiskFileDefinition;
import com.zoho.security.internal.rasp.idor.SASDataSpaceAccessValidator;
import com.zoho.security.rasp.codeinjection.CodeInjectionPolicyValidator;
import com.zoho.security.rasp.error.RASPException;
import com.zoho.security.rasp.error.RASPProtectionErrorCode;
import com.zoho.security.rasp.pathtraversal.FilePathTraversalPolicyValidator;
import com.zoho.security.rasp.sqlinjection.SQLInjectionPolicyValidator;
import com.zoho.security.rasp.ssrf.SSRFPolicyValidator;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each validator: harmless input passes, an attack is refused under a BLOCK policy, and under an
 * EVENT policy it passes and is queued as an attack event when the request completes.
 */
class RASPValidatorsTest {

    @TempDir
    static Path dir;

    static RASPTestAgent block;
    static RASPTestAgent event;

    @BeforeAll
    static void agents() throws Exception {
        block = new RASPTestAgent(dir, "BLOCK");
        event = new RASPTestAgent(dir, "EVENT");
    }

    @AfterEach
    void end() {
        // This runs even when an assertion throws between startRequest and completeRequest, so no
        // request context is left open on the thread for the next test.
        com.zoho.security.agent.ZSecContextManager.remove();
    }

    /**
     * Runs the validator built for the attack input in both agents, and the one for the harmless
     * input under the blocking agent; the request carries the parameter value.
     */
    private static void check(String parameter, Function<RASPConfiguration, RASPValidator<?>> harmless, Function<RASPConfiguration, RASPValidator<?>> attack,
            RASPProtectionErrorCode code) throws Exception {
        block.startRequest("p", parameter);
        // Both validators run inside the same request, so both see parameter p with the same
        // value.
        assertDoesNotThrow(() -> harmless.apply(block.getRASPConfiguration()).validateBeforeExecution());
        RASPException refused = assertThrows(RASPException.class, () -> attack.apply(block.getRASPConfiguration()).validateBeforeExecution());
        assertEquals(code, refused.getErrorCode());
        block.completeRequest();

        // The queue size is read first rather than assumed to be zero, since events queued by
        // earlier tests stay in this agent's queue.
        int queued = event.broker.getTaskManager().getEventQueue().size();
        event.startRequest("p", parameter);
        // No assertion wraps this call: a throw under EVENT fails the test, and the queue count
        // below shows that the attack was still detected.
        attack.apply(event.getRASPConfiguration()).validateBeforeExecution();
        assertEquals(queued + 1, event.completeRequest());
    }

    @Test
    void sqlInjection() throws Exception {
        // In the harmless query the parameter text sits inside a literal with its quotes doubled,
        // so it stays data; in the attack query the same text closes the literal and adds an OR
        // clause.
        check("x' OR '1'='1",
                cfg -> new SQLInjectionPolicyValidator(ZSecTransaction.current(), cfg.getSqlInjectionPolicies(), "SELECT * FROM users WHERE name = 'O''Brien x'' OR ''1''=''1'", cfg),
                cfg -> new SQLInjectionPolicyValidator(ZSecTransaction.current(), cfg.getSqlInjectionPolicies(), "SELECT * FROM users WHERE name = 'x' OR '1'='1'", cfg),
                RASPProtectionErrorCode.SQL_INJECTION_ATTACK_BLOCKED);
    }

    @Test
    void pathTraversal() throws Exception {
        File base = dir.resolve("files").toFile();
        // The harmless name keeps "../" inside a single path component "report-..", so the file
        // stays under base; the attack path's ".." component climbs out of base.
        check("../secret.txt",
                cfg -> new FilePathTraversalPolicyValidator(ZSecTransaction.current(), cfg.getFilePathTraversalPolicies(), new DiskFileItem(new File(base, "report-../secret.txt"), DiskFileDefinition.ACCESS_TYPE.READ), cfg),
                cfg -> new FilePathTraversalPolicyValidator(ZSecTransaction.current(), cfg.getFilePathTraversalPolicies(), new DiskFileItem(new File(base.getPath() + "/../secret.txt"), DiskFileDefinition.ACCESS_TYPE.READ), cfg),
                RASPProtectionErrorCode.PATH_TRAVERSAL_ATTACK_BLOCKED);
    }

    @Test
    void codeInjection() throws Exception {
        // In the harmless expression the parameter text is a quoted argument to get; in the attack
        // it is chained onto the expression as member accesses.
        check("name.class.forName('java.lang.Runtime')",
                cfg -> new CodeInjectionPolicyValidator(ZSecTransaction.current(), cfg.getCodeInjectionPolicies(), "user.get('name.class.forName(\\'java.lang.Runtime\\')')", cfg),
                cfg -> new CodeInjectionPolicyValidator(ZSecTransaction.current(), cfg.getCodeInjectionPolicies(), "user.name.class.forName('java.lang.Runtime')", cfg),
                RASPProtectionErrorCode.CODE_INJECTION_ATTACK_BLOCKED);
    }

    @Test
    void ssrf() throws Exception {
        // The attack URL equals the request parameter value; the harmless localhost URL shares
        // nothing with it.
        check("http://127.0.0.1:8080/admin",
                cfg -> new SSRFPolicyValidator(ZSecTransaction.current(), cfg.getSsrfPolicies(), outgoing("http://localhost/hello", "localhost"), cfg),
                cfg -> new SSRFPolicyValidator(ZSecTransaction.current(), cfg.getSsrfPolicies(), outgoing("http://127.0.0.1:8080/admin", "127.0.0.1"), cfg),
                RASPProtectionErrorCode.SSRF_ATTACK_BLOCKED);
    }

    @Test
    void idor() throws Exception {
        // The two validators differ only in the dataspace they access; the attack one names the
        // dataspace carried by the request parameter.
        check("tenant-42",
                cfg -> new SASDataSpaceAccessValidator(ZSecTransaction.current(), cfg.getIDORPolicies(), "tenant-7", cfg),
                cfg -> new SASDataSpaceAccessValidator(ZSecTransaction.current(), cfg.getIDORPolicies(), "tenant-42", cfg),
                RASPProtectionErrorCode.IDOR_ATTACK_BLOCKED);
    }

    /**
     * Builds an outgoing GET request whose server name is the URL's host.
     */
    static HttpRequest outgoing(String url, String host) {
        HttpRequest request = new HttpRequest();
        request.setURL(url);
        request.setServerName(host);
        request.setMethod("GET");
        return request;
    }
}
