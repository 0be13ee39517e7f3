/*
 * STAND-IN FOR THE TIP SERVER (not the real server, not part of the agent). The real TIP server,
 * which publishes threat-intelligence dataset files to the agent, can't be had; this small JDK
 * HttpServer on loopback serves dataset files from a folder (built by TipDatasetBuilder.java) with
 * the protocol the agent's HttpTIPDownloadPort speaks:
 *   GET /agent/tip/fetch?threatcategory=<dir>&type=<type>[&checksum=<sha256 hex>]&version=2
 *       Authorization: SystemAuth <app>:<epoch ms>:<signature>   (SecurityUtil.sign())
 *   GET /agent/tip/dev/fetch?...   the same without authorization (the agent's dev mode)
 * Answers: 200 with the file's raw bytes; 304 when checksum is the SHA-256 of the file; 401 when
 * the fetch is not signed (or, with --public-key, not signed by that key or older than 5 minutes);
 * 404 when the folder has no such file; 400 for an unknown category/type or a version other than 2.
 * Files are read on every request, so rebuilding the folder while it runs publishes new data.
 *
 * Usage (from the project root, after the build):
 *   java -cp 'target/classes:target/lib/*' stubs/tip/TipServerStandIn.java <dataset-dir> [--port 18480]
 *        [--public-key agent-key.pub] [--algorithm MD5withRSA]
 * and point the agent at it with the control-server setting plus its SystemAuth key:
 *   -Dzoho.security.control.server.url=http://127.0.0.1:18480
 *   -Dzoho.security.agent.authenticator.systemauth.intradc.privatekey="$(cat agent-key.pem)"
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zoho.security.tip.FileHashType;
import com.zoho.security.tip.IOCType;
import com.zoho.security.tip.TORType;
import com.zoho.security.tip.ThreatIntelCategory;
import com.zoho.security.util.HashUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TipServerStandIn {

    private static final long MAX_TOKEN_AGE_MS = TimeUnit.MINUTES.toMillis(5);

    private final Path datasets;
    private final PublicKey agentKey;
    private final String algorithm;
    private HttpServer server;

    public TipServerStandIn(Path datasets, PublicKey agentKey, String algorithm) {
        this.datasets = datasets;
        this.agentKey = agentKey;
        this.algorithm = algorithm;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: TipServerStandIn <dataset-dir> [--port N] [--public-key PEM] [--algorithm MD5withRSA]");
            System.exit(1);
        }
        Map<String, String> opts = new HashMap<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            opts.put(args[i], args[i + 1]);
        }
        PublicKey key = opts.containsKey("--public-key") ? readPublicKey(Paths.get(opts.get("--public-key"))) : null;
        TipServerStandIn standIn = new TipServerStandIn(Paths.get(args[0]),
                key, opts.getOrDefault("--algorithm", "MD5withRSA"));
        int port = standIn.start(Integer.parseInt(opts.getOrDefault("--port", "0")));
        System.out.println("TIP server stand-in serving " + standIn.datasets.toAbsolutePath() + " at http://127.0.0.1:" + port
                + (key == null ? " (any SystemAuth token accepted)" : " (SystemAuth tokens checked with " + opts.get("--public-key") + ")"));
        System.out.println("point the agent at it: -Dzoho.security.control.server.url=http://127.0.0.1:" + port);
    }

    /** Starts on loopback; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/agent/tip/fetch", exchange -> handle(exchange, true));
        server.createContext("/agent/tip/dev/fetch", exchange -> handle(exchange, false));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean signed) throws IOException {
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            int status;
            byte[] body = null;
            Path file = null;
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (signed && !authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (!"2".equals(query.get("version")) || (file = resolve(query.get("threatcategory"), query.get("type"))) == null) {
                status = 400;
            } else if (!Files.isRegularFile(file)) {
                status = 404;
            } else if (HashUtil.getHash(file.toFile(), HashUtil.HashType.SHA256).equals(query.get("checksum"))) {
                status = 304;
            } else {
                status = 200;
                body = Files.readAllBytes(file);
            }
            System.out.printf("%s GET %s %s checksum=%s -> %d%s%n", LocalTime.now().truncatedTo(ChronoUnit.SECONDS),
                    query.get("threatcategory"), query.get("type"), query.getOrDefault("checksum", "-"), status,
                    body == null ? "" : " (" + body.length + " bytes)");
            if (body == null) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The dataset file a query names, laid out as the agent stores it; null for unknown names. */
    private Path resolve(String directory, String type) {
        if (directory == null || type == null) {
            return null;
        }
        try {
            switch (directory) {
                case "TOR":
                    return datasets.resolve(directory).resolve(TORType.valueOf(type).getFileName());
                case "FILEHASH":
                    return datasets.resolve(directory).resolve(FileHashType.valueOf(type).getFileName());
                default:
                    ThreatIntelCategory category = ThreatIntelCategory.valueOf(directory);
                    return datasets.resolve(category.getDirectoryName()).resolve(IOCType.valueOf(type).fileName(category));
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** "SystemAuth <app>:<epoch ms>:<base64url signature of app:ms>", as IntraDCSystemAuthenticator makes it. */
    private boolean authorized(String header) {
        if (header == null || !header.startsWith("SystemAuth ")) {
            return false;
        }
        String token = header.substring("SystemAuth ".length());
        int sig = token.lastIndexOf(':');
        int time = sig < 0 ? -1 : token.lastIndexOf(':', sig - 1);
        if (time < 0) {
            return false;
        }
        if (agentKey == null) {
            return true;
        }
        try {
            long issued = Long.parseLong(token.substring(time + 1, sig));
            if (Math.abs(System.currentTimeMillis() - issued) > MAX_TOKEN_AGE_MS) {
                return false;
            }
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(agentKey);
            verifier.update(token.substring(0, sig).getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getUrlDecoder().decode(token.substring(sig + 1)));
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    /** An X.509 public key in PEM ("-----BEGIN PUBLIC KEY-----") or bare Base64. */
    static PublicKey readPublicKey(Path pem) throws Exception {
        String base64 = Files.readString(pem).replaceAll("-----[A-Z ]+-----", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
    }
}
