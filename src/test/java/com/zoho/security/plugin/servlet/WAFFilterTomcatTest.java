/*
 * Runs WAFFilter in embedded Tomcat in front of three servlets. These servlets and a request
 * listener record into SEEN the agent state they see while handling a request. The test thread
 * then reads SEEN to check that forward and include dispatches get their own transaction, and that
 * the outer one is current again afterwards. It also checks that the agent reports clear the
 * thread at request end. A third test counts refusals and rule hits in the agent's stats
 * accumulators before and after a series of rule-breaking requests, and compares the differences.
 */
package com.zoho.security.plugin.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.agent.stats.WAFAgentStats;
import com.zoho.security.util.stats.IntWrapper;
import com.zoho.security.util.stats.Measurement;
import com.zoho.security.util.stats.StatsAccumulator;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.core.StandardContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * WAFFilter in front of servlets in embedded Tomcat 9, booting an OFFLINE agent from zsec.properties
 * with the example build configuration (examples/tomcat/build-config, which holds an API catalog,
 * an app-protection method rule, a remote-IP policy and HTTP-firewall rules).
 */
class WAFFilterTomcatTest {

	/**
	 * Written by server threads and read by the test thread, hence the concurrent map. Keys are
	 * the dispatch steps, "afterRequest" and "broker".
	 */
	static final Map<String, Object> SEEN = new ConcurrentHashMap<>();

	private static WAFTomcatServer server;
	private static String base;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		// EchoServlet on "/" catches every path not taken by /outer or /inner.
		server = new WAFTomcatServer(Path.of("examples/tomcat/build-config"), "zsec-test")
				.servlet("/", new EchoServlet()).servlet("/outer", new OuterServlet()).servlet("/inner", new InnerServlet());
		((StandardContext) server.context).addApplicationEventListener(new AfterRequest());
		base = server.start(DispatcherType.REQUEST, DispatcherType.FORWARD, DispatcherType.INCLUDE).base();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void requestsPassAndAgentURLsAnswer() throws Exception {
		HttpResponse<String> get = send(HttpRequest.newBuilder(URI.create(base + "/echo/users?name=alice&x=1")).build());
		assertEquals(200, get.statusCode());
		assertEquals("GET /echo/users\nname=alice\nx=1\n", get.body());

		HttpResponse<String> post = send(HttpRequest.newBuilder(URI.create(base + "/echo/users?q=z")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("a=1&b=two")).build());
		assertEquals("POST /echo/users\na=1\nb=two\nq=z\n", post.body());

		assertEquals(200, send(HttpRequest.newBuilder(URI.create(base + "/zsecAgentControlMessage?controlMessage=CLEAR_CONFIG&service=demo")).build()).statusCode());
		assertEquals(400, send(HttpRequest.newBuilder(URI.create(base + "/zsecAgentControlMessage?controlMessage=CLEAR_CONFIG&service=other")).build()).statusCode());

		HttpResponse<String> apis = send(HttpRequest.newBuilder(URI.create(base + "/waf/agent/springAPI")).build());
		assertEquals(200, apis.statusCode());
		// The springAPI URL returns the API catalog as XML, and the catalog in build-config lists
		// listUsers.
		assertTrue(apis.headers().firstValue("Content-Type").orElse("").startsWith("application/xml"));
		assertTrue(apis.body().contains("<api-security") && apis.body().contains("listUsers"), apis.body());
	}

	@Test
	void forwardAndIncludeRunOnTheRequestsTransactionStack() throws Exception {
		// SEEN is cleared so that keys left by earlier requests cannot satisfy these checks.
		SEEN.clear();
		assertEquals(200, send(HttpRequest.newBuilder(URI.create(base + "/outer")).build()).statusCode());
		Object outer = SEEN.get("outer");
		assertNotNull(outer);
		// The include and the forward each see a transaction other than the outer one. After each
		// dispatch returns, the outer one is current again, which shows the transactions stack per
		// dispatch.
		assertNotSame(outer, SEEN.get("included"));
		assertNotSame(outer, SEEN.get("forwarded"));
		assertSame(outer, SEEN.get("afterInclude"));
		assertSame(outer, SEEN.get("afterForward"));
		// each dispatch has its own API transaction too
		assertNotSame(((ZSecTransaction) outer).getApiTransaction(), ((ZSecTransaction) SEEN.get("included")).getApiTransaction());
		// once the request is done, nothing is left on the thread
		assertEquals("none", SEEN.get("afterRequest"));
	}

