/*
 * Starts a real AgentBroker in ONLINE mode against a JDK HttpServer on a loopback port and records
 * what the agent sends and applies. The /zsec/agent/v1/ context answers registration with CONFIG
 * and other calls with a pending command, a one-time 404 or an empty object, as set through the
 * command and unknownAgent fields. The /waf/agent/ context takes reports and answers 500 while
 * reportsFail is set. Both contexts append to calls. The agent works on background tasks, so tests
 * poll with waitFor, and stop shuts down each broker's tasks, the server and the agent's
 * home-directory store.
 */
package com.zoho.security.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.zoho.security.agent.attack.LiveAttack;
import com.zoho.security.agent.config.FileRemoteConfigStore;
import com.zoho.security.agent.config.InMemoryRemoteConfigStore;
import com.zoho.security.agent.config.RemoteConfigStoreProvider;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.agent.http.HttpAPIAccessTracker;
import com.zoho.security.agent.stats.WAFAgentStats;
import com.zoho.security.api.error.APIValidationException;
import com.zoho.security.api.http.HttpAPIValidator;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.JSONDataFormat;
import com.zoho.security.util.stats.IntWrapper;
import com.zoho.security.util.stats.StatsKeyBase;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The agent in ONLINE mode against a minimal control server on loopback (the same answers as
 * stubs/control-server/ControlServerStandIn.java): it registers, applies the served CONFIG, runs a
 * served command and reports the command's status on its next heartbeat; the attacks its rules
 * find go to the server as live attacks.
 */
class OnlineAgentCycleTest {

	/**
	 * Served configuration: app id 42, agent stats on, a live-attack queue of 2, one policy (30)
	 * whose rule 301 blocks a parameter containing "drop table", and app and portal versions "5".
	 */
	private static final String CONFIG = "{\"CONFIG\":{\"PORTAL\":{\"CONFIGURATION\":[]},"
			+ "\"APP\":{\"APP_AUTO_ID\":42,\"CONFIGURATION\":[{\"NAME\":\"enable.agent.stats\",\"VALUE\":\"true\"},"
			+ "{\"NAME\":\"live.attack.queue.size\",\"VALUE\":\"2\"}],"
			+ "\"POLICY\":[{\"POLICY_AUTO_ID\":30,\"NAME\":\"p\",\"RULE\":[{\"RULE_AUTO_ID\":301,\"NAME\":\"r\",\"ACTION\":\"BLOCK\","
			+ "\"CONDITION\":[{\"COMPONENT\":\"PARAM\",\"OPERATOR\":\"CONTAINS\",\"REFERENCE\":\"drop table\"}]}]}]}},"
			+ "\"CONFIG_VERSION\":{\"PORTAL_CONFIG_VERSION\":\"5\",\"APP_CONFIG_VERSION\":\"5\"}}";

	@TempDir
	Path dir;

	private HttpServer server;
	/**
	 * Server threads append while the test thread reads, hence a copy-on-write list.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	/**
	 * Handed out once: answer takes it with getAndSet(null) on the next call it serves.
	 */
	private final AtomicReference<String> command = new AtomicReference<>();
	/**
	 * When set, the next call is answered with a 404 WAF_AGENT_NOT_FOUND, and the flag is cleared.
	 */
	private final AtomicBoolean unknownAgent = new AtomicBoolean();
	private final AtomicBoolean reportsFail = new AtomicBoolean();
	private final List<AgentBroker> brokers = new CopyOnWriteArrayList<>();
	private Path home;

