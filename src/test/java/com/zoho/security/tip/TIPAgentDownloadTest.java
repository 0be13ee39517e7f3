/*
 * Runs the TIP agent end to end against an HTTP server in this JVM that plays the fetch endpoint.
 * Setup makes an RSA key pair and points the agent's server-URL and private-key system properties
 * at that server and key. It fills `served` with three IOC files and a Bloom-filter file, then
 * rebuilds the agent with a scheduler that only stores periodic tasks. The first downloads
 * therefore finish before each test starts. Update tests change `served` or `acceptedKey` and run
 * the stored "TIPStoreUpdate-Categories" task by hand, then read `requests`, the store directory
 * and lookup results.
 */
package com.zoho.security.tip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zoho.security.agent.WAFAgentScheduleTask;
import com.zoho.security.agent.WAFAgentScheduler;
import com.zoho.security.agent.config.WAFConfigProperty;
import com.zoho.security.agent.core.type.IP;
import com.zoho.security.amw.scanner.reputation.BloomFilter;
import com.zoho.security.amw.scanner.reputation.Hash;
import com.zoho.security.tip.config.TIPConfiguration;
import com.zoho.security.util.HashUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent as configured (TIPConfiguration, signed HttpTIPDownloadPort) against a loopback TIP
 * server: downloads, lookups (of an IPv6 client too), 304 for an unchanged copy, a corrupt
 * download refused, 401 kept.
 */
class TIPAgentDownloadTest {

    /**
     * System property names for the server base URL and the signing key; they are set through
     * setProperty so teardown can restore them.
     */
    private static final String SERVER_URL = "zoho.security.control.server.url";
    private static final String PRIVATE_KEY = "zoho.security.agent.authenticator.systemauth.intradc.privatekey";
    /**
     * A 32-hex-digit file hash inserted into the served Bloom filter; the lookup test expects it
     * found with score 100.
     */
    private static final String HASH = "44d88612fea8a8f36de82e1278abb02f";

    /**
     * Store directory the agent downloads into; tests read the saved copies from it.
     */
    @TempDir
    Path store;

    /**
     * Response bodies keyed "threatcategory/type", the way serve() builds the name from the query.
     * The map is read on the server's thread while tests replace entries to change what the next
     * update downloads.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /** "dir/type checksum -> status" per request, in order. */
    private final List<String> requests = new ArrayList<>();
    /**
     * Public key that serve() verifies signatures with; it is volatile because the test thread
     * replaces it while the server thread reads it. Once replaced, every request gets 401.
     */
    private volatile PublicKey acceptedKey;
    private HttpServer server;
    /**
     * Periodic tasks by name, captured by the scheduler override instead of being scheduled.
     */
    private final Map<String, WAFAgentScheduleTask> tasks = new HashMap<>();
    /**
     * Value each property had before the test, or null when it was unset, so teardown knows
     * whether to clear or to restore it.
     */
    private final Map<String, String> savedProperties = new HashMap<>();
    private TIPAgent agent;

    @BeforeEach
    void startAgentAgainstServer() throws Exception {
        // A 2048-bit key: the private half goes Base64-encoded into the agent's property, and the
        // public half is used to check request signatures.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        acceptedKey = keys.getPublic();
        // Port 0 lets the OS pick a free port; the URL property reads the actual port back from
        // the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/agent/tip/fetch", this::serve);
        server.start();
        setProperty(SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort());
        setProperty(PRIVATE_KEY, Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));

        served.put("ZOHO_INT/IPV4", IOCFileWriter.ioc(4, 8, false,
                IOCFileWriter.record(IOCType.IPV4.toKey("198.51.100.7"), 95),
                IOCFileWriter.record(IOCType.IPV4.toKey("203.0.113.50"), 80)));
        // IPv6 and domain files use 16-byte keys with the signed flag set, each holding one
        // record.
        served.put("ZOHO_INT/IPV6", IOCFileWriter.ioc(16, 8, true,
                IOCFileWriter.record(IOCType.IPV6.toKey("2001:db8:1::10"), 95)));
        served.put("ZOHO_INT/DOMAIN", IOCFileWriter.ioc(16, 8, true,
                IOCFileWriter.record(IOCType.DOMAIN.toKey("malware.example"), 92)));
        // Filter sized for 1000 entries. It is exported to a temporary file only to get its bytes,
        // and the file is deleted once they are in `served`.
        BloomFilter hashes = new BloomFilter(1000, Hash.HashType.MURMUR, BloomFilter.DetectionPercentage.NINETY_NINE_POINT_NINE);
        hashes.insert(HASH);
        Path filter = Files.createTempFile("filehash", ".bin");
        hashes.exportFilter(filter.toFile());
        served.put("FILEHASH/COMMUNITY_FILEHASH_MAIN", Files.readAllBytes(filter));
        Files.delete(filter);

