/*
 * Runs the security XML's URL throttles against HTTP requests that travel as a string field of a
 * gRPC call. One in-process server wraps a single unary Forward method with
 * GrpcSecurityInterceptor, whose XML binds the payload field as an http-request checked with the
 * ALL_URL_RULE template. Provider turns the "METHOD /path" text into a proxied servlet request
 * from one fixed client address. The descriptors, server, channel and two latches are static and
 * shared across the tests, so throttle counts left by one call can affect the next. Refusals come
 * back as INVALID_ARGUMENT statuses whose description names the exceeded limit.
 */
package com.adventnet.iam.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.zoho.security.plugin.grpc.GrpcSecurityInterceptor;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.MethodDescriptor;
import io.grpc.MethodDescriptor.MethodType;
import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * URL throttles of the security XML applied to the HTTP request carried in a gRPC field.
 */
class GrpcThrottlesTest {

	/** Builds the carried request "METHOD /path" of client 10.0.0.9. */
	public static class Provider extends SecurityProvider {
		/**
		 * Splits the carried text on spaces, so "GET /live hold" gives method GET and URI
		 * "/throttles/live", and the third word is ignored. The attribute map lets validation
		 * store values on the request and read them back. The default branch returns false or 0
		 * for boolean and int methods, because a proxy handler that returns null for a primitive
		 * return type throws NullPointerException.
		 */
		@Override
		public APIRequestWrapper getHttpAPIRequestWrapperInstance(Object value) {
			String[] line = value.toString().split(" ");
			Map<String, Object> attributes = new HashMap<>();
			return new APIRequestWrapper((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
				switch (m.getName()) {
				case "getMethod": return line[0];
				case "getRequestURI": return "/throttles" + line[1];
				case "getContextPath": return "/throttles";
				case "getParameterMap": return new HashMap<>();
				case "getRemoteAddr": return "10.0.0.9";
				case "getAttribute": return attributes.get(a[0]);
				case "setAttribute": attributes.put((String) a[0], a[1]); return null;
				case "removeAttribute": attributes.remove(a[0]); return null;
				default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
				}
			}));
		}
	}

	/**
	 * The /fixed URL allows 2 GETs per 500 ms fixed window and then locks the client for 600 ms.
	 * The /live URL takes whatever throttles the caller passes, so the same builder also serves
	 * the load-time error cases.
	 */
	private static String xml(String throttles) {
		return "<security><properties><property name='security.provider' value='" + Provider.class.getName() + "'/></properties>\n"
				+ "<urls><url path='/fixed' method='get'><throttles window='fixed'><throttle threshold='2' duration='500' lock-period='600ms'/></throttles></url>\n"
				+ " <url path='/live' method='get'>" + throttles + "</url></urls>\n"
				+ "<grpc-apis service-name='demo.throttle.Proxy'><grpc-api method='Forward'>"
				+ "<field name='payload' type='http-request' template='ALL_URL_RULE'/></grpc-api></grpc-apis>\n</security>\n";
	}

	/**
	 * Descriptor of the runtime-built Payload message, used to build messages and to find its
	 * payload field.
	 */
	private static Descriptor payload;
	private static MethodDescriptor<DynamicMessage, DynamicMessage> forward;
	private static Server server;
	private static ManagedChannel channel;
	/**
	 * Counted down once the held /live call is inside the handler; with a count of 1, it can
	 * signal only once per run.
	 */
	private static final CountDownLatch IN_HANDLER = new CountDownLatch(1);
	/**
	 * Lets the held handler finish; the handler waits on it for at most 5 s.
	 */
	private static final CountDownLatch RELEASE = new CountDownLatch(1);

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		// Builds a proto3 descriptor at runtime with one message, Payload, that has a single
		// string field payload with number 1, so no generated classes are needed.
		FileDescriptor file = FileDescriptor.buildFrom(FileDescriptorProto.newBuilder().setName("throttle.proto").setPackage("demo.throttle").setSyntax("proto3")
				.addMessageType(DescriptorProto.newBuilder().setName("Payload").addField(FieldDescriptorProto.newBuilder()
						.setName("payload").setNumber(1).setType(Type.TYPE_STRING).setLabel(Label.LABEL_OPTIONAL))).build(), new FileDescriptor[0]);
		payload = file.findMessageTypeByName("Payload");
		// Both marshallers use DynamicMessage over Payload, because the handler sends the request
		// back as its reply.
		forward = MethodDescriptor.<DynamicMessage, DynamicMessage>newBuilder().setType(MethodType.UNARY)
				.setFullMethodName(MethodDescriptor.generateFullMethodName("demo.throttle.Proxy", "Forward"))
				.setRequestMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(payload)))
				.setResponseMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(payload))).build();
		// A live throttle with threshold 1 lets only one /live request be in progress at a time.
		Files.writeString(dir.resolve("security-throttles.xml"), xml("<throttles window='live'><throttle threshold='1'/></throttles>"));
		GrpcSecurityInterceptor interceptor = new GrpcSecurityInterceptor("security-throttles.xml", dir.toString(), "throttles");
		ServerServiceDefinition service = ServerServiceDefinition.builder("demo.throttle.Proxy")
				.addMethod(forward, ServerCalls.asyncUnaryCall((req, out) -> {
					// Only the exact payload "GET /live hold" stops in the handler and keeps the
					// single /live seat until RELEASE, or until 5 s pass if a test fails first.
					if (req.getField(payload.findFieldByName("payload")).equals("GET /live hold")) {
						IN_HANDLER.countDown();
						try {
							RELEASE.await(5, TimeUnit.SECONDS);
						} catch (InterruptedException e) {
							// Restores the interrupt flag that await cleared when it threw.
							Thread.currentThread().interrupt();
						}
					}
					out.onNext(req);
					out.onCompleted();
				})).build();
		// The interceptor wraps the whole service, so it validates a call before the handler runs;
		// the channel reaches the server through the shared in-process name.
		server = InProcessServerBuilder.forName("throttles-test").addService(ServerInterceptors.intercept(service, interceptor)).build().start();
		channel = InProcessChannelBuilder.forName("throttles-test").build();
	}

	@AfterAll
	static void stop() {
		channel.shutdownNow();
		server.shutdownNow();
	}

	@Test
	void fixedThrottleLocksTheClientForTheLockPeriod() throws Exception {
		// The first call goes to /live, so the /fixed window gets no count from it.
		call("GET /live"); // warm up
		// Example: at a time where currentTimeMillis % 500 is 120, this sleeps 380 ms and lands on
		// the next multiple of 500, so the three /fixed calls below fall in one window.
		Thread.sleep(500 - System.currentTimeMillis() % 500); // start of a 500 ms window
		assertEquals("OK", call("GET /fixed"));
		assertEquals("OK", call("GET /fixed"));
		// The third call in the window exceeds threshold 2 and starts the 600 ms lock.
		assertEquals("INVALID_ARGUMENT: Message validation failed: URL_FIXED_THROTTLES_LIMIT_EXCEEDED", call("GET /fixed"));
		assertEquals("OK", call("GET /live"), "another URL is not locked");
		// 650 ms is past both the 600 ms lock and the 500 ms window, so the count starts again.
		Thread.sleep(650);
		assertEquals("OK", call("GET /fixed"));
	}

	@Test
	void liveThrottleRefusesWhileEverySeatIsTakenAndFreesItAtExit() throws Exception {
		// Sent asynchronously, so the call stays in the handler holding the only /live seat while
		// the test goes on.
		Future<DynamicMessage> held = ClientCalls.futureUnaryCall(channel.newCall(forward, CallOptions.DEFAULT), message("GET /live hold"));
		// The refusal below is only meaningful once the held call is inside the handler.
		assertTrue(IN_HANDLER.await(5, TimeUnit.SECONDS));
		// The seat is taken and the threshold is 1, so a second /live call is refused.
		assertEquals("INVALID_ARGUMENT: Message validation failed: URL_LIVE_THROTTLES_LIMIT_EXCEEDED", call("GET /live"));
		RELEASE.countDown();
		held.get(5, TimeUnit.SECONDS);
		// the seat is given back after the handler's reply, so allow the exit a moment
		String result = "";
		// Up to 50 tries, 10 ms apart (about 500 ms in all); the loop's update part sleeps after
		// each try.
		for (int i = 0; i < 50 && !result.equals("OK"); i++, Thread.sleep(10)) {
			result = call("GET /live");
		}
		assertEquals("OK", result);
		// Two passes in a row show that the refusal earlier in this test did not keep a seat.
		assertEquals("OK", call("GET /live"), "a refused request leaves no seat taken");
	}

	@Test
	void badThrottlesAreRefusedWhenTheXmlIsLoaded(@TempDir Path dir) throws Exception {
		// Each pair holds a bad throttles block and a word that must appear in the load error: an
		// unknown window value, a throttle with no threshold, and an unsupported scope.
		String[][] cases = { { "<throttles window='hourly'><throttle threshold='1' duration='1s'/></throttles>", "window" },
				{ "<throttles window='sliding'><throttle duration='1s'/></throttles>", "threshold" },
				{ "<throttles window='rolling' scope='dbcache'><throttle threshold='1' duration='1s'/></throttles>", "scope" } };
		for (String[] bad : cases) {
			Files.writeString(dir.resolve("bad.xml"), xml(bad[0]));
			// The error must surface while the constructor loads the XML, before any call is
			// served.
			Exception e = assertThrows(Exception.class, () -> new GrpcSecurityInterceptor("bad.xml", dir.toString(), "bad-throttles"));
			String messages = "";
			// Joins the messages of the whole cause chain, so the expected word is found at
			// whatever level it was reported.
			for (Throwable t = e; t != null; t = t.getCause()) {
				messages += t.getMessage() + " | ";
			}
			// The error must name both the faulty attribute and the URL path that holds it.
			assertTrue(messages.contains(bad[1]) && messages.contains("/live"), messages);
		}
	}

	private static DynamicMessage message(String request) {
		return DynamicMessage.newBuilder(payload).setField(payload.findFieldByName("payload"), request).build();
	}

	/**
	 * Returns "OK" on success or "CODE: description" from the gRPC status, so tests compare
	 * refusals as plain strings.
	 */
	private static String call(String request) {
		try {
			ClientCalls.blockingUnaryCall(channel, forward, CallOptions.DEFAULT, message(request));
			return "OK";
		} catch (StatusRuntimeException e) {
			return e.getStatus().getCode() + ": " + e.getStatus().getDescription();
		}
	}
}
