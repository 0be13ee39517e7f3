package com.zoho.security.plugin.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.iam.security.APIRequestWrapper;
import com.adventnet.iam.security.EncryptUtil;
import com.adventnet.iam.security.SecurityProvider;
import com.adventnet.iam.security.WAFAuthenticateAPI;
import com.zoho.security.api.auth.AuthenticationProvider;
import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;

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
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GrpcHttpRequestFieldTest {

	/** Builds the carried request from "METHOD /path?query [token]". */
	public static class Provider extends SecurityProvider {
		@Override
		public APIRequestWrapper getHttpAPIRequestWrapperInstance(Object value) {
			String[] line = value.toString().split(" ");
			String token = line.length > 2 ? line[2] : null;
			URI uri = URI.create(line[1]);
			Map<String, String[]> params = new HashMap<>();
			if (uri.getQuery() != null) {
				for (String pair : uri.getQuery().split("&")) {
					String[] kv = pair.split("=", 2);
					params.put(kv[0], new String[] { kv.length > 1 ? kv[1] : "" });
				}
			}
			Map<String, Object> attributes = new HashMap<>();
			return new APIRequestWrapper((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
				switch (m.getName()) {
				case "getMethod": return line[0];
				case "getRequestURI": return "/httpfield" + uri.getPath();
				case "getContextPath": return "/httpfield";
				case "getQueryString": return uri.getQuery();
				case "getParameterMap": return params;
				case "getParameter": return params.containsKey(a[0]) ? ((String[]) params.get(a[0]))[0] : null;
				case "getHeader": return "X-Token".equals(a[0]) ? token : null;
				case "getAttribute": return attributes.get(a[0]);
				case "setAttribute": attributes.put((String) a[0], a[1]); return null;
				default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
				}
			}));
		}
	}

	/** Authentication-policy provider accepting the token "p0l" in header X-Token. */
	public static class PolicyProvider implements AuthenticationProvider {
		public boolean authenticate(WAFAuthenticateAPI input) {
			return "p0l".equals(input.getRequest().getHeader("X-Token"));
		}
	}

	private static final JSONObject KEYS = generateKeys();

	private static final String XML = "<security>\n"
			+ "<properties><property name='security.provider' value='" + Provider.class.getName() + "'/>"
			+ "<property name='enable.request.payload.encryption' value='true'/>"
			+ "<property name='request.payload.encryption.private.key' value='" + KEYS.getString("privatekey") + "'/>"
			+ "<property name='authentication.provider' value='standin.signin.TokenAuthenticator'/><property name='signin.standin.token' value='t0k'/></properties>\n"
			+ "<authentication-policy name='tok' provider='" + PolicyProvider.class.getName() + "' mode='REQUIRED'/>\n"
			+ "<urls><url path='/items' method='get'><param name='id' regex='[0-9]+' min-occurrences='1'/></url>\n"
			+ " <url path='/admin' method='get' authentication='required'/>\n"
			+ " <url path='/policy' method='get' authentication-policy='tok'/>\n"
			+ " <url path='/card' method='get' request-partial-payload-encryption='pin'><param name='pin' regex='[0-9]{4}'/></url></urls>\n"
			+ "<grpc-apis service-name='demo.http.Proxy'><grpc-api method='Forward'>"
			+ "<field name='payload' type='http-request' template='ALL_URL_RULE'/></grpc-api></grpc-apis>\n</security>\n";

	private static Descriptor payload;
	private static MethodDescriptor<DynamicMessage, DynamicMessage> forward;
	private static Server server;
	private static ManagedChannel channel;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		FileDescriptor file = FileDescriptor.buildFrom(FileDescriptorProto.newBuilder().setName("proxy.proto").setPackage("demo.http").setSyntax("proto3")
				.addMessageType(DescriptorProto.newBuilder().setName("Payload").addField(FieldDescriptorProto.newBuilder()
						.setName("payload").setNumber(1).setType(Type.TYPE_STRING).setLabel(Label.LABEL_OPTIONAL))).build(), new FileDescriptor[0]);
		payload = file.findMessageTypeByName("Payload");
		forward = MethodDescriptor.<DynamicMessage, DynamicMessage>newBuilder().setType(MethodType.UNARY)
				.setFullMethodName(MethodDescriptor.generateFullMethodName("demo.http.Proxy", "Forward"))
				.setRequestMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(payload)))
				.setResponseMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(payload))).build();
		Files.writeString(dir.resolve("security-http.xml"), XML);
		GrpcSecurityInterceptor interceptor = new GrpcSecurityInterceptor("security-http.xml", dir.toString(), "httpfield");
		ServerServiceDefinition service = ServerServiceDefinition.builder("demo.http.Proxy")
				.addMethod(forward, ServerCalls.asyncUnaryCall((req, out) -> { out.onNext(req); out.onCompleted(); })).build();
		server = InProcessServerBuilder.forName("http-field-test").directExecutor().addService(ServerInterceptors.intercept(service, interceptor)).build().start();
		channel = InProcessChannelBuilder.forName("http-field-test").directExecutor().build();
	}

	@AfterAll
	static void stop() {
		channel.shutdownNow();
		server.shutdownNow();
	}

	@Test
	void carriedRequestMustMeetItsUrlRule() {
		assertEquals("OK", call("GET /items?id=42"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: PATTERN_NOT_MATCHED", call("GET /items?id=4x"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: LESS_THAN_MIN_OCCURANCE", call("GET /items"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: EXTRA_PARAM_FOUND", call("GET /items?id=1&debug=1"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: URL_RULE_NOT_CONFIGURED", call("GET /other"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: AUTHENTICATION_FAILED", call("GET /admin"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: AUTHENTICATION_FAILED", call("GET /admin bad"));
		assertEquals("OK", call("GET /admin t0k"));
	}

	@Test
	void authenticationPolicyAuthenticatesThroughItsProvider() {
		assertEquals("INVALID_ARGUMENT: Message validation failed: AUTHENTICATION_FAILED", call("GET /policy"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: AUTHENTICATION_FAILED", call("GET /policy t0k"));
		assertEquals("OK", call("GET /policy p0l"));
	}

	@Test
	void encryptedParameterIsDecryptedBeforeItsRule() throws Exception {
		byte[] key = EncryptUtil.generateEncryptionKey();
		String wrappedKey = EncryptUtil.encryptEncryptionKey(key, KEYS.getString("publickey"));
		assertEquals("OK", call("GET /card?pin=" + EncryptUtil.encrypt("1234", key) + "&Waf-Encryption-Key=" + wrappedKey));
		assertEquals("INVALID_ARGUMENT: Message validation failed: PATTERN_NOT_MATCHED",
				call("GET /card?pin=" + EncryptUtil.encrypt("12x4", key) + "&Waf-Encryption-Key=" + wrappedKey));
		// a value encrypted under another key, or no key at all, is refused
		assertEquals("INVALID_ARGUMENT: Message validation failed: INVALID_PAYLOAD_ENCRYPTION_KEY",
				call("GET /card?pin=" + EncryptUtil.encrypt("1234", EncryptUtil.generateEncryptionKey()) + "&Waf-Encryption-Key=" + wrappedKey));
		assertEquals("INVALID_ARGUMENT: Message validation failed: INVALID_PAYLOAD_ENCRYPTION_KEY", call("GET /card?pin=1234"));
	}

	private static JSONObject generateKeys() {
		try {
			return EncryptUtil.generateKeyPair("RSA", 2048);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String call(String request) {
		try {
			ClientCalls.blockingUnaryCall(channel, forward, CallOptions.DEFAULT,
					DynamicMessage.newBuilder(payload).setField(payload.findFieldByName("payload"), request).build());
			return "OK";
		} catch (StatusRuntimeException e) {
			return e.getStatus().getCode() + ": " + e.getStatus().getDescription();
		}
	}
}
