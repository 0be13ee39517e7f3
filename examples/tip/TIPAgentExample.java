/*
 * Starts the agent's threat intelligence (TIP) from a TIP_CONFIGURATION node as the agent does,
 * waits for the datasets to download from the TIP server named by zoho.security.control.server.url
 * (here the stand-in stubs/tip/TipServerStandIn.java), looks up the items named on the command line
 * (IPv4 and IPv6 addresses, also as a client IP and a TOR address, domains, URLs, file hashes) and
 * says which store files it downloaded and which it kept. Run it twice with the same user.home:
 * the second run loads the store from disk and the server answers 304 for every unchanged file.
 *   java -Duser.home=/tmp/tip-home -Dzoho.security.control.server.url=http://127.0.0.1:18480 \
 *        -Dzoho.security.agent.authenticator.systemauth.intradc.privatekey="$(cat /tmp/tip-keys/agent-key.pem)" \
 *        -cp 'target/classes:target/lib/*' examples/tip/TIPAgentExample.java examples/tip/tip-config.json \
 *        198.51.100.7 198.51.100.8 2001:db8:dead::7 malware.example http://malware.example/dropper.exe
 */
import com.zoho.security.agent.core.type.IP;
import com.zoho.security.tip.IOCType;
import com.zoho.security.tip.IndicatorDetails;
import com.zoho.security.tip.TIPAgent;
import com.zoho.security.tip.TIPAgentException;
import com.zoho.security.tip.TIPAgentRequirement;
import com.zoho.security.tip.ThreatIntelCategory;
import com.zoho.security.tip.ThreatReport;
import com.zoho.security.tip.config.TIPConfiguration;
import com.zoho.security.util.format.JSONDataFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.io.IOException;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

public class TIPAgentExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: TIPAgentExample <tip-config.json> <ip|domain|url|file hash>...");
            System.exit(1);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "  [%4$s] %5$s%6$s%n");
        Path store = Paths.get(System.getProperty("user.home"), "Zoho_Sec", "remote_config", "TIPv2Agent_Files");
        Map<Path, FileTime> before = files(store);

        // As the agent: the build configuration's TIP_CONFIGURATION node, then the merged (master)
        // TIPConfiguration, applied when the configuration becomes current.
        JSONDataFormat config = new JSONDataFormat(new JSONObject(Files.readString(Paths.get(args[0]))));
        TIPConfiguration build = new TIPConfiguration(config.getFirstChildAsFormat("TIP_CONFIGURATION"), false);
        new TIPConfiguration(build.getConfigProperty()).applyToTIPAgent();

        // The same requirement TIPConfiguration built, so init hands back the running agent unchanged.
        TIPAgent agent = TIPAgent.init(TIPAgentRequirement.builder().category(ThreatIntelCategory.ZOHO_INT)
                .category(ThreatIntelCategory.NON_OEM_INT).categoryIntervalMinutes(60).build());
        await("downloads", () -> !files(store).isEmpty());
        awaitIdle();

        List<String> ips = new ArrayList<>();
        for (String item : Arrays.asList(args).subList(1, args.length)) {
            if (item.contains("://")) {
                report(agent, item, IOCType.URL);
            } else if (item.matches("[0-9a-fA-F]{32}|[0-9a-fA-F]{40}|[0-9a-fA-F]{64}")) {
                System.out.printf("%-6s %-36s -> %s%n", "HASH", item, details(agent.searchFileHash(item)));
            } else if (item.matches("[0-9.]+") || item.contains(":")) {
                report(agent, item, item.contains(":") ? IOCType.IPV6 : IOCType.IPV4);
                ips.add(item);
            } else {
                report(agent, item, IOCType.DOMAIN);
            }
        }

        // What the protection checks see (agent.core.type.IP); TOR is requested on first use.
        for (String ip : ips) {
            System.out.println("client IP " + ip + " malicious=" + new IP(ip).isMalicious());
        }
        // TOR lists hold IPv4 addresses only.
        ips.removeIf(ip -> ip.contains(":"));
        if (!ips.isEmpty()) {
            System.out.println("TOR " + ips.get(0) + " on first ask: " + TIPAgent.verdicts().isTorIP(ips.get(0)));
            await("the TOR download", () -> Files.exists(store.resolve("TOR/TOR_IPV4.bin")));
            awaitIdle();
            for (String ip : ips) {
                System.out.println("TOR " + ip + ": " + new IP(ip).isTor());
            }
        }
        // A file downloaded now has a new time; a kept copy (304 or load from disk) the old one.
        files(store).forEach((file, time) -> System.out.printf("store %-40s %s%n", store.relativize(file),
                !before.containsKey(file) ? "downloaded" : before.get(file).equals(time) ? "kept (unchanged)" : "replaced"));
    }

    private static void report(TIPAgent agent, String value, IOCType type) {
        try {
            ThreatReport report = agent.getThreatReport(value, type);
            System.out.printf("%-6s %-36s -> %s %s%n", type, value,
                    report.getActionType().map(Enum::name).orElse(report.hasIndicators() ? "no action" : "empty report"),
                    details(report.getIndicators()));
        } catch (TIPAgentException e) {
            System.out.printf("%-6s %-36s -> refused: TIPAgentException %s%n", type, value, e.getMessage());
        }
    }

    private static String details(List<IndicatorDetails> indicators) {
        return indicators.stream().map(d -> d.getReportedBy() + "=" + d.getConfidenceScore())
                .collect(Collectors.joining(", ", "[", "]"));
    }

    private static Map<Path, FileTime> files(Path store) throws IOException {
        Map<Path, FileTime> files = new TreeMap<>();
        if (Files.isDirectory(store)) {
            try (Stream<Path> walk = Files.walk(store)) {
                for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                    files.put(file, Files.getLastModifiedTime(file));
                }
            }
        }
        return files;
    }

    /** Until the agent's scheduler threads have been idle (not running a download) for 0.5 s. */
    private static void awaitIdle() throws InterruptedException {
        for (int idle = 0; idle < 5; ) {
            Thread.sleep(100);
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(
                    t -> t.getName().equals("waf_agent_scheduler") && t.getState() == Thread.State.RUNNABLE);
            idle = busy ? 0 : idle + 1;
        }
    }

    private static void await(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (done.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("no " + what + " after 10 s: is the TIP server at "
                + System.getProperty("zoho.security.control.server.url") + " and does it accept the agent's key?");
    }
}
