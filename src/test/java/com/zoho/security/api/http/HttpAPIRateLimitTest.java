/*
 * Starts one embedded server for every test, with the firewall configuration above and a servlet
 * that answers "ok" on any path. The tests then drive requests over HTTP and tell a refusal from a
 * pass by status and body. A hold parameter, together with the ENTERED and RELEASE latches, keeps
 * a request inside the servlet so that its live-window seat stays taken while a second request is
 * tried. Each test uses its own path, and so its own rule, so that rule state does not carry
 * between tests. The last test builds configurations directly, with no server involved.
 */
package com.zoho.security.api.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.iam.security.DbCacheMetricsMonitoring;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.config.HttpAPIFirewallConfiguration;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.plugin.servlet.WAFTomcatServer;
import com.zoho.security.util.format.JSONDataFormat;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * Rate-limit rules of the API firewall configuration, enforced by WAFFilter in embedded Tomcat 9 on
 * an OFFLINE agent whose build configuration holds sliding-window rules and live-window rules, one
 * of them counted in Redis (localhost:6379 as .ci/run starts it, or -Dzsec.test.redis.port).
 */
class HttpAPIRateLimitTest {

	/**
	 * Rules by path: /limited allows 2 requests per 10 s sliding window and locks for 700 ms;
	 * /sparse allows 1 per 600 ms and locks for 1 s; /slow allows one GET in flight; /shared and
	 * /redis allow one request in flight per server scope, counted in the pools "down" and
	 * RATE_LIMIT. The Redis port comes from the system property, defaulting to 6379.
	 */
	private static final String WAF_CONFIG = "{\"PORTAL\": {\"CONFIGURATION\": []}, \"APP\": {\"APP_AUTO_ID\": 1, \"CONFIGURATION\": [],"
			+ " \"HTTP_API_FIREWALL_CONFIGURATION\": {\"CONFIGURATION\": [], \"RATE_LIMIT\": ["
			+ "{\"NAME\": \"limited\", \"PATH\": \"/limited\", \"WINDOW\": \"SLIDING\", \"THRESHOLD\": 2, \"DURATION\": \"10s\", \"LOCK_PERIOD\": \"700ms\"},"
			+ "{\"NAME\": \"sparse\", \"PATH\": \"/sparse\", \"WINDOW\": \"SLIDING\", \"THRESHOLD\": 1, \"DURATION\": \"600ms\", \"LOCK_PERIOD\": \"1s\"},"
			+ "{\"NAME\": \"one-at-a-time\", \"PATH\": \"/slow\", \"METHOD\": \"GET\", \"WINDOW\": \"LIVE\", \"THRESHOLD\": 1},"
			+ "{\"NAME\": \"shared\", \"PATH\": \"/shared\", \"WINDOW\": \"LIVE\", \"SCOPE\": \"SERVER\", \"CACHE_POOL\": \"down\", \"THRESHOLD\": 1},"
			+ "{\"NAME\": \"redis-seat\", \"PATH\": \"/redis\", \"WINDOW\": \"LIVE\", \"SCOPE\": \"SERVER\", \"CACHE_POOL\": \"RATE_LIMIT\", \"THRESHOLD\": 1}],"
			// nothing listens on port 1, so every Redis call fails; RATE_LIMIT is the Redis .ci/run starts
			+ " \"CACHE_CONFIGURATION\": [{\"POOL_NAME\": \"down\", \"HOST\": \"localhost\", \"PORT\": 1},"
			+ " {\"POOL_NAME\": \"RATE_LIMIT\", \"HOST\": \"localhost\", \"PORT\": " + System.getProperty("zsec.test.redis.port", "6379") + "}]}}}";

	/** Per value of the hold parameter: the request has entered the servlet, and may leave it. */
	private static final CountDownLatch[] ENTERED = { new CountDownLatch(1), new CountDownLatch(1) };
	/**
	 * The index is the value of the hold parameter. Tests count a RELEASE latch down to let the
	 * held request finish, and the servlet stops waiting after 10 seconds in any case.
	 */
	private static final CountDownLatch[] RELEASE = { new CountDownLatch(1), new CountDownLatch(1) };

