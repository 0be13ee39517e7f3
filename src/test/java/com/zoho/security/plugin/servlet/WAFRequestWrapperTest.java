/*
 * Starts one embedded Tomcat that all the tests share. Each test sends a request with the JDK
 * HttpClient and checks the field-per-line report that the probe servlet writes back. send
 * requires status 200 and turns each "name=value" line into a sorted map keyed by field name. text
 * renders each parameter map in sorted name order, so the expected strings are stable. The static
 * server and base are set in start and released in stop, so start must run before any test.
 */
package com.zoho.security.plugin.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * Real requests in embedded Tomcat 9, under the context path /app, are wrapped by a servlet the way
 * WAFFilter wraps them (no agent transaction, so default settings) and report what the wrapper
 * makes of them: the agent reads first, then the application reads through the wrapper.
 */
class WAFRequestWrapperTest {

	private static Tomcat tomcat;
	private static String base;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		tomcat = new Tomcat();
		// Port 0 lets the operating system pick a free port; the actual port is read after start
		// to build base.
		tomcat.setPort(0);
		// A fresh temporary directory serves as both Tomcat's base directory and the context's
		// document base.
		File baseDir = Files.createTempDirectory("waf-wrapper").toFile();
		tomcat.setBaseDir(baseDir.getAbsolutePath());
		Context context = tomcat.addContext("/app", baseDir.getAbsolutePath());
		Tomcat.addServlet(context, "probe", new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				WAFRequestWrapper wrapper = new WAFRequestWrapper(req, resp);
				// The agent's read happens before anything else touches the request, so the later
				// application reads show what survives it.
				Object agentBody = wrapper.getRequestBody();
				PrintWriter out = wrapper.getResponse().getWriter();
				out.println("path=" + wrapper.getPath());
				out.println("remote=" + wrapper.getRemoteAddr());
				out.println("query=" + text(wrapper.getQueryParameterMap()));
				out.println("body=" + text(wrapper.getBodyParameterMap()));
				out.println("agentBody=" + agentBody);
				out.println("appParams=" + text(wrapper.getParameterMap()));
				// The raw stream is read last, after getParameterMap, so the report shows whether
				// the body can still be read in full.
				out.println("appBody=" + new String(wrapper.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			}
		});
		// Every path under /app reaches the probe, so getPath yields the part after the context
		// path, for example "/items/7".
		context.addServletMappingDecoded("/*", "probe");
		// In embedded Tomcat 9 this call creates the default connector, which must exist before
		// start.
		tomcat.getConnector();
		tomcat.start();
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/app";
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private static String text(Map<String, String[]> map) {
		Map<String, String> sorted = new TreeMap<>();
		// Arrays.toString renders each value list as "[1, 2]", and TreeMap orders the names, so
		// {q=[x y], a=[1]} prints as "{a=[1], q=[x y]}".
		map.forEach((name, values) -> sorted.put(name, Arrays.toString(values)));
		return sorted.toString();
	}

	private static Map<String, String> send(HttpRequest request) throws Exception {
		HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode());
		Map<String, String> report = new TreeMap<>();
		// println ends lines with the platform separator, hence the optional carriage return.
		for (String line : response.body().split("\r?\n")) {
			int equals = line.indexOf('=');
			// Only the first '=' splits the line, so values such as "a=2&b=3" stay whole; a line
			// without '=' makes substring throw.
			report.put(line.substring(0, equals), line.substring(equals + 1));
		}
		return report;
	}

	@Test
	void formPostSplitsQueryFromBodyAndTrustsTheLoadBalancerAddress() throws Exception {
		// The name a appears in both the query and the body with different values, so the report
		// shows where each value came from.
		Map<String, String> report = send(HttpRequest.newBuilder(URI.create(base + "/items/7?a=1&q=x%20y"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.header("LB_SSL_REMOTE_IP", "203.0.113.7")
				.POST(HttpRequest.BodyPublishers.ofString("a=2&b=3")).build());

		assertEquals("/items/7", report.get("path"));
		assertEquals("203.0.113.7", report.get("remote"));
		assertEquals("{a=[1], q=[x y]}", report.get("query"));
		assertEquals("{a=[2], b=[3]}", report.get("body"));
		assertEquals("a=2&b=3", report.get("agentBody"));
		// the container consumed the form body for the agent; the application still sees it all
		assertEquals("{a=[1, 2], b=[3], q=[x y]}", report.get("appParams"));
		assertEquals("a=2&b=3", report.get("appBody"));
	}

	@Test
	void rawBodyReadByTheAgentIsReadAgainByTheApplicationAndABadAddressHeaderIsIgnored() throws Exception {
		Map<String, String> report = send(HttpRequest.newBuilder(URI.create(base + "/orders"))
				.header("Content-Type", "application/json")
				.header("LB_SSL_REMOTE_IP", "not-an-ip")
				.PUT(HttpRequest.BodyPublishers.ofString("{\"k\":\"v\"}")).build());

		assertEquals("/orders", report.get("path"));
		// "not-an-ip" is ignored, so remote falls back to the socket peer address.
		assertEquals("127.0.0.1", report.get("remote"));
		assertEquals("{}", report.get("query"));
		// A JSON body is not form data, so no body parameters are parsed.
		assertEquals("{}", report.get("body"));
		assertEquals("{\"k\":\"v\"}", report.get("agentBody"));
		// The agent's read did not use up the stream; the application gets the same bytes again.
		assertEquals("{\"k\":\"v\"}", report.get("appBody"));
	}
}
