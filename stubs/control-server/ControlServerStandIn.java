/*
 * STAND-IN FOR THE AGENT'S CONTROL SERVER (not the real server, not part of the agent). The real
 * control server, which registers WAF agents, hands them their configuration and commands and
 * collects their reports, can't be had; this small JDK HttpServer on loopback answers the calls the
 * agent makes (plain Java, no project classes):
 *   GET  /zsec/agent/v1/registration?portalId=..&appName=..&appConfigVersion=..&portalConfigVersion=..
 *   GET  /zsec/agent/v1/heartBeat?... (same parameters, plus controlMessageStatus/controlMessage
 *        after the agent ran a command)
 *        -> {"CONFIG": <config file>, "CONFIG_VERSION": {"PORTAL_CONFIG_VERSION": v, "APP_CONFIG_VERSION": v}}
 *           when the agent's versions differ from the file's version (a hash of its text);
 *           {"command_data": {"command": C}} when a command is pending (handed out once);
 *           {} when the agent is up to date;
 *           404 {"code": "WAF_AGENT_NOT_FOUND"} once, after POST /standin/unknown-agent.
 *   POST /waf/agent/package, /waf/agent/appPackageIdentifierServlet, /waf/agent/stats,
 *        /waf/agent/liveAttack (and any other /waf/agent/ path) -> 200 {} ; the request is recorded.
 * The configuration file ({"PORTAL": {...}, "APP": {...}}) is re-read on every request, so editing
 * it publishes a new configuration on the next heartbeat.
 * Controls for the person running it:
 *   POST /standin/command?name=CLEAR_CONFIG   hand out a command on the next heartbeat
 *        (INSTANT_CONFIG_SYNC, CLEAR_CONFIG_AND_RELOAD, CLEAR_CONFIG)
 *   POST /standin/unknown-agent               answer the next heartbeat with WAF_AGENT_NOT_FOUND
 *   GET  /standin/received                    everything recorded so far, one line each
 *
 * Usage (from the project root):
 *   java stubs/control-server/ControlServerStandIn.java --port 18090 \
 *        --config stubs/control-server/config.json [--command CLEAR_CONFIG]
 * and point the agent at it: zoho.security.agent.mode=ONLINE,
 * zoho.security.control.server.url=http://127.0.0.1:18090
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;

public class ControlServerStandIn {

	private final Path configFile;
	private final AtomicReference<String> pendingCommand = new AtomicReference<>();
	private final AtomicBoolean unknownAgentOnce = new AtomicBoolean();
	private final List<String> received = new ArrayList<>();

	ControlServerStandIn(Path configFile, String command) {
		this.configFile = configFile;
		this.pendingCommand.set(command);
	}

	public static void main(String[] args) throws IOException {
		int port = 18090;
		String config = null;
		String command = null;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--port": port = Integer.parseInt(args[++i]); break;
				case "--config": config = args[++i]; break;
				case "--command": command = args[++i]; break;
				default: usage("unknown argument " + args[i]);
			}
		}
		if (config == null || !Files.isRegularFile(Paths.get(config))) {
			usage("--config <file> is required and must exist");
		}
		ControlServerStandIn standIn = new ControlServerStandIn(Paths.get(config), command);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", standIn::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		log("control-server stand-in on http://127.0.0.1:" + port + " serving " + config
				+ (command != null ? ", command " + command + " pending" : ""));
	}

	private static void usage(String error) {
		System.err.println(error);
		System.err.println("usage: java ControlServerStandIn.java --port 18090 --config config.json [--command CLEAR_CONFIG]");
		System.exit(2);
	}

	private static void log(String line) {
		System.out.println(LocalTime.now().withNano(0) + " " + line);
		System.out.flush();
	}

	void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.equals("/zsec/agent/v1/registration") || path.equals("/zsec/agent/v1/heartBeat")) {
				agentCall(exchange, path, query);
			} else if (path.startsWith("/waf/agent/")) {
				String line = path + " " + query + " " + body;
				synchronized (received) {
					received.add(line);
				}
				log("report " + (line.length() > 400 ? line.substring(0, 400) + "... (" + body.length() + " bytes of body)" : line));
				send(exchange, 200, "{}");
			} else if (path.equals("/standin/command") && query.get("name") != null) {
				pendingCommand.set(query.get("name"));
				log("command " + query.get("name") + " pending");
				send(exchange, 200, "command " + query.get("name") + " pending\n");
			} else if (path.equals("/standin/unknown-agent")) {
				unknownAgentOnce.set(true);
				log("next agent call answers WAF_AGENT_NOT_FOUND");
				send(exchange, 200, "next agent call answers WAF_AGENT_NOT_FOUND\n");
			} else if (path.equals("/standin/received")) {
				StringBuilder all = new StringBuilder();
				synchronized (received) {
					received.forEach(line -> all.append(line).append('\n'));
				}
				send(exchange, 200, all.toString());
			} else {
				send(exchange, 404, "{\"code\":\"NOT_FOUND\"}");
			}
		} catch (RuntimeException | IOException e) {
			log("failed: " + e);
			send(exchange, 500, "{\"code\":\"STAND_IN_ERROR\"}");
		}
	}

	private void agentCall(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		String agent = query.get("agentUser") + "@" + query.get("agentIP") + ":" + query.get("agentPort")
				+ " app=" + query.get("appName") + " portal=" + query.get("portalId");
		StringBuilder seen = new StringBuilder(name + " from " + agent + " versions app="
				+ query.get("appConfigVersion") + " portal=" + query.get("portalConfigVersion"));
		if (query.containsKey("controlMessage")) {
			seen.append(" controlMessage=").append(query.get("controlMessage"))
					.append(" controlMessageStatus=").append(query.get("controlMessageStatus"));
		}
		synchronized (received) {
			received.add(path + " " + query);
		}
		if (unknownAgentOnce.getAndSet(false)) {
			log(seen + " -> 404 WAF_AGENT_NOT_FOUND");
			send(exchange, 404, "{\"code\":\"WAF_AGENT_NOT_FOUND\"}");
			return;
		}
		String command = pendingCommand.getAndSet(null);
		if (command != null) {
			log(seen + " -> command " + command);
			send(exchange, 200, "{\"command_data\":{\"command\":\"" + command + "\"}}");
			return;
		}
		// The configuration file is read on every call; its version is a hash of its text.
		String config = Files.readString(configFile, StandardCharsets.UTF_8).trim();
		CRC32 crc = new CRC32();
		crc.update(config.getBytes(StandardCharsets.UTF_8));
		String version = String.valueOf(crc.getValue());
		if (version.equals(query.get("appConfigVersion")) && version.equals(query.get("portalConfigVersion"))) {
			log(seen + " -> {} (up to date)");
			send(exchange, 200, "{}");
			return;
		}
		log(seen + " -> CONFIG version " + version);
		send(exchange, 200, "{\"CONFIG\":" + config + ",\"CONFIG_VERSION\":{\"PORTAL_CONFIG_VERSION\":\"" + version
				+ "\",\"APP_CONFIG_VERSION\":\"" + version + "\"}}");
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> params = new LinkedHashMap<>();
		if (rawQuery == null || rawQuery.isEmpty()) {
			return params;
		}
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			params.putIfAbsent(key, value);
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
