/*
 * Drives the RASP lib wrappers for SQL, disk files, OGNL, SAS data spaces, outgoing HTTP and its
 * after-interceptor against one RASPTestAgent booted in a temporary directory. Each test opens a
 * request with startRequest, which takes parameter name and value pairs, then calls the wrapper's
 * before or the interceptor. Values built from a request parameter must raise RASPException with a
 * specific protection code, while ordinary values pass or are recorded on the current app API. The
 * security context is per thread and is removed after every test, since several tests never
 * complete their request.
 */
package com.zoho.security.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.security.agent.ZSecContextManager;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.api.WAFAppAPI;
import com.zoho.security.api.resourceaccess.DiskFileResourceAccess;
import com.zoho.security.api.type.APIDefinition;
import com.zoho.security.core.http.HttpRequest;
import com.zoho.security.core.http.HttpResponse;
import com.zoho.security.core.type.DiskFileItem;
import com.zoho.security.core.type.def.DiskFileDefinition;
import com.zoho.security.lib.dbaccess.DBAccess;
import com.zoho.security.lib.fileaccess.DiskFileAccess;
import com.zoho.security.lib.ognl.OgnlCall;
import com.zoho.security.lib.sas.SASDataSpaceAccess;
import com.zoho.security.lib.urlconnection.HttpRequestAccess;
import com.zoho.security.lib.urlconnection.HttpRequestAfterInterceptor;
import com.zoho.security.rasp.RASPTestAgent;
import com.zoho.security.rasp.error.RASPException;
import com.zoho.security.rasp.error.RASPProtectionErrorCode;

import java.io.File;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each lib wrapper as instrumented code calls it (constructor, before, after or error) inside a
 * request of an agent whose RASP policies all block.
 */
class RASPWrappersTest {

    /**
     * JUnit fills the static TempDir before BeforeAll runs, so the agent and the files directory
     * share one directory for the whole class.
     */
    @TempDir
    static Path dir;

    static RASPTestAgent agent;

    @BeforeAll
    static void boot() throws Exception {
        agent = new RASPTestAgent(dir, "BLOCK");
    }

    /**
     * Removes the thread's context, so a request left open by a test does not reach the next one.
     */
    @AfterEach
    void end() {
        ZSecContextManager.remove();
    }

    /**
     * Runs before and returns the code of the RASPException it must throw; a call that passes
     * fails the test.
     */
    private static RASPProtectionErrorCode refused(Call<?, ?> call) {
        return (RASPProtectionErrorCode) assertThrows(RASPException.class, call::before).getErrorCode();
    }

    private static WAFAppAPI currentAppAPI() {
        // Sets a bare app API for GET /report as the transaction's current one, so the accesses
        // the wrappers record can be read back from it.
        WAFAppAPI appAPI = new WAFAppAPI(APIDefinition.PROTOCOL.HTTP, "GET /report") {
        };
        ZSecTransaction.getAPITransaction().setCurrentAppAPI(appAPI);
        return appAPI;
    }

    @Test
    void dbAccessRefusesInjectedSQLOnlyInsideARASPRequest() throws Exception {
        String injected = "SELECT id FROM users WHERE name = 'x' OR '1'='1'";
        // The parameter value appears word for word in the injected query but not in the plain
        // one.
        agent.startRequest("name", "x' OR '1'='1");
        DBAccess plain = new DBAccess("SELECT id FROM users WHERE name = 'alice'");
        plain.before();
        plain.after();
        assertEquals(RASPProtectionErrorCode.SQL_INJECTION_ATTACK_BLOCKED, refused(new DBAccess(injected)));
        agent.completeRequest();
        // outside a request there is no RASP configuration to apply
        new DBAccess(injected).before();
    }