        // Downloads run on the caller's thread; periodic tasks are kept to be run by hand.
        WAFAgentScheduler scheduler = new WAFAgentScheduler(1) {
            @Override
            public void runOnce(Runnable task) {
                task.run();
            }

            @Override
            public void scheduleOrReplaceTask(WAFAgentScheduleTask task) {
                tasks.put(task.getName(), task);
            }
        };
        // The store goes under the JUnit temp directory, and the agent gets an HttpTIPDownloadPort
        // and the scheduler above.
        TIPAgent.reset(new TIPAgent.Wiring(store, () -> new HttpTIPDownloadPort(false), () -> scheduler));
        Map<String, WAFConfigProperty> config = new HashMap<>();
        config.put("tip.agent.enable", WAFConfigProperty.of("tip.agent.enable", "true"));
        // Pairs are [monitor, block] for the TIP source: 95 blocks, while 80 and 92 only monitor.
        config.put("tip.source.threshold.config", WAFConfigProperty.of("tip.source.threshold.config", "{\"TIP\":[80,95]}"));
        new TIPConfiguration(config).applyToTIPAgent();
        // Setup fails here if enabling the configuration built no agent.
        agent = TIPAgent.built().orElseThrow();
    }

    @AfterEach
    void stop() {
        // Puts back production wiring and default thresholds, so the agent state set up here does
        // not carry past this test.
        TIPAgent.reset(TIPAgent.Wiring.PRODUCTION);
        TIPAgent.apply(ThresholdConfiguration.defaults(), Optional.empty());
        server.stop(0);
        // A null saved value means the property was absent before, so it is cleared instead of
        // set.
        savedProperties.forEach((name, value) -> {
            if (value == null) {
                System.clearProperty(name);
            } else {
                System.setProperty(name, value);
            }
        });
    }

    @Test
    void downloadsTheDatasetsAndAnswersLookupsWithTheConfiguredVerdict() throws Exception {
        // The first fetch of each file logs a null checksum, since the store had no copy yet.
        assertTrue(requests.contains("ZOHO_INT/IPV4 null -> 200"), requests::toString);
        assertTrue(requests.contains("FILEHASH/COMMUNITY_FILEHASH_MAIN null -> 200"), requests::toString);
        // The saved copy is byte-for-byte the served file, at the path the store gives the
        // ZOHO_INT IPv4 dataset.
        assertArrayEquals(served.get("ZOHO_INT/IPV4"), Files.readAllBytes(store.resolve("ZOHO_INT/ZOHOINT_IPV4.ioc")));

        ThreatReport listed = agent.getThreatReport("198.51.100.7", IOCType.IPV4);
        assertEquals(Optional.of(ThreatReport.ActionType.BLOCKING), listed.getActionType());
        assertEquals(ReportingSource.TIP, listed.getIndicators().get(0).getReportedBy());
        assertEquals(95, listed.getIndicators().get(0).getConfidenceScore());
        assertEquals(Optional.of(ThreatReport.ActionType.MONITORING), agent.getThreatReport("203.0.113.50", IOCType.IPV4).getActionType());
        // 92 is over the default blocking threshold of 90 but under the configured 95.
        assertEquals(Optional.of(ThreatReport.ActionType.MONITORING), agent.getThreatReport("malware.example", IOCType.DOMAIN).getActionType());
        // A Bloom-filter hit reports score 100.
        assertEquals(100, agent.searchFileHash(HASH).get(0).getConfidenceScore());

        assertFalse(agent.getThreatReport("198.51.100.8", IOCType.IPV4).hasIndicators());
        assertFalse(agent.getThreatReport("good.example", IOCType.DOMAIN).hasIndicators());
        assertTrue(agent.searchFileHash("00000000000000000000000000000000").isEmpty());
        // The octet 300 makes the address invalid, so the lookup throws instead of returning an
        // empty report.
        TIPAgentException invalid = assertThrows(TIPAgentException.class, () -> agent.getThreatReport("198.51.100.300", IOCType.IPV4));
        assertEquals("INVALID_IP_ADDRESS", invalid.getMessage());
    }

    @Test
    void aListedClientIsMaliciousWhetherIPv4OrIPv6() {
        // The IPv6 record from setup marks its client malicious; the next address, ::11, has no
        // record.
        assertTrue(new IP("2001:db8:1::10").isMalicious());
        assertTrue(new IP("198.51.100.7").isMalicious());
        assertFalse(new IP("2001:db8:1::11").isMalicious());
    }

    @Test
    void anUnchangedCopyIsAnswered304AndKept() throws Exception {
        Path copy = store.resolve("ZOHO_INT/ZOHOINT_IPV4.ioc");
        // serve() answers 304 only when this checksum equals its lowercase hex SHA-256 of the
        // body. The modification time shows whether the copy was rewritten, and clearing
        // `requests` drops the setup's entries.
        String checksum = HashUtil.getHash(copy.toFile(), HashUtil.HashType.SHA256);
        long modified = Files.getLastModifiedTime(copy).toMillis();
        requests.clear();

        tasks.get("TIPStoreUpdate-Categories").run();

        assertTrue(requests.contains("ZOHO_INT/IPV4 " + checksum + " -> 304"), requests::toString);
        assertEquals(modified, Files.getLastModifiedTime(copy).toMillis());
        assertTrue(agent.getThreatReport("198.51.100.7", IOCType.IPV4).isMalicious());
    }

    @Test
    void aDownloadThatIsNotAValidFileLeavesTheCopyInPlace() throws Exception {
        byte[] copy = served.get("ZOHO_INT/IPV4");
        // The HTML body's checksum differs from the copy's, so the server sends it with 200. The
        // agent must refuse it, keep the old copy and leave no .ioc.tmp file behind.
        served.put("ZOHO_INT/IPV4", "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8));

        tasks.get("TIPStoreUpdate-Categories").run();

        // The request carries the checksum of the copy still in the store.
        assertTrue(requests.contains("ZOHO_INT/IPV4 " + sha256(copy) + " -> 200"), requests::toString);
        assertArrayEquals(copy, Files.readAllBytes(store.resolve("ZOHO_INT/ZOHOINT_IPV4.ioc")));
        assertFalse(Files.exists(store.resolve("ZOHO_INT/ZOHOINT_IPV4.ioc.tmp")));
        assertTrue(agent.getThreatReport("198.51.100.7", IOCType.IPV4).isMalicious());
    }

    @Test
    void refusedCredentialsKeepTheCopyAndWarnOncePerOutage() throws Exception {
        List<LogRecord> warnings = new ArrayList<>();
        Handler capture = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // The handler keeps only WARNING records whose first parameter is the ZOHO_INT
                // dataset constant; an identity check is enough for an enum.
                if (record.getLevel() == Level.WARNING && record.getParameters() != null && record.getParameters()[0] == Dataset.ZOHO_INT) {
                    warnings.add(record);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler is attached to StoreUpdater's logger and removed in finally, so it does not
        // stay on a shared logger after the test.
        Logger logger = Logger.getLogger(StoreUpdater.class.getName());
        logger.addHandler(capture);
        try {
            // A fresh random key stops the agent's signatures from verifying. Both runs get 401,
            // yet only one warning may be logged.
            acceptedKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
            tasks.get("TIPStoreUpdate-Categories").run();
            tasks.get("TIPStoreUpdate-Categories").run();
        } finally {
            logger.removeHandler(capture);
        }

        assertTrue(requests.get(requests.size() - 1).endsWith("-> 401"), requests::toString);
        assertEquals(1, warnings.size());
        assertTrue(agent.getThreatReport("198.51.100.7", IOCType.IPV4).isMalicious());
    }

    /** The TIP server's fetch: signed requests only, 304 for the current checksum, 404 for files it lacks. */
    private void serve(HttpExchange exchange) throws IOException {
        // getQuery returns the decoded query; each pair is split at its first '='.
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv[1]);
        }
        String file = query.get("threatcategory") + "/" + query.get("type");
        byte[] body = served.get(file);
        // Checks run in this order: signature, then version "2", then a known file, then the
        // checksum. An unsigned request is therefore 401 even for a file the server lacks, and a
        // signed version-2 request carrying the served body's SHA-256 gets 304.
        int status = !signed(exchange.getRequestHeaders().getFirst("Authorization")) ? 401
                : !"2".equals(query.get("version")) ? 400
                : body == null ? 404
                : checksumOf(body).equals(query.get("checksum")) ? 304 : 200;
        // The log is appended to on the server's thread.
        synchronized (requests) {
            requests.add(file + " " + query.get("checksum") + " -> " + status);
        }
        if (status != 200) {
            // A length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** "SystemAuth app:millis:signature" signed by the agent's key (MD5withRSA, the default). */
    private boolean signed(String authorization) {
        if (authorization == null || !authorization.startsWith("SystemAuth ")) {
            return false;
        }
        String token = authorization.substring("SystemAuth ".length());
        // Everything before the last colon (app and millis) is the signed text, and the rest is
        // URL-safe Base64. A token without a colon gives -1, substring throws, and the catch turns
        // that into 401.
        int sig = token.lastIndexOf(':');
        try {
            Signature verifier = Signature.getInstance("MD5withRSA");
            verifier.initVerify(acceptedKey);
            verifier.update(token.substring(0, sig).getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getUrlDecoder().decode(token.substring(sig + 1)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Wraps the checked exception so the call can sit inside the conditional expression in
     * serve().
     */
    private static String checksumOf(byte[] bytes) {
        try {
            return sha256(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(byte[] bytes) throws NoSuchAlgorithmException {
        // HexFormat.of() prints lowercase hex with no separators.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private void setProperty(String name, String value) {
        // Saves the earlier value before the first overwrite so teardown can put it back.
        savedProperties.put(name, System.getProperty(name));
        System.setProperty(name, value);
    }
}
