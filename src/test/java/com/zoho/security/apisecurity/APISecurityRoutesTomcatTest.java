/*
 * Starts an embedded Tomcat through WAFTomcatServer for each test and checks the agent's
 * data-plane URLs through real HTTP calls. An EchoServlet sits at "/" and first offers each
 * request to the filter's isZSecDataPlaneRequest; when the filter does not take the request, the
 * servlet echoes the method, the URI, the sorted parameters and any If-Modified-Since value as
 * text. Each test builds a Server from a build configuration directory, either the example one or
 * a temp copy from exampleWithCatalogChange, and closes it with try-with-resources so Tomcat stops
 * even when an assertion fails. Requests go through one shared client, and MCP messages are
 * JSON-RPC POSTs to /zsec/mcp whose answers are parsed with the Jackson mapper.
 */
package com.zoho.security.apisecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.plugin.servlet.WAFFilter;
import com.zoho.security.plugin.servlet.WAFTomcatServer;
import com.zoho.security.util.json.JacksonLibrary;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/*
 * The agent's data-plane URLs in embedded Tomcat 9 as the Tomcat example joins them: WAFFilter in
 * front of a servlet that hands each request to isZSecDataPlaneRequest before answering it itself.
 * The agent boots OFFLINE with file access on, from the example build configuration (its catalog has
 * the MCP tools listUsers and getUser in module "users").
 */
class APISecurityRoutesTomcatTest {

