/*
 * Runs an in-process gRPC service whose two methods echo a message with one string field, payload,
 * behind a GrpcSecurityInterceptor configured from XML written at startup. The configured Provider
 * turns that string into an HTTP request, so each call checks the carried request against URL
 * rules, authentication, decryption, headers, cookies, body and file limits. Forward is checked
 * against all URL rules and Shop against the shop template only. call sends the payload and
 * returns OK or the status code and description, which every test compares. The server and channel
 * are built once in start and shut down in stop.
 */
package com.zoho.security.plugin.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.iam.security.APIRequestWrapper;
import com.adventnet.iam.security.Authenticator;
import com.adventnet.iam.security.EncryptUtil;
import com.adventnet.iam.security.SecurityProvider;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityResponseWrapper;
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

import com.zoho.security.plugin.servlet.CachedBodyServletInputStream;
import standin.signin.TokenAuthenticator;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GrpcHttpRequestFieldTest {

	/** Builds the carried request from "METHOD /path?query [token]", then header lines, a blank line and the body. */
	public static class Provider extends SecurityProvider {
		@Override
		public APIRequestWrapper getHttpAPIRequestWrapperInstance(Object value) {
			// Head and body split at the first blank line only, so the body may contain blank
			// lines; with no blank line the body is empty.
			String[] text = value.toString().split("\n\n", 2);
			String[] lines = text[0].split("\n");
			byte[] body = (text.length > 1 ? text[1] : "").getBytes(StandardCharsets.UTF_8);
			// A third word on the first line is stored as the x-token header; getHeader lowercases
			// its argument, so the policy provider's X-Token finds it.
			String[] line = lines[0].split(" ");
			Map<String, String> headers = new HashMap<>();
			for (int i = 1; i < lines.length; i++) {
				// Names are lowercased here and in getHeader, making lookups case-insensitive;
				// each header line must contain ': '.
				headers.put(lines[i].split(": ")[0].toLowerCase(), lines[i].split(": ")[1]);
			}
			if (line.length > 2) {
				headers.put("x-token", line[2]);
			}
			URI uri = URI.create(line[1]);
			Map<String, String[]> params = new HashMap<>();
			if (uri.getQuery() != null) {
				// A pair without = gets an empty value, and a repeated name keeps only its last
				// value.
				for (String pair : uri.getQuery().split("&")) {
					String[] kv = pair.split("=", 2);
					params.put(kv[0], new String[] { kv.length > 1 ? kv[1] : "" });
				}
			}
			Map<String, Object> attributes = new HashMap<>();
			// A dynamic proxy answers the servlet methods from these values; the URI and context
			// path carry /httpfield, the context name given to the interceptor.
			return new APIRequestWrapper((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
				switch (m.getName()) {
				case "getMethod": return line[0];
				case "getRequestURI": return "/httpfield" + uri.getPath();
				case "getContextPath": return "/httpfield";
				case "getQueryString": return uri.getQuery();
				case "getParameterMap": return params;
				case "getParameter": return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
				case "getHeader": return headers.get(((String) a[0]).toLowerCase());
				case "getHeaderNames": return Collections.enumeration(headers.keySet());
				// A single cookie is split at =, so sid=abc gives cookie sid with value abc.
				case "getCookies": return headers.containsKey("cookie") ? new Cookie[] { new Cookie(headers.get("cookie").split("=")[0], headers.get("cookie").split("=")[1]) } : null;
				case "getContentType": return headers.get("content-type");
				case "getContentLengthLong": return (long) body.length;
				// Each call wraps the same bytes in a new stream.
				case "getInputStream": return new CachedBodyServletInputStream(body);
				case "getAttribute": return attributes.get(a[0]);
				case "setAttribute": attributes.put((String) a[0], a[1]); return null;
				// Any other method answers false, 0 or null according to its return type.
				default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
				}
			}));
		}
	}

	/** Authentication-policy provider accepting the token "p0l" in header X-Token. */
	public static class PolicyProvider implements AuthenticationProvider {
		/**
		 * Reads the token that Provider takes from the third word of the request line.
		 */
		public boolean authenticate(WAFAuthenticateAPI input) {
			return "p0l".equals(input.getRequest().getHeader("X-Token"));
		}
	}

	/** The sign-in stand-in, except that the token "down" finds its service unreachable. */
	public static class FlakyAuthenticator implements Authenticator {
		public boolean authenticate(SecurityRequestWrapper request, SecurityResponseWrapper response) throws IOException {
			// The token down throws IOException before TokenAuthenticator is asked; the account
			// test expects this as VALIDATION_FAILED for the payload field.
			if ("down".equals(request.getHeader(TokenAuthenticator.TOKEN_HEADER))) {
				throw new IOException("sign-in service unreachable");
			}
			return new TokenAuthenticator().authenticate(request, response);
		}

		public void cleanupIAMCredentials(HttpServletRequest request) {
		}
	}

	/**
	 * An RSA 2048 key pair. The private key goes into the XML, and the public key wraps per-call
	 * keys in the encryption test. It must be declared before XML, which reads it, because static
	 * fields initialise in text order.
	 */
	private static final JSONObject KEYS = generateKeys();

	/**
	 * Sets Provider as the security provider and enables payload encryption with the private key.
	 * Sets FlakyAuthenticator with sign-in token t0k and defines two policies: tok through
	 * PolicyProvider and iam through the IAM provider. Adds the URL rules and two gRPC methods
	 * whose payload field is an http-request: Forward under every URL rule, Shop under the shop
	 * template.
	 */
	private static final String XML = "<security>\n"
			+ "<properties><property name='security.provider' value='" + Provider.class.getName() + "'/>"
			+ "<property name='enable.request.payload.encryption' value='true'/>"
			+ "<property name='request.payload.encryption.private.key' value='" + KEYS.getString("privatekey") + "'/>"
			+ "<property name='authentication.provider' value='" + FlakyAuthenticator.class.getName() + "'/><property name='signin.standin.token' value='t0k'/></properties>\n"
			+ "<authentication-policy name='tok' provider='" + PolicyProvider.class.getName() + "' mode='REQUIRED'/>\n"
			+ "<authentication-policy name='iam' provider='com.zoho.security.internal.auth.IAMAuthenticationProvider' mode='REQUIRED'/>\n"
			+ "<http-templates><http-template name='shop'><urls><url path='/cart' method='get'/></urls></http-template></http-templates>\n"
			+ "<urls><url path='/items' method='get'><param name='id' regex='[0-9]+' min-occurrences='1'/></url>\n"
			+ " <url path='/admin' method='get' authentication='required'/>\n"
			+ " <url path='/policy' method='get' authentication-policy='tok'/>\n"
			+ " <url path='/account' method='get' authentication-policy='iam'/>\n"
			+ " <url path='/card' method='get' request-partial-payload-encryption='pin'><param name='pin' regex='[0-9]{4}'/></url>\n"
			+ " <url path='/upload' method='post' authentication='required' fileupload-after-authentication='true'><file name='doc' max-size='1'/></url>\n"
			+ " <url path='/notes' method='post'><inputstream max-len='5'/>"
			+ "<headers><header name='X-Req' regex='[0-9]+' max-len='3'/><cookie name='sid' regex='[a-f]+'/></headers></url></urls>\n"
			+ "<grpc-apis service-name='demo.http.Proxy'><grpc-api method='Forward'>"
			+ "<field name='payload' type='http-request' template='ALL_URL_RULE'/></grpc-api>"
			+ "<grpc-api method='Shop'><field name='payload' type='http-request' template='shop'/></grpc-api></grpc-apis>\n</security>\n";

	/**
	 * Descriptors built at runtime in start and shared by every call.
	 */
	private static Descriptor payload;
	private static MethodDescriptor<DynamicMessage, DynamicMessage> forward, shop;
	private static Server server;
	private static ManagedChannel channel;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		// A proto3 file for package demo.http with one message, Payload, holding string field 1,
		// payload; the message needs no generated classes.
		FileDescriptor file = FileDescriptor.buildFrom(FileDescriptorProto.newBuilder().setName("proxy.proto").setPackage("demo.http").setSyntax("proto3")
				.addMessageType(DescriptorProto.newBuilder().setName("Payload").addField(FieldDescriptorProto.newBuilder()
						.setName("payload").setNumber(1).setType(Type.TYPE_STRING).setLabel(Label.LABEL_OPTIONAL))).build(), new FileDescriptor[0]);
		payload = file.findMessageTypeByName("Payload");
		forward = MethodDescriptor.<DynamicMessage, DynamicMessage>newBuilder().setType(MethodType.UNARY)
				.setFullMethodName(MethodDescriptor.generateFullMethodName("demo.http.Proxy", "Forward"))
				.setRequestMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(payload)))
				.setResponseMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(payload))).build();
		// Shop copies Forward's type and marshallers and changes only the method name.
		shop = forward.toBuilder().setFullMethodName(MethodDescriptor.generateFullMethodName("demo.http.Proxy", "Shop")).build();
		Files.writeString(dir.resolve("security-http.xml"), XML);
		// The interceptor takes the file name, the directory holding it and the context httpfield,
		// which matches the paths Provider returns.
		GrpcSecurityInterceptor interceptor = new GrpcSecurityInterceptor("security-http.xml", dir.toString(), "httpfield");
		// Both handlers echo the request, so OK means only that the interceptor let the call
		// through.
		ServerServiceDefinition service = ServerServiceDefinition.builder("demo.http.Proxy")
				.addMethod(forward, ServerCalls.asyncUnaryCall((req, out) -> { out.onNext(req); out.onCompleted(); }))
				.addMethod(shop, ServerCalls.asyncUnaryCall((req, out) -> { out.onNext(req); out.onCompleted(); })).build();
		// directExecutor on both ends runs calls on the calling thread.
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
		// An id of 4x fails the regex, a missing id fails min-occurrences of 1, and an unlisted
		// debug parameter is extra.
		assertEquals("OK", call("GET /items?id=42"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: PATTERN_NOT_MATCHED", call("GET /items?id=4x"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: LESS_THAN_MIN_OCCURANCE", call("GET /items"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: EXTRA_PARAM_FOUND", call("GET /items?id=1&debug=1"));
		// /other has no URL rule, and /admin needs the t0k token, so neither no token nor bad
		// passes.
		assertEquals("INVALID_ARGUMENT: Message validation failed: URL_RULE_NOT_CONFIGURED", call("GET /other"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: AUTHENTICATION_FAILED", call("GET /admin"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: AUTHENTICATION_FAILED", call("GET /admin bad"));
		assertEquals("OK", call("GET /admin t0k"));
	}

	@Test
	void authenticationPolicyAuthenticatesThroughItsProvider() {
		// /policy accepts only PolicyProvider's p0l, not t0k, while /account goes through the IAM
		// provider, which accepts t0k.
		assertEquals("INVALID_ARGUMENT: Message validation failed: AUTHENTICATION_FAILED", call("GET /policy"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: AUTHENTICATION_FAILED", call("GET /policy t0k"));
		assertEquals("OK", call("GET /policy p0l"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: AUTHENTICATION_FAILED", call("GET /account bad"));
		assertEquals("OK", call("GET /account t0k"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: VALIDATION_FAILED for field: payload", call("GET /account down"));
	}

	@Test
	void encryptedParameterIsDecryptedBeforeItsRule() throws Exception {
		// A fresh key encrypts the pin, and that key is itself wrapped with the public key and
		// sent as Waf-Encryption-Key.
		byte[] key = EncryptUtil.generateEncryptionKey();
		String wrappedKey = EncryptUtil.encryptEncryptionKey(key, KEYS.getString("publickey"));
		assertEquals("OK", call("GET /card?pin=" + EncryptUtil.encrypt("1234", key) + "&Waf-Encryption-Key=" + wrappedKey));
		// Decryption precedes the rule: 12x4 decrypts and then fails [0-9]{4}.
		assertEquals("INVALID_ARGUMENT: Message validation failed: PATTERN_NOT_MATCHED",
				call("GET /card?pin=" + EncryptUtil.encrypt("12x4", key) + "&Waf-Encryption-Key=" + wrappedKey));
		// a value encrypted under another key, or no key at all, is refused
		assertEquals("INVALID_ARGUMENT: Message validation failed: INVALID_PAYLOAD_ENCRYPTION_KEY",
				call("GET /card?pin=" + EncryptUtil.encrypt("1234", EncryptUtil.generateEncryptionKey()) + "&Waf-Encryption-Key=" + wrappedKey));
		assertEquals("INVALID_ARGUMENT: Message validation failed: INVALID_PAYLOAD_ENCRYPTION_KEY", call("GET /card?pin=1234"));
	}

	@Test
	void uploadAfterAuthenticationIsReadUnderTheSchemaName() {
		// The two %s slots take the token suffix and the file body, and the multipart lines use
		// CRLF.
		String upload = "POST /upload%s\nContent-Type: multipart/form-data; boundary=B\n\n"
				+ "--B\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\n\r\n%s\r\n--B--\r\n";
		// With no token the upload fails authentication; with t0k, 3000 bytes exceed max-size 1
		// while the five bytes of hello do not.
		assertEquals("INVALID_ARGUMENT: Message validation failed: AUTHENTICATION_FAILED", call(String.format(upload, "", "x".repeat(3000))));
		assertEquals("INVALID_ARGUMENT: Message validation failed: FILE_SIZE_MORE_THAN_ALLOWED_SIZE", call(String.format(upload, " t0k", "x".repeat(3000))));
		assertEquals("OK", call(String.format(upload, " t0k", "hello")));
	}

	@Test
	void headerCookieAndRawBodyMeetTheirRules() {
		// X-Req 12 fits [0-9]+ within 3 characters, sid abc fits [a-f]+, and hello is the 5 bytes
		// inputstream allows.
		assertEquals("OK", call("POST /notes\nX-Req: 12\nCookie: sid=abc\n\nhello"));
		// abcdef breaks both the length and the regex of X-Req, and the length is what is
		// reported.
		assertEquals("INVALID_ARGUMENT: Message validation failed: MORE_THAN_MAX_LENGTH", call("POST /notes\nX-Req: abcdef\n\nhello"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: PATTERN_NOT_MATCHED", call("POST /notes\nX-Req: 12\nCookie: sid=XYZ123\n\nhello"));
		// A body of 40 bytes exceeds the inputstream max-len of 5.
		assertEquals("INVALID_ARGUMENT: Message validation failed: MORE_THAN_MAX_LENGTH", call("POST /notes\nX-Req: 12\n\n" + "x".repeat(40)));
	}

	@Test
	void templatedFieldMatchesOnlyItsHttpTemplate() {
		// Shop matches /cart but not /items, and Forward, under all URL rules, has no rule for
		// /cart.
		assertEquals("OK", call(shop, "GET /cart"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: URL_RULE_NOT_CONFIGURED", call(shop, "GET /items?id=42"));
		assertEquals("INVALID_ARGUMENT: Message validation failed: URL_RULE_NOT_CONFIGURED", call("GET /cart"));
	}

	private static JSONObject generateKeys() {
		try {
			// Wraps checked exceptions so the static initialiser can call it.
			return EncryptUtil.generateKeyPair("RSA", 2048);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String call(String request) {
		return call(forward, request);
	}

	/**
	 * Sends the text in the payload field and returns OK, or the code and description of the
	 * StatusRuntimeException.
	 */
	private static String call(MethodDescriptor<DynamicMessage, DynamicMessage> method, String request) {
		try {
			ClientCalls.blockingUnaryCall(channel, method, CallOptions.DEFAULT,
					DynamicMessage.newBuilder(payload).setField(payload.findFieldByName("payload"), request).build());
			return "OK";
		} catch (StatusRuntimeException e) {
			return e.getStatus().getCode() + ": " + e.getStatus().getDescription();
		}
	}
}