	@AfterEach
	void stop() throws IOException {
		// Task managers are stopped before the server, so no scheduled task runs against a stopped
		// server during teardown.
		brokers.forEach(broker -> broker.getTaskManager().shutdown());
		if (server != null) {
			server.stop(0);
		}
		if (home != null && Files.exists(home)) {
			try (java.util.stream.Stream<Path> files = Files.walk(home)) {
				// Reverse order visits files before the directories that hold them, so each
				// directory is empty when it is deleted.
				files.sorted(java.util.Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
	}

	private AgentBroker startAgent() throws Exception {
		return startAgent(false);
	}

	/**
	 * fileStore: the agent keeps its state and the served configuration in files under a fresh
	 * directory of the user's home (removed after the test); else all in memory.
	 */
	private AgentBroker startAgent(boolean fileStore) throws Exception {
		// Port 0 lets the system pick a free port; the URL written below uses the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/zsec/agent/v1/", this::answer);
		server.createContext("/waf/agent/", exchange -> {
			calls.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			send(exchange, reportsFail.get() ? 500 : 200, "{}");
		});
		server.start();
		// nanoTime gives each run its own directory under the user's home.
		String base = ".zsec-online-test-" + System.nanoTime();
		home = Path.of(System.getProperty("user.home"), base);
		// The heartbeat interval is 3600000 ms, one hour, far beyond the 20 s limit of waitFor.
		Path zsec = Files.writeString(dir.resolve("zsec.properties"), "zoho.security.app.name=demo\nzoho.security.portal.id=1\n"
				+ "zoho.security.agent.mode=ONLINE\nzoho.security.remote.db.location=${home}/" + base + "\n"
				+ "zoho.security.agent.file.system.access.enable=" + fileStore + "\nzoho.security.heartbeat.interval=3600000\n"
				+ "zoho.security.control.server.url=http://127.0.0.1:" + server.getAddress().getPort() + "\n");
		AgentBroker broker = new AgentBroker(new WAFAgentBootConfigurationImpl(zsec.toString()));
		brokers.add(broker);
		// Registration is complete once the agent is registered and holds app id 42 from CONFIG.
		waitFor(() -> broker.getAgentStateManager().getHeartBeat().isAgentRegistered()
				&& broker.getSystemConfiguration().getAppAutoId() == 42);
		// Taking the monitor blocks while another thread holds the heartbeat lock object; the
		// empty block only waits.
		synchronized (broker.getHeartBeatLockObj()) {
			// the registration run has ended, the online schedulers are started
		}
		return broker;
	}

	@Test
	void registersAppliesConfigRunsCommandAndReportsIt() throws Exception {
		AgentBroker broker = startAgent();
		// The first call is the registration, sent with version -1 for both configurations because
		// nothing has been served yet.
		assertTrue(calls.get(0).startsWith("/zsec/agent/v1/registration?portalId=1&appName=demo&"), calls.get(0));
		assertTrue(calls.get(0).contains("appConfigVersion=-1&portalConfigVersion=-1"), calls.get(0));
		assertEquals("5", broker.getAgentStateManager().getHeartBeat().getAppConfigVersion());

		// The next heartbeat answer carries CLEAR_CONFIG.
		command.set("CLEAR_CONFIG");
		broker.instantSync();
		waitFor(() -> "CLEAR_CONFIG".equals(broker.getAgentStateManager().getHeartBeat().getControlMessage()));
		// back on the build configuration, holding no served version
		assertEquals(-1, broker.getSystemConfiguration().getAppAutoId());
		assertEquals("-1", broker.getAgentStateManager().getHeartBeat().getAppConfigVersion());

		// The command's result is reported on the following heartbeat's query string.
		broker.instantSync();
		waitFor(() -> calls.stream().anyMatch(call -> call.startsWith("/zsec/agent/v1/heartBeat?")
				&& call.contains("controlMessageStatus=true&controlMessage=CLEAR_CONFIG")));
	}

	@Test
	void unknownAgentRegistersAgainAndAStoppedServerBacksOff() throws Exception {
		AgentBroker broker = startAgent();

		// The next call gets the 404 agent-not-found answer, after which the agent counts as
		// unregistered.
		unknownAgent.set(true);
		broker.instantSync();
		waitFor(() -> !broker.getAgentStateManager().getHeartBeat().isAgentRegistered());
		// back on the build configuration, no back-off for this answer
		assertEquals(-1, broker.getSystemConfiguration().getAppAutoId());
		assertEquals(0, broker.getAgentStateManager().getHeartBeat().getRetry());

		broker.instantSync();
		waitFor(() -> broker.getAgentStateManager().getHeartBeat().isAgentRegistered()
				&& broker.getSystemConfiguration().getAppAutoId() == 42);
		// The sync after the 404 registers again, giving two registration calls in all.
		assertEquals(2, calls.stream().filter(call -> call.startsWith("/zsec/agent/v1/registration")).count());

		server.stop(0);
		// Cleared so stop does not stop the server a second time.
		server = null;
		broker.instantSync();
		// With the server gone, the sync fails and the retry count rises to 1.
		waitFor(() -> broker.getAgentStateManager().getHeartBeat().getRetry() == 1);
		// the served configuration stays in force while the server is away
		assertEquals(42, broker.getSystemConfiguration().getAppAutoId());
	}

	@Test
	void servedConfigurationRoundTripsThroughFileAndMemoryStores() throws Exception {
		startAgent(true);
		// what the agent stored in files is what a store over the same files reads back
		FileRemoteConfigStore files = new FileRemoteConfigStore(brokers.get(0));
		InMemoryRemoteConfigStore memory = new InMemoryRemoteConfigStore();
		memory.storeToDB(new JSONDataFormat(new JSONObject(CONFIG).getJSONObject("CONFIG")));
		for (RemoteConfigStoreProvider store : new RemoteConfigStoreProvider[] {files, memory}) {
			DataFormat<?> app = store.getAppData();
			assertEquals(42L, ((Number) app.get("APP_AUTO_ID")).longValue());
			// In CONFIG, APP holds CONFIGURATION and POLICY directly, yet both stores serve them
			// under HTTP_FIREWALL_CONFIGURATION.
			DataFormat<?> httpFirewall = app.getFirstChildAsFormat("HTTP_FIREWALL_CONFIGURATION");
			assertEquals("enable.agent.stats", httpFirewall.getAllChildAsFormat("CONFIGURATION").iterator().next().getString("NAME"));
			DataFormat<?> policy = httpFirewall.getAllChildAsFormat("POLICY").iterator().next();
			assertEquals(30L, ((Number) policy.get("POLICY_AUTO_ID")).longValue());
		}
	}

	@Test
	void aBlockedRequestsLiveAttackReachesTheServer() throws Exception {
		AgentBroker broker = startAgent();
		// Answers by looking up the method name in the map; any other method gets null.
		HttpAPIDefinition request = (HttpAPIDefinition) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpAPIDefinition.class },
				(proxy, method, args) -> Map.of("getPath", "/hello", "getMethod", "GET", "getRemoteAddr", "203.0.113.9",
						"getParameterMap", Map.of("q", new String[] { "drop table x" })).get(method.getName()));
		// The parameter contains "drop table", which matches blocking rule 301, so validate
		// throws.
		assertThrows(APIValidationException.class,
				() -> new HttpAPIValidator(broker, request, new HttpAPIAccessTracker(request), broker.getSystemConfiguration()).validate());

		broker.getTaskManager().sendLiveAttacks();
		String call = calls.stream().filter(sent -> sent.startsWith("/waf/agent/liveAttack?")).findFirst().orElseThrow();
		assertTrue(call.contains("agentIP="), call);
		// A recorded report is "URI body"; the text after the first space is the JSON array of
		// attacks.
		JSONObject attack = new JSONArray(call.substring(call.indexOf(' ') + 1)).getJSONObject(0);
		assertEquals("WEB_PARAMETER_TAMPERING 301 blocked GET /hello 203.0.113.9", attack.getString("ATTACK") + " " + attack.getLong("RULE_AUTO_ID") + " "
				+ attack.getString("ACTION") + " " + attack.getString("METHOD") + " " + attack.getString("PATH") + " " + attack.getString("REMOTE_IP"));
	}

	@Test
	void theLiveAttackQueueKeepsAtMostItsConfiguredSize() throws Exception {
		AgentBroker broker = startAgent();
		TaskManager taskManager = broker.getTaskManager();
		// One attack object, queued repeatedly.
		LiveAttack attack = new LiveAttack("SQL_INJECTION", 301, "blocked", "GET", "/hello", "203.0.113.9", 1L);
		// live.attack.queue.size is 2 in the served configuration
		assertTrue(taskManager.addLiveAttackToQueue(attack));
		assertTrue(taskManager.addLiveAttackToQueue(attack));
		// The queue already holds 2, the served size, so the third add is refused.
		assertFalse(taskManager.addLiveAttackToQueue(attack));

		taskManager.sendLiveAttacks();
		String call = calls.stream().filter(sent -> sent.startsWith("/waf/agent/liveAttack?")).findFirst().orElseThrow();
		// Only the two queued attacks are sent.
		assertEquals(2, new JSONArray(call.substring(call.indexOf(' ') + 1)).length());
	}

	@Test
	void statsOfAFailedPublishAreSentByTheNextOne() throws Exception {
		AgentBroker broker = startAgent();
		WAFAgentStats stats = broker.getCacheManager().getAgentStats();
		// an access counted in a minute that ended long ago
		StatsKeyBase key = new StatsKeyBase(WAFAgentStats.HTTP_API_ACCESS, 60000L) { };
		// Three counters, only the first incremented, so one access is recorded.
		IntWrapper[] counters = { new IntWrapper(), new IntWrapper(), new IntWrapper() };
		counters[0].increment();
		// Puts the entry straight into the first accumulator's map, so the publisher sees the old
		// minute as finished.
		Map<StatsKeyBase, IntWrapper[]> accumulated = stats.getStatsAccumulators().iterator().next().getAsMap();
		accumulated.put(key, counters);

		reportsFail.set(true);
		// The report endpoint answers 500, send throws, and the entry stays for the next publish.
		assertThrows(WAFAgentException.class, () -> new WAFAgentStatsPublisher(broker, stats).send());
		assertTrue(accumulated.containsKey(key));

		reportsFail.set(false);
		// This publish succeeds, so the entry is removed and its start time of 60000 appears in
		// the stats report.
		new WAFAgentStatsPublisher(broker, stats).send();
		assertFalse(accumulated.containsKey(key));
		assertTrue(calls.stream().anyMatch(call -> call.startsWith("/waf/agent/stats?") && call.contains("\"START_TIMESTAMP\":60000")), calls.toString());
	}

	/**
	 * The pending command is taken before the branch, so a call answered with 404 or registration
	 * also uses up that command. unknownAgent is checked first, so its 404 applies even to a
	 * registration call.
	 */
	private void answer(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery();
		calls.add(call);
		String pending = command.getAndSet(null);
		if (unknownAgent.getAndSet(false)) {
			send(exchange, 404, "{\"code\":\"WAF_AGENT_NOT_FOUND\"}");
		} else if (call.startsWith("/zsec/agent/v1/registration")) {
			send(exchange, 200, CONFIG);
		} else if (pending != null) {
			send(exchange, 200, "{\"command_data\":{\"command\":\"" + pending + "\"}}");
		} else {
			send(exchange, 200, "{}");
		}
	}

	/**
	 * Sends the exact body length before writing, then closes the body stream, which ends the
	 * exchange.
	 */
	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/**
	 * Polls every 50 ms and fails with "timed out" once 20 s have passed.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}
}