	@Test
	void configuredRulesRefuseRequestsAndTheRefusalsAreCounted() throws Exception {
		// This first request makes EchoServlet store the broker. The counts are taken afterwards
		// as a baseline, so traffic from other tests does not affect the expected differences.
		send(HttpRequest.newBuilder(URI.create(base + "/echo")).build());
		AgentBroker broker = (AgentBroker) SEEN.get("broker");
		int blocked = count(broker, WAFAgentStats.HTTP_API_ACCESS, 1);
		int ruleHits = count(broker, WAFAgentStats.HTTP_API_ATTACK, 0);

		assertEquals(200, send(HttpRequest.newBuilder(URI.create(base + "/echo?q=hello")).build()).statusCode());
		// the method rule allows only GET and POST
		assertRefused(send(HttpRequest.newBuilder(URI.create(base + "/echo")).PUT(HttpRequest.BodyPublishers.noBody()).build()), "AppProtectionException");
		// the remote-IP policy blocks 203.0.113.9, given by the load balancer's header
		assertRefused(send(HttpRequest.newBuilder(URI.create(base + "/echo")).header("LB_SSL_REMOTE_IP", "203.0.113.9").build()), "BLACKLISTED_IP");
		// the firewall rule on parameter values, on the query and on a form body
		assertRefused(send(HttpRequest.newBuilder(URI.create(base + "/echo?q=%3CSCRIPT%3E")).build()), "APIValidationException");
		assertRefused(send(HttpRequest.newBuilder(URI.create(base + "/echo")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("c=%3Cscript%3E")).build()), "APIValidationException");
		// the response rule sees the status the servlet answered with
		assertEquals(500, send(HttpRequest.newBuilder(URI.create(base + "/echo?status=418")).build()).statusCode());
		// A 503 passes through unchanged, unlike 418, which the response rule turns into 500.
		assertEquals(503, send(HttpRequest.newBuilder(URI.create(base + "/echo?status=503")).build()).statusCode());
		// an EVENT rule only records
		assertEquals(200, send(HttpRequest.newBuilder(URI.create(base + "/echo?debug=true")).build()).statusCode());

		// accesses refused before the servlet ran; rule hits (blocked or recorded) of the firewall
		assertEquals(blocked + 4, count(broker, WAFAgentStats.HTTP_API_ACCESS, 1));
		assertEquals(ruleHits + 4, count(broker, WAFAgentStats.HTTP_API_ATTACK, 0));
	}

	/**
	 * A refusal reaches the client as a 500 whose body names the exception or reason.
	 */
	private static void assertRefused(HttpResponse<String> response, String cause) {
		assertEquals(500, response.statusCode());
		assertTrue(response.body().contains(cause), response.body());
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static int count(AgentBroker broker, Measurement measurement, int counter) {
		int sum = 0;
		for (StatsAccumulator accumulator : broker.getCacheManager().getAgentStats().getStatsAccumulators()) {
			if (accumulator.getMeasurement() == measurement) {
				for (IntWrapper[] counters : ((Map<?, IntWrapper[]>) accumulator.getAsMap()).values()) {
					sum += counters[counter].get();
				}
			}
		}
		return sum;
	}

	private static HttpResponse<String> send(HttpRequest request) throws Exception {
		return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
	}

	static final class EchoServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// The broker is taken from the current API transaction on each echo, so later tests
			// can read the same broker's stats.
			SEEN.put("broker", ZSecTransaction.getAPITransaction().getAgentBroker());
			// The status is set before the body is written, so it is still in effect when the
			// response rule checks it.
			if (request.getParameter("status") != null) {
				response.setStatus(Integer.parseInt(request.getParameter("status")));
			}
			StringBuilder body = new StringBuilder(request.getMethod() + " " + request.getRequestURI() + "\n");
			for (Map.Entry<String, String[]> parameter : new TreeMap<>(request.getParameterMap()).entrySet()) {
				body.append(parameter.getKey()).append('=').append(String.join(",", parameter.getValue())).append('\n');
			}
			response.getWriter().print(body);
		}
	}

	static final class OuterServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			// One InnerServlet serves both dispatches, and the "step" attribute tells it which key
			// to record under.
			SEEN.put("outer", ZSecTransaction.current());
			request.setAttribute("step", "included");
			request.getRequestDispatcher("/inner").include(request, response);
			SEEN.put("afterInclude", ZSecTransaction.current());
			request.setAttribute("step", "forwarded");
			// The forward follows the include, which works only while the response is uncommitted.
			// The few bytes the include wrote are still buffered.
			request.getRequestDispatcher("/inner").forward(request, response);
			// Code after forward still runs once the forwarded dispatch returns, which lets the
			// transaction current after the forward be captured.
			SEEN.put("afterForward", ZSecTransaction.current());
		}
	}

	static final class InnerServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			SEEN.put((String) request.getAttribute("step"), ZSecTransaction.current());
			response.getWriter().print("inner");
		}
	}

	/**
	 * requestDestroyed runs after the filter chain has finished, so it can see whether any
	 * transaction is left on the thread.
	 */
	public static final class AfterRequest implements ServletRequestListener {
		@Override
		public void requestDestroyed(ServletRequestEvent event) {
			// Only /outer is recorded, so that other requests cannot overwrite the value the
			// forward/include test reads.
			if ("/outer".equals(((HttpServletRequest) event.getServletRequest()).getRequestURI())) {
				SEEN.put("afterRequest", ZSecTransaction.current() == null ? "none" : ZSecTransaction.current());
			}
		}
	}
}
