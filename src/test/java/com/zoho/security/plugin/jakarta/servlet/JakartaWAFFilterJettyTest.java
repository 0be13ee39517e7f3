/*
 * Runs JakartaWAFFilter in embedded Jetty in front of EchoServlet, which writes back what the
 * application received. start writes a temporary zsec.properties and points the system property at
 * it before the server starts the filter. The single test then checks that allowed GET, form and
 * JSON requests reach the servlet unchanged. It also checks that a PUT fails with 500 and that the
 * control-message URL answers 200 or 400 depending on the service name. Every request goes to the
 * ephemeral port recorded in base.
 */
package com.zoho.security.plugin.jakarta.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.security.util.ConfigLocationUtil;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * JakartaWAFFilter in front of an echo servlet in embedded Jetty 11, booting an OFFLINE agent from
 * zsec.properties with the example build configuration (examples/tomcat/build-config, whose app
 * protection allows only GET and POST).
 */
class JakartaWAFFilterJettyTest {

	private static Server server;
	/**
	 * Holds the root URL with the port Jetty actually bound, which start reads back from the
	 * connector.
	 */
	private static String base;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		Path dir = Files.createTempDirectory("jakarta-waf-filter-test");
		// The build-config path is resolved against the working directory, so the test must run
		// from the project root, where examples/ exists.
		Path zsec = Files.writeString(dir.resolve("zsec.properties"), "zoho.security.app.name=demo\nzoho.security.portal.id=1\n"
				+ "zoho.security.agent.mode=OFFLINE\nzoho.security.remote.db.location=${home}/zsec-test\n"
				+ "zoho.security.build.config.location=" + Path.of("examples/tomcat/build-config").toAbsolutePath() + "\n");
		// Set before server.start() initializes the filter, so that the agent boots from this
		// file.
		System.setProperty(ConfigLocationUtil.ZSEC_PROPERTIES_FILE_PROPERTY, zsec.toString());

		// Port 0 lets the system pick a free port, which avoids clashes between test runs.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new EchoServlet()), "/*");
		// The filter is mapped for REQUEST, FORWARD and INCLUDE dispatches, not only for direct
		// requests.
		context.addFilter(new FilterHolder(new JakartaWAFFilter()), "/*", EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD, DispatcherType.INCLUDE));
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		// Cleared so that the property does not leak into other tests in the same JVM.
		System.clearProperty(ConfigLocationUtil.ZSEC_PROPERTIES_FILE_PROPERTY);
	}

	@Test
	void allowedRequestsPassARefusedOneFailsAndTheControlMessageAnswers() throws Exception {
		HttpResponse<String> get = send(HttpRequest.newBuilder(URI.create(base + "/echo/users?name=alice&x=1")).build());
		assertEquals(200, get.statusCode());
		assertEquals("GET /echo/users\nname=alice\nx=1\n", get.body());

		HttpResponse<String> form = send(HttpRequest.newBuilder(URI.create(base + "/echo/users?q=z")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("a=1&b=two")).build());
		// The form body and the query are merged into one parameter map. The servlet sorts the
		// names, giving a, b, q.
		assertEquals("POST /echo/users\na=1\nb=two\nq=z\n", form.body());

		HttpResponse<String> json = send(HttpRequest.newBuilder(URI.create(base + "/echo/orders")).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"k\":\"v\"}")).build());
		// A JSON body yields no parameters, so the echo holds only the raw body line.
		assertEquals("POST /echo/orders\nbody={\"k\":\"v\"}\n", json.body());

		// the example configuration allows only GET and POST; a refused request fails in the container
		assertEquals(500, send(HttpRequest.newBuilder(URI.create(base + "/echo/users")).PUT(HttpRequest.BodyPublishers.noBody()).build()).statusCode());

		// The service named in zsec.properties, demo, is answered with 200, and any other name
		// with 400.
		assertEquals(200, send(HttpRequest.newBuilder(URI.create(base + "/zsecAgentControlMessage?controlMessage=CLEAR_CONFIG&service=demo")).build()).statusCode());
		assertEquals(400, send(HttpRequest.newBuilder(URI.create(base + "/zsecAgentControlMessage?controlMessage=CLEAR_CONFIG&service=other")).build()).statusCode());
	}

	private static HttpResponse<String> send(HttpRequest request) throws Exception {
		return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Answers with the method and path, then the body of a JSON request or else the parameters, as
	 * the application reads them.
	 */
	static final class EchoServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			StringBuilder body = new StringBuilder(request.getMethod() + " " + request.getRequestURI() + "\n");
			// This is an exact match, so a content type with a charset suffix would fall through
			// to the parameter listing.
			if ("application/json".equals(request.getContentType())) {
				body.append("body=").append(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).append('\n');
			}
			// The TreeMap sorts parameter names, so the echoed order is stable whatever order the
			// container keeps.
			for (Map.Entry<String, String[]> parameter : new TreeMap<>(request.getParameterMap()).entrySet()) {
				body.append(parameter.getKey()).append('=').append(String.join(",", parameter.getValue())).append('\n');
			}
			response.getWriter().print(body);
		}
	}
}