	/**
	 * One client serves every Server and test; it keeps no per-server state because each request
	 * carries the full URL built from that server's base.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@Test
	void documentRoutesAnswerWithTheirDocuments() throws Exception {
		Path buildConfig = Path.of("examples/tomcat/build-config");
		// Each test passes its own name as the dbName argument, so the tests never pass the same
		// name twice.
		try (Server server = new Server(buildConfig, "zsec-apisecurity-docs-test")) {
			HttpResponse<String> aggregate = server.get("/zsec/api-security/openapi");
			assertEquals(200, aggregate.statusCode());
			assertTrue(aggregate.headers().firstValue("Content-Type").orElse("").startsWith("application/vnd.oai.openapi+json"));
			JsonNode paths = JacksonLibrary.MAPPER.readTree(aggregate.body()).path("paths");
			assertTrue(paths.has("/api/v1/users") && paths.has("/api/v1/users/{userId}"), aggregate.body());
			// The short alias /zsec/openapi.json must return exactly the same body as the
			// aggregate document.
			assertEquals(aggregate.body(), server.get("/zsec/openapi.json").body());
			assertEquals(200, server.get("/zsec/api-security/openapi/external").statusCode());
			// A per-module document lives at /zsec/<module>/openapi.json and carries the module
			// name as its info title; an unknown module answers 404 instead of reaching the echo
			// servlet.
			assertEquals("users", JacksonLibrary.MAPPER.readTree(server.get("/zsec/users/openapi.json").body()).at("/info/title").asText());
			assertEquals(404, server.get("/zsec/nope/openapi.json").statusCode());

			HttpResponse<String> catalog = server.get("/.well-known/api-catalog");
			assertEquals(200, catalog.statusCode());
			// The catalog entries are absolute URLs, so the expected entry is built from
			// server.base.
			assertTrue(catalog.body().contains(server.base + "/zsec/users/openapi.json"), catalog.body());

			// The tool document keeps only the operations that are exposed as tools: GET on
			// /api/v1/users is present and POST on the same path is not.
			JsonNode toolPaths = JacksonLibrary.MAPPER.readTree(server.get("/zsec/api-security/mcptool").body()).path("paths");
			assertTrue(toolPaths.has("/api/v1/users") && toolPaths.path("/api/v1/users").has("get")
					&& !toolPaths.path("/api/v1/users").has("post"), toolPaths.toString());
			assertTrue(server.get("/zsec/api-security/mcptool.yaml").body().contains("operationId: getUser"));

			HttpResponse<String> console = server.get("/zsec/api-security/index.html");
			assertEquals(200, console.statusCode());
			// The regex keeps only the nonce text of script-src in the CSP header; for example, a
			// header holding script-src 'nonce-abc' yields abc.
			String nonce = console.headers().firstValue("Content-Security-Policy").orElse("").replaceAll(".*script-src 'nonce-([^']+)'.*", "$1");
			// The inline script must carry that same nonce, and the tool list element must be
			// rendered.
			assertTrue(console.body().contains("<script nonce=\"" + nonce + "\">") && console.body().contains("id=\"mcp-tools\"")
					&& !console.body().contains("__"), console.body());
			// not a data-plane URL: the application answers
			assertEquals("GET /zsec/other\n", server.get("/zsec/other").body());
		}
	}

	@Test
	void mcpToolCallsReachTheApplication() throws Exception {
		try (Server server = new Server(Path.of("examples/tomcat/build-config"), "zsec-apisecurity-mcp-test")) {
			// initialize must echo the protocol version that the request asked for and advertise a
			// tools capability.
			JsonNode initialize = server.mcp("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2025-06-18\"}}");
			assertEquals("2025-06-18", initialize.at("/result/protocolVersion").asText());
			assertTrue(initialize.at("/result/capabilities").has("tools"));

			JsonNode tools = server.mcp("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}").at("/result/tools");
			// Tools come in catalog order, and only the first two entries are read.
			assertEquals("listUsers,getUser", tools.get(0).path("name").asText() + "," + tools.get(1).path("name").asText());

			// The getUser call becomes a GET to the application: userId fills the path
			// /api/v1/users/{userId}, and the fields array arrives as parameter fields, which the
			// servlet prints as name,email.
			JsonNode call = server.mcp("{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/call\",\"params\":{\"name\":\"getUser\","
					+ "\"arguments\":{\"userId\":\"42\",\"fields\":[\"name\",\"email\"]}}}").path("result");
			assertEquals(false, call.path("isError").asBoolean());
			assertEquals("GET /api/v1/users/42\nfields=name,email\n", call.at("/content/0/text").asText());

			// A missing required argument and an unknown argument are both answered inside a 200
			// response as a result with isError true, and the text names the offending argument.
			JsonNode missing = server.mcp("{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"tools/call\",\"params\":{\"name\":\"getUser\",\"arguments\":{}}}").path("result");
			assertTrue(missing.path("isError").asBoolean());
			assertTrue(missing.at("/content/0/text").asText().contains("userId"), missing.toString());
			JsonNode unknown = server.mcp("{\"jsonrpc\":\"2.0\",\"id\":5,\"method\":\"tools/call\",\"params\":{\"name\":\"listUsers\",\"arguments\":{\"other\":1}}}").path("result");
			assertTrue(unknown.path("isError").asBoolean());
			assertTrue(unknown.at("/content/0/text").asText().contains("other"), unknown.toString());

			// an ordinary date header of the caller is readable as a date in the application
			HttpRequest dated = HttpRequest.newBuilder(server.mcpRequest("{\"jsonrpc\":\"2.0\",\"id\":6,\"method\":\"tools/call\",\"params\":{\"name\":\"getUser\",\"arguments\":{\"userId\":\"42\"}}}"), (n, v) -> true)
					.header("If-Modified-Since", "Sun, 06 Nov 1994 08:49:37 GMT").build();
			// The request built above copies the MCP request with every header ((n, v) -> true
			// keeps each one) and adds If-Modified-Since; the servlet's getDateHeader turns that
			// value into epoch milliseconds, which is the since= line expected here.
			JsonNode datedCall = JacksonLibrary.MAPPER.readTree(server.send(dated).body()).path("result");
			assertEquals("GET /api/v1/users/42\nsince=784111777000\n", datedCall.at("/content/0/text").asText(), datedCall.toString());

			// A plain GET on the MCP endpoint is refused with 405.
			assertEquals(405, server.get("/zsec/mcp").statusCode());
		}
	}

	@Test
	void aNullableReferenceAcceptsNullOrItsTarget() throws Exception {
		// Replaces the end of the age property with itself followed by a nullable manager property
		// that references the user schema.
		Path buildConfig = exampleWithCatalogChange("name=\"age\" type=\"integer\"/>",
				"name=\"age\" type=\"integer\"/>\n        <property name=\"manager\" nullable=\"true\" ref=\"user\"/>");
		try (Server server = new Server(buildConfig, "zsec-apisecurity-nullable-test")) {
			// A nullable reference must come out as anyOf with the $ref first and a null type
			// second.
			JsonNode manager = JacksonLibrary.MAPPER.readTree(server.get("/zsec/api-security/openapi").body()).at("/components/schemas/user/properties/manager");
			assertEquals("#/components/schemas/user", manager.at("/anyOf/0/$ref").asText(), manager.toString());
			assertEquals("null", manager.at("/anyOf/1/type").asText(), manager.toString());
		}
	}

	@Test
	void disabledMcpAnswers404WhileDocumentsStayServed() throws Exception {
		// Switches the catalog property apisecurity.mcp.enable to false.
		Path buildConfig = exampleWithCatalogChange("name=\"apisecurity.mcp.enable\" value=\"true\"", "name=\"apisecurity.mcp.enable\" value=\"false\"");
		try (Server server = new Server(buildConfig, "zsec-apisecurity-nomcp-test")) {
			// send is used here because mcp() would assert a 200; with MCP off, the JSON-RPC
			// endpoint and /zsec/mcp/tools both answer 404, while the OpenAPI document still
			// answers 200.
			assertEquals(404, server.send(server.mcpRequest("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}")).statusCode());
			assertEquals(404, server.get("/zsec/mcp/tools").statusCode());
			assertEquals(200, server.get("/zsec/api-security/openapi").statusCode());
		}
	}

	/** A copy of the example build configuration whose catalog has one text replaced. */
	private static Path exampleWithCatalogChange(String text, String replacement) throws IOException {
		// Only waf-config.json and the edited apisecurity.xml go into the new temp directory.
		// replace substitutes every occurrence of the text, and when the text is absent the
		// catalog is copied unchanged.
		Path buildConfig = Files.createTempDirectory("apisecurity-build-config");
		Files.copy(Path.of("examples/tomcat/build-config/waf-config.json"), buildConfig.resolve("waf-config.json"));
		Files.writeString(buildConfig.resolve("apisecurity.xml"),
				Files.readString(Path.of("examples/tomcat/build-config/apisecurity.xml")).replace(text, replacement));
		return buildConfig;
	}