    @Test
    void diskFileAccessRecordsTheReadAndRefusesTraversal() throws Exception {
        File base = dir.resolve("files").toFile();
        // The file parameter holds the traversal text, and other holds the name that is read
        // legitimately.
        agent.startRequest("file", "../secret.txt", "other", "readme.txt");
        WAFAppAPI appAPI = currentAppAPI();
        new DiskFileAccess(new DiskFileItem(new File(base, "readme.txt"), DiskFileDefinition.ACCESS_TYPE.READ)).before();
        new DiskFileAccess(new DiskFileItem(new File(base, "./readme.txt"), DiskFileDefinition.ACCESS_TYPE.UPDATE)).before();
        // both spellings are one canonical file, read and updated
        assertEquals(1, appAPI.getDiskFileResourceAccesses().size());
        // The single record merges both access types: read and update are set, create is not.
        DiskFileResourceAccess access = appAPI.getDiskFileResourceAccesses().iterator().next();
        assertEquals(new File(base, "readme.txt").getCanonicalFile(), access.getResource().getFile());
        assertEquals(true, access.isRead() && access.isUpdate() && !access.isCreate());
        // The path is built as base plus /../secret.txt, which contains the request's file value.
        assertEquals(RASPProtectionErrorCode.PATH_TRAVERSAL_ATTACK_BLOCKED,
                refused(new DiskFileAccess(new DiskFileItem(new File(base.getPath() + "/../secret.txt"), DiskFileDefinition.ACCESS_TYPE.READ))));
    }

    @Test
    void ognlCallRefusesAnExpressionTakenFromTheRequest() throws Exception {
        // The field parameter carries the class lookup: an expression containing it is refused,
        // while user.name passes.
        agent.startRequest("field", "name.class.forName('java.lang.Runtime')");
        new OgnlCall("user.name").before();
        assertEquals(RASPProtectionErrorCode.CODE_INJECTION_ATTACK_BLOCKED, refused(new OgnlCall("user.name.class.forName('java.lang.Runtime')")));
    }

    @Test
    void sasDataSpaceAccessRefusesADataSpaceNamedByTheRequest() throws Exception {
        // shared appears in the request as both name and value yet is allowed, while tenant-42,
        // the value of space, is refused.
        agent.startRequest("space", "tenant-42", "shared", "shared");
        new SASDataSpaceAccess("shared") {
        }.before();
        assertEquals(RASPProtectionErrorCode.IDOR_ATTACK_BLOCKED, refused(new SASDataSpaceAccess("tenant-42") {
        }));
    }

    @Test
    void httpRequestAccessRecordsTheCallAndRefusesMetadataURLs() throws Exception {
        agent.startRequest();
        WAFAppAPI appAPI = currentAppAPI();
        // Recorded as method, host:port and path, with port 9000 taken from outgoing.
        new HttpRequestAccess(outgoing("http://localhost:9000/api/items", "localhost")).before();
        assertEquals("GET localhost:9000/api/items", appAPI.getAppAPIResourceAccesses().iterator().next().toString());
        // The link-local metadata address is refused as SSRF.
        assertEquals(RASPProtectionErrorCode.SSRF_ATTACK_BLOCKED, refused(new HttpRequestAccess(outgoing("http://169.254.169.254/latest", "169.254.169.254"))));
    }

    @Test
    void afterInterceptorRefusesInternalRedirectsAndRecordsUnknownHosts() throws Throwable {
        // The overrides ignore params, so every intercept sees this request and a 302 redirect to
        // a loopback address.
        HttpRequest request = outgoing("http://localhost:9000/start", "localhost");
        HttpResponse redirect = new HttpResponse();
        redirect.setStatus(302);
        redirect.setHeader("Location", "http://127.0.0.1/admin");
        HttpRequestAfterInterceptor interceptor = new HttpRequestAfterInterceptor() {
            @Override
            protected HttpRequest getRequest(Map<String, Object> params) {
                return request;
            }

            @Override
            protected HttpResponse getResponse(Map<String, Object> params) {
                return redirect;
            }
        };
        agent.startRequest();
        RASPException refused = assertThrows(RASPException.class, () -> interceptor.intercept(new HashMap<>()));
        assertEquals(RASPProtectionErrorCode.SSRF_ATTACK_BLOCKED, refused.getErrorCode());
        // completeRequest returns a count, kept so the next request can be compared against it.
        int queued = agent.completeRequest();

        agent.startRequest();
        // An UnknownHostException under the Exception key does not throw, and it raises the next
        // completeRequest count by one.
        interceptor.intercept(Map.of("Exception", new UnknownHostException("nowhere.invalid")));
        assertEquals(queued + 1, agent.completeRequest());
    }

    private static HttpRequest outgoing(String url, String host) {
        HttpRequest request = new HttpRequest();
        request.setURL(url);
        request.setServerName(host);
        request.setServerPort(url.contains(":9000") ? 9000 : 80);
        request.setUri(url.replaceFirst("https?://[^/]+", ""));
        request.setMethod("GET");
        return request;
    }
}