	private static WAFTomcatServer server;
	private static String base;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		// The configuration is written as waf-config.json into a build-config directory, and that
		// directory is handed to the server.
		Path buildConfig = Files.createDirectories(Files.createTempDirectory("waf-rate-limit-test").resolve("build-config"));
		Files.writeString(buildConfig.resolve("waf-config.json"), WAF_CONFIG);
		server = new WAFTomcatServer(buildConfig, "zsec-rate-limit-test");
		// The servlet is mapped at "/", so every path, including /other, reaches AppServlet
		// through the filter.
		base = server.servlet("/", new AppServlet()).start().base();
	}

	@AfterAll
	static void stop() throws Exception {
		// Releasing both latches frees any request still held in the servlet before the server
		// closes.
		RELEASE[0].countDown();
		RELEASE[1].countDown();
		server.close();
	}

	@Test
	void aClientOverTheThresholdIsRefusedUntilTheLockLapses() throws Exception {
		// With a threshold of 2, the third and fourth requests inside the 10 s window are refused.
		assertEquals(200, get("/limited").statusCode());
		assertEquals(200, get("/limited").statusCode());
		assertRefused(get("/limited"));
		assertRefused(get("/limited"));
		// other paths are not limited by the rule
		assertEquals(200, get("/other").statusCode());
		// 900 ms is longer than the 700 ms lock, so the next request passes again.
		Thread.sleep(900);
		assertEquals(200, get("/limited").statusCode());
	}

	@Test
	void aSlidingWindowForgetsRequestsOlderThanItsDuration() throws Exception {
		assertEquals(200, get("/sparse").statusCode());
		// one request per 600 ms: the first has left the window (and its sub windows) by now
		Thread.sleep(900);
		assertEquals(200, get("/sparse").statusCode());
	}

	@Test
	void aLiveWindowSeatIsGivenBackWhenTheRequestCompletes() throws Exception {
		// hold=0 keeps this request in the servlet until RELEASE[0] is counted down.
		CompletableFuture<HttpResponse<String>> inFlight = CLIENT.sendAsync(request("/slow?hold=0"), HttpResponse.BodyHandlers.ofString());
		// Waiting for entry ensures that the seat is taken before the competing request is sent.
		assertTrue(ENTERED[0].await(10, TimeUnit.SECONDS));
		// the one seat is taken by the request in flight
		assertRefused(get("/slow"));
		RELEASE[0].countDown();
		assertEquals(200, inFlight.get(10, TimeUnit.SECONDS).statusCode());
		// the transaction's completion gave the seat back, also for the refused request
		assertEquals(200, get("/slow").statusCode());
		// A second request after the first has completed also passes, which shows the seat came
		// back after each completion.
		assertEquals(200, get("/slow").statusCode());
	}

	@Test
	void aServerLiveWindowSharesItsSeatThroughRedisAndItsLatencyIsLogged() throws Exception {
		// Same pattern as the /slow test, on hold index 1, so the two held requests never share a
		// latch.
		CompletableFuture<HttpResponse<String>> inFlight = CLIENT.sendAsync(request("/redis?hold=1"), HttpResponse.BodyHandlers.ofString());
		assertTrue(ENTERED[1].await(10, TimeUnit.SECONDS));
		// the seat is counted in Redis, where every server sharing the pool sees it
		assertRefused(get("/redis"));
		RELEASE[1].countDown();
		assertEquals(200, inFlight.get(10, TimeUnit.SECONDS).statusCode());
		// Once the held request completes, the Redis seat is free again.
		assertEquals(200, get("/redis").statusCode());

		// the agent's metrics publisher logs the latency of the pool's Redis calls
		List<LogRecord> records = new ArrayList<>();
		// Collects every record logged through the DbCacheMetricsMonitoring logger while run is
		// called directly on this thread. The handler is removed in finally so that later logging
		// is not captured.
		Handler handler = new Handler() {
			@Override public void publish(LogRecord record) { records.add(record); }
			@Override public void flush() { }
			@Override public void close() { }
		};
		Logger logger = Logger.getLogger(DbCacheMetricsMonitoring.class.getName());
		logger.addHandler(handler);
		try {
			SecurityFilterProperties agentScope = new SecurityFilterProperties();
			agentScope.setAgentBroker(AgentBroker.getInstance());
			new DbCacheMetricsMonitoring(true, 60_000, agentScope).run();
		} finally {
			logger.removeHandler(handler);
		}
		// Passes only if a record starts with the metrics message and has the RATE_LIMIT pool's
		// latency metric name as its first parameter.
		assertTrue(records.stream().anyMatch(r -> r.getMessage().startsWith("Redis cache update Metrics") && "zsec.redis.ratelimit.latency".equals(r.getParameters()[0])));
	}

	@Test
	void aServerLiveWindowLetsRequestsThroughWhenRedisFails() throws Exception {
		// Every call to pool "down" fails; two 200 responses show that the Redis failure does not
		// become a refusal.
		assertEquals(200, get("/shared").statusCode());
		assertEquals(200, get("/shared").statusCode());
	}

	@Test
	void aBadRuleFailsTheConfigurationUnlessSafeInitSkipsIt() throws Exception {
		// A valid fixed-window rule, reused below as the baseline.
		String good = "{\"NAME\": \"ok\", \"PATH\": \"/a\", \"WINDOW\": \"FIXED\", \"THRESHOLD\": 3, \"DURATION\": \"10s\"}";
		// Refused in turn: a fixed window with no DURATION, the same rule listed twice, and a
		// captcha profile on a fixed window. Each raises the general rate-limit misconfiguration
		// code.
		assertConfigError(WAFConfigurationErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION,
				"{\"NAME\": \"no-duration\", \"PATH\": \"/a\", \"WINDOW\": \"FIXED\", \"THRESHOLD\": 3}");
		assertConfigError(WAFConfigurationErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION, good + ", " + good);
		// a captcha lock needs a rolling window
		assertConfigError(WAFConfigurationErrorCode.ERROR_RATE_LIMIT_RULE_MISCONFIGURATION,
				"{\"NAME\": \"captcha\", \"PATH\": \"/a\", \"WINDOW\": \"FIXED\", \"THRESHOLD\": 3, \"DURATION\": \"10s\", \"CAPTCHA_PROFILE\": \"login\"}");
		// SERVER scope with a cache pool on a fixed window gets its own, live-window error code.
		assertConfigError(WAFConfigurationErrorCode.ERROR_RATE_LIMIT_LIVE_WINDOW_MISCONFIGURATION,
				"{\"NAME\": \"shared\", \"PATH\": \"/a\", \"WINDOW\": \"FIXED\", \"SCOPE\": \"SERVER\", \"CACHE_POOL\": \"p\", \"THRESHOLD\": 3, \"DURATION\": \"10s\"}");

		// With the third argument true, the rule named "bad" is dropped instead of failing the
		// whole configuration, leaving only "ok".
		HttpAPIFirewallConfiguration safe = new HttpAPIFirewallConfiguration(null, rateLimits("{\"NAME\": \"bad\", \"PATH\": \"/a\", \"THRESHOLD\": 0}, " + good), true);
		assertEquals(1, safe.getRateLimitRules().size());
		assertEquals("ok", safe.getRateLimitRules().get(0).getName());
	}

	private static void assertConfigError(WAFConfigurationErrorCode code, String entries) {
		// Safe init is off here, so the first bad rule aborts construction and its error code is
		// compared.
		WAFConfigurationException e = assertThrows(WAFConfigurationException.class, () -> new HttpAPIFirewallConfiguration(null, rateLimits(entries), false));
		assertEquals(code, e.getErrorCode());
	}

	private static JSONDataFormat rateLimits(String entries) {
		// Wraps the entries in the RATE_LIMIT array that the configuration reads.
		return new JSONDataFormat(new JSONObject("{\"RATE_LIMIT\": [" + entries + "]}"));
	}

	private static void assertRefused(HttpResponse<String> response) {
		// A refusal reaches the client as a 500 whose body names APIValidationException and "rate
		// limit". The body is the assertion message, so a failure shows what came back.
		assertEquals(500, response.statusCode());
		assertTrue(response.body().contains("APIValidationException") && response.body().contains("rate limit"), response.body());
	}

	private static HttpRequest request(String path) {
		return HttpRequest.newBuilder(URI.create(base + path)).build();
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return CLIENT.send(request(path), HttpResponse.BodyHandlers.ofString());
	}

	static final class AppServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// Only requests carrying hold block; the value selects the latch pair, 0 or 1.
			if (request.getParameter("hold") != null) {
				int hold = Integer.parseInt(request.getParameter("hold"));
				// Signals entry before blocking, so the test knows the seat is held while it waits
				// on RELEASE.
				ENTERED[hold].countDown();
				try {
					RELEASE[hold].await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and goes on to answer normally.
					Thread.currentThread().interrupt();
				}
			}
			response.getWriter().print("ok");
		}
	}
}