	/** Embedded Tomcat with the example's filter and servlet, its agent booted from a fresh zsec.properties. */
	private static final class Server implements AutoCloseable {

		private final WAFTomcatServer tomcat;
		private final String base;

		Server(Path buildConfig, String dbName) throws Exception {
			// The third argument is extra zsec.properties content, which here turns on the agent's
			// file system access.
			tomcat = new WAFTomcatServer(buildConfig, dbName, "zoho.security.agent.file.system.access.enable=true\n");
			// Mounts the echo servlet at "/" with this server's WAFFilter and dispatches on
			// REQUEST and FORWARD; the returned base URL is prefixed to every path the helpers
			// send.
			base = tomcat.servlet("/", new EchoServlet(tomcat.waf)).start(DispatcherType.REQUEST, DispatcherType.FORWARD).base();
		}

		HttpResponse<String> get(String path) throws Exception {
			return send(HttpRequest.newBuilder(URI.create(base + path)).build());
		}

		/**
		 * Builds the JSON-RPC POST without sending it; the Accept header lists both JSON and
		 * event-stream, and tests can still copy or send the request themselves.
		 */
		HttpRequest mcpRequest(String message) {
			return HttpRequest.newBuilder(URI.create(base + "/zsec/mcp")).header("Content-Type", "application/json")
					.header("Accept", "application/json, text/event-stream").POST(HttpRequest.BodyPublishers.ofString(message)).build();
		}

		/**
		 * Sends one message and parses the answer; any status other than 200 fails the test with
		 * the body as its message.
		 */
		JsonNode mcp(String message) throws Exception {
			HttpResponse<String> response = send(mcpRequest(message));
			assertEquals(200, response.statusCode(), response.body());
			return JacksonLibrary.MAPPER.readTree(response.body());
		}

		HttpResponse<String> send(HttpRequest request) throws Exception {
			return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
		}

		@Override
		public void close() throws Exception {
			// Stops Tomcat; the try-with-resources block of each test calls this.
			tomcat.close();
		}
	}

	/** The example's servlet: data-plane URLs go to the agent, everything else is echoed. */
	private static final class EchoServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;
		/**
		 * transient keeps the filter out of the servlet's serialized form, because HttpServlet is
		 * Serializable.
		 */
		private final transient WAFFilter waf;

		EchoServlet(WAFFilter waf) {
			this.waf = waf;
		}

		@Override
		protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// Only requests wrapped as HttpAPIDefinition are offered to the filter; when the
			// filter returns true, it has answered the request and the servlet writes nothing.
			if (request instanceof HttpAPIDefinition && waf.isZSecDataPlaneRequest((HttpAPIDefinition) request)) {
				return;
			}
			StringBuilder body = new StringBuilder(request.getMethod() + " " + request.getRequestURI() + "\n");
			// Copying the parameters into a TreeMap sorts them by name, so the echoed lines come
			// in a fixed order; each parameter prints its values joined by commas.
			new java.util.TreeMap<>(request.getParameterMap()).forEach((name, values) -> body.append(name).append('=').append(String.join(",", values)).append('\n'));
			// getDateHeader returns -1 when the header is absent, so the since line appears only
			// for requests that carry the header.
			long since = request.getDateHeader("If-Modified-Since");
			if (since >= 0) {
				body.append("since=").append(since).append('\n');
			}
			response.getWriter().print(body);
		}
	}
}
