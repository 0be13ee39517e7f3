/*
 * gRPC screening as a grpc-java server runs it: GrpcSecurityInterceptor booted from a security
 * XML, in front of an in-process server whose messages are DynamicMessages of descriptors built
 * here. First the job (allowed call, too-long field, unconfigured method, stream limit), then the
 * rules GrpcMessageValidator applies, grouped by field type.
 */
package com.zoho.security.plugin.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.EnumDescriptorProto;
import com.google.protobuf.DescriptorProtos.EnumValueDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.MessageOptions;
import com.google.protobuf.DescriptorProtos.OneofDescriptorProto;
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
import io.grpc.stub.StreamObserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test sends calls through the one interceptor-wrapped in-process server that start builds,
 * so each expected answer follows from the rules in XML applied to a request from valid() with one
 * change.
 */
class GrpcSecurityInterceptorTest {

	/**
	 * The message that valid() builds meets every Check rule, so each test breaks one rule at a
	 * time. Address and Labels are templates that fields refer to by name. In Labels, a key
	 * matching x-.* has its value capped at 4 characters, and any other key is refused. Upload
	 * allows two messages per stream. Unknown is missing from the XML, so it counts as
	 * unconfigured. The blob limit max-size='1' lets the 100-byte blob of valid() through but
	 * refuses 2048 bytes.
	 */
	private static final String XML = "<security>\n"
			+ "<grpc-templates><grpc-template name='Address'><field name='city' type='string' max-len='5'/></grpc-template></grpc-templates>\n"
			+ "<map-templates><map-template name='Labels' key-type='string' value-type='string'>"
			+ "<key name='x-.*' name-regex='true' max-len='4'/></map-template></map-templates>\n"
			+ "<grpc-apis service-name='demo.test.Items'>\n"
			+ " <grpc-api method='Check'>\n"
			+ "  <field name='name' type='string' max-len='8' regex='[a-z]+'/>\n"
			+ "  <field name='count' type='int' range='1-10'/>\n"
			+ "  <field name='total' type='long' range='0-1000'/>\n"
			+ "  <field name='ratio' type='double' range='0-1'/>\n"
			+ "  <field name='active' type='boolean'/>\n"
			+ "  <field name='color' type='enum' allowed-enum-values='RED,GREEN'/>\n"
			+ "  <field name='blob' type='bytes' max-size='1'/>\n"
			+ "  <field name='labels' type='map' template='Labels'/>\n"
			+ "  <field name='address' type='grpc' template='Address'/>\n"
			+ "  <field name='tags' type='string' max-len='3' min-occurrences='1'/>\n"
			+ "  <oneof-field name='contact' min-occurrences='1'><field name='email' type='string'/></oneof-field>\n"
			+ " </grpc-api>\n"
			+ " <grpc-api method='Upload' stream-limit='2'><field name='payload' type='string'/></grpc-api>\n"
			+ " <grpc-api method='Forward'><field name='payload' type='http-request' template='ALL_URL_RULE'/></grpc-api>\n"
			+ "</grpc-apis>\n</security>\n";

	/**
	 * buildDescriptors fills these descriptors. It must run before method(), because every method
	 * descriptor reads reply for its response marshaller.
	 */
	private static Descriptor item, payload, reply;
	/**
	 * Unknown is registered on the server but absent from XML, so only the interceptor can refuse
	 * it.
	 */
	private static MethodDescriptor<DynamicMessage, DynamicMessage> check, upload, forward, unknown;
	private static Server server;
	private static ManagedChannel channel;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		buildDescriptors();
		Files.writeString(dir.resolve("security-grpc.xml"), XML);
		GrpcSecurityInterceptor interceptor = new GrpcSecurityInterceptor("security-grpc.xml", dir.toString(), "ROOT");
		check = method("Check", MethodType.UNARY, item);
		upload = method("Upload", MethodType.CLIENT_STREAMING, payload);
		forward = method("Forward", MethodType.UNARY, payload);
		unknown = method("Unknown", MethodType.UNARY, payload);
		// Every handler ignores the request and answers with Reply ok=true, so an OK result means
		// the interceptor let the call through. Unknown gets a handler too, so an UNIMPLEMENTED
		// status can come only from the interceptor and not from grpc-java's handling of an
		// unregistered method.
		ServerServiceDefinition service = ServerServiceDefinition.builder("demo.test.Items")
				.addMethod(check, ServerCalls.asyncUnaryCall((req, out) -> answer(out)))
				.addMethod(forward, ServerCalls.asyncUnaryCall((req, out) -> answer(out)))
				.addMethod(unknown, ServerCalls.asyncUnaryCall((req, out) -> answer(out)))
				.addMethod(upload, ServerCalls.asyncClientStreamingCall(out -> new StreamObserver<DynamicMessage>() {
					// Upload discards each message it receives, so rejection can only come from
					// the interceptor.
					public void onNext(DynamicMessage m) { }
					public void onError(Throwable t) { }
					// The reply is sent only after the client half-closes, so stream() reports OK
					// only after all its messages were accepted.
					public void onCompleted() { answer(out); }
				}))
				.build();
		// directExecutor on both ends runs calls on the calling thread. intercept wraps all four
		// methods. The name "items-test" must match on the server and the channel.
		server = InProcessServerBuilder.forName("items-test").directExecutor().addService(ServerInterceptors.intercept(service, interceptor)).build().start();
		channel = InProcessChannelBuilder.forName("items-test").directExecutor().build();
	}

	@AfterAll
	static void stop() {
		// The channel is closed before the server so that no client call is left open against a
		// stopped server.
		channel.shutdownNow();
		server.shutdownNow();
	}

	@Test
	void screensCallsByMethodAndMessage() throws Exception {
		assertEquals("OK", call(check, valid()));
		// "abcdefghij" is 10 letters, so it matches [a-z]+ and fails only the max-len of 8.
		assertEquals("INVALID_ARGUMENT: Message validation failed: FIELD_MAX_LENGTH_EXCEEDED for field: name", call(check, valid(b -> set(b, "name", "abcdefghij"))));
		assertEquals("UNIMPLEMENTED: Method not configured. Method: demo.test.Items/Unknown", call(unknown, payload("x")));
		// Two messages equal the stream limit of 2 and pass. A third exceeds it, and that failure
		// carries no field suffix.
		assertEquals("OK", stream(2));
		assertEquals("INVALID_ARGUMENT: Message validation failed: RESOURCE_EXHAUST", stream(3));
	}

	@Test
	void stringRules() {
		// "abc1" is 4 characters, within 8, but the digit breaks [a-z]+.
		assertEquals(failure("FIELD_PATTERN_NOT_MATCHED", "name"), call(check, valid(b -> set(b, "name", "abc1"))));
		// Clearing tags leaves zero elements, below min-occurrences 1.
		assertEquals(failure("FIELD_MIN_OCCURRENCES_FAILED", "tags"), call(check, valid(b -> b.clearField(item.findFieldByName("tags")))));
		// The added element sits at index 1 after "a". "long" has 4 characters, over max-len 3,
		// and the failure names the element as tags[1].
		assertEquals(failure("FIELD_MAX_LENGTH_EXCEEDED", "tags[1]"), call(check, valid(b -> b.addRepeatedField(item.findFieldByName("tags"), "long"))));
	}

	@Test
	void numericRules() {
		// 0 is below 1-10, 5000 is above 0-1000, and 1.5 is above 0-1.
		assertEquals(failure("FIELD_RANGE_NOT_MATCHED", "count"), call(check, valid(b -> set(b, "count", 0))));
		assertEquals(failure("FIELD_RANGE_NOT_MATCHED", "total"), call(check, valid(b -> set(b, "total", 5000L))));
		assertEquals(failure("FIELD_RANGE_NOT_MATCHED", "ratio"), call(check, valid(b -> set(b, "ratio", 1.5d))));
	}

	@Test
	void enumAndBytesRules() {
		// BLUE exists in the proto enum but is not in the allowed list RED,GREEN.
		assertEquals(failure("INVALID_FIELD_VALUE", "color"), call(check, valid(b -> set(b, "color", item.findFieldByName("color").getEnumType().findValueByName("BLUE")))));
		assertEquals(failure("FIELD_MAX_SIZE_EXCEEDED", "blob"), call(check, valid(b -> set(b, "blob", ByteString.copyFrom(new byte[2048])))));
	}

	@Test
	void mapAndNestedMessageRules() {
		// A second key, x-b, matches x-.*. Its 2-character value passes, while "too long" has 8
		// characters, over 4, and is reported as map field plus key. The key "team" matches no key
		// rule and is reported on labels alone.
		assertEquals("OK", call(check, valid(b -> b.addRepeatedField(item.findFieldByName("labels"), label("x-b", "ok")))));
		assertEquals(failure("FIELD_MAX_LENGTH_EXCEEDED", "labels.x-b"), call(check, valid(b -> b.addRepeatedField(item.findFieldByName("labels"), label("x-b", "too long")))));
		assertEquals(failure("FIELD_NOT_CONFIGURED", "labels"), call(check, valid(b -> b.addRepeatedField(item.findFieldByName("labels"), label("team", "ok")))));
		// "Amsterdam" has 9 characters, over the Address template's max-len 5. Unlike a map key,
		// the failure names the nested field as plain "city".
		Descriptor address = item.findFieldByName("address").getMessageType();
		assertEquals(failure("FIELD_MAX_LENGTH_EXCEEDED", "city"), call(check, valid(b -> set(b, "address",
				DynamicMessage.newBuilder(address).setField(address.findFieldByName("city"), "Amsterdam").build()))));
	}

	@Test
	void oneofRules() {
		// clearOneof drops email, so contact has no member set, below min-occurrences 1.
		assertEquals(failure("ONEOF_MIN_OCCURRENCES_FAILED", "contact"), call(check, valid(b -> b.clearOneof(item.getOneofs().get(0)))));
		// Setting phone replaces email inside the oneof, which leaves only a member the XML does
		// not list.
		assertEquals(failure("ONEOF_MEMBER_NOT_CONFIGURED", "phone"), call(check, valid(b -> set(b, "phone", "123"))));
	}

	@Test
	void httpRequestFieldFailsWithoutTheHttpPipeline() {
		// An http-request field fails with this code and no field suffix when the call has no HTTP
		// request around it.
		assertEquals("INVALID_ARGUMENT: Message validation failed: HTTP_REQUEST_WRAPPER_NOT_PROVIDED", call(forward, payload("GET /a HTTP/1.1")));
	}

	/**
	 * Builds the description format that every field-level failure uses, e.g. "...:
	 * FIELD_RANGE_NOT_MATCHED for field: count".
	 */
	private static String failure(String code, String field) {
		return "INVALID_ARGUMENT: Message validation failed: " + code + " for field: " + field;
	}

	/**
	 * Looks fields up on item only, so it works only on Item builders.
	 */
	private static DynamicMessage.Builder set(DynamicMessage.Builder b, String field, Object value) {
		return b.setField(item.findFieldByName(field), value);
	}

	private static DynamicMessage valid() {
		return valid(b -> b);
	}

	/**
	 * Fills every Item field with a value inside its Check rule: "abc" is 3 lowercase letters,
	 * count 5 is in 1-10, total 10 and ratio 0.5 are in range, and the blob is 100 bytes. change
	 * runs last, so it can override, clear or append to any default.
	 */
	private static DynamicMessage valid(UnaryOperator<DynamicMessage.Builder> change) {
		DynamicMessage.Builder b = DynamicMessage.newBuilder(item);
		set(b, "name", "abc");
		set(b, "count", 5);
		set(b, "total", 10L);
		set(b, "ratio", 0.5d);
		set(b, "active", true);
		set(b, "color", item.findFieldByName("color").getEnumType().findValueByName("RED"));
		set(b, "blob", ByteString.copyFrom(new byte[100]));
		// The single label x-a → "v" has a 1-character value, within the Labels cap of 4.
		b.addRepeatedField(item.findFieldByName("labels"), label("x-a", "v"));
		Descriptor address = item.findFieldByName("address").getMessageType();
		set(b, "address", DynamicMessage.newBuilder(address).setField(address.findFieldByName("city"), "Pune").build());
		// One tag, "a", meets min-occurrences 1 and max-len 3.
		b.addRepeatedField(item.findFieldByName("tags"), "a");
		set(b, "email", "a@b.c");
		// Setting email fills the contact oneof, which is what min-occurrences on contact
		// requires.
		return change.apply(b).build();
	}

	/**
	 * A map field is held as repeated LabelsEntry messages, so each label is built as an entry
	 * with key and value fields.
	 */
	private static DynamicMessage label(String key, String value) {
		Descriptor entry = item.findFieldByName("labels").getMessageType();
		return DynamicMessage.newBuilder(entry).setField(entry.findFieldByName("key"), key).setField(entry.findFieldByName("value"), value).build();
	}

	private static DynamicMessage payload(String text) {
		return DynamicMessage.newBuilder(payload).setField(payload.findFieldByName("payload"), text).build();
	}

	private static void answer(StreamObserver<DynamicMessage> out) {
		out.onNext(DynamicMessage.newBuilder(reply).setField(reply.findFieldByName("ok"), true).build());
		out.onCompleted();
	}

	/**
	 * Returns "OK" or the status code and description joined by ": ", so an assertion checks both
	 * at once.
	 */
	private static String call(MethodDescriptor<DynamicMessage, DynamicMessage> m, DynamicMessage request) {
		try {
			ClientCalls.blockingUnaryCall(channel, m, CallOptions.DEFAULT, request);
			return "OK";
		} catch (StatusRuntimeException e) {
			return e.getStatus().getCode() + ": " + e.getStatus().getDescription();
		}
	}

	/**
	 * Sends the given number of Upload messages, then half-closes. The response observer completes
	 * the future with OK or with the status text, and the 5-second get bounds the wait if neither
	 * arrives.
	 */
	private static String stream(int messages) throws Exception {
		CompletableFuture<String> result = new CompletableFuture<>();
		StreamObserver<DynamicMessage> requests = ClientCalls.asyncClientStreamingCall(channel.newCall(upload, CallOptions.DEFAULT), new StreamObserver<DynamicMessage>() {
			public void onNext(DynamicMessage res) { result.complete("OK"); }
			public void onError(Throwable t) {
				// Errors delivered by a grpc-java client call are StatusRuntimeException here,
				// which is what the cast relies on.
				StatusRuntimeException e = (StatusRuntimeException) t;
				result.complete(e.getStatus().getCode() + ": " + e.getStatus().getDescription());
			}
			public void onCompleted() { }
		});
		for (int i = 0; i < messages; i++) {
			requests.onNext(payload("p" + i));
		}
		requests.onCompleted();
		return result.get(5, TimeUnit.SECONDS);
	}

	/**
	 * The full name has the form "demo.test.Items/Check", which must match the service-name and
	 * method in XML. The marshallers are built from descriptor-based default instances, so
	 * messages round-trip as DynamicMessage.
	 */
	private static MethodDescriptor<DynamicMessage, DynamicMessage> method(String name, MethodType type, Descriptor request) {
		return MethodDescriptor.<DynamicMessage, DynamicMessage>newBuilder().setType(type)
				.setFullMethodName(MethodDescriptor.generateFullMethodName("demo.test.Items", name))
				.setRequestMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(request)))
				.setResponseMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(reply))).build();
	}

	/**
	 * Every field starts as optional. labels and tags switch to repeated after this call.
	 */
	private static FieldDescriptorProto.Builder field(String name, int number, Type type) {
		return FieldDescriptorProto.newBuilder().setName(name).setNumber(number).setType(type).setLabel(Label.LABEL_OPTIONAL);
	}

	/**
	 * The descriptors are built in code as proto3. LabelsEntry carries the map_entry option, which
	 * makes labels a map<string,string>. email and phone share oneof index 0, contact. Type names
	 * are fully qualified with a leading dot, and buildFrom gets no dependencies because
	 * everything lives in this one file.
	 */
	private static void buildDescriptors() throws Exception {
		FileDescriptorProto file = FileDescriptorProto.newBuilder().setName("items.proto").setPackage("demo.test").setSyntax("proto3")
				.addEnumType(EnumDescriptorProto.newBuilder().setName("Color")
						.addValue(EnumValueDescriptorProto.newBuilder().setName("RED").setNumber(0))
						.addValue(EnumValueDescriptorProto.newBuilder().setName("GREEN").setNumber(1))
						.addValue(EnumValueDescriptorProto.newBuilder().setName("BLUE").setNumber(2)))
				.addMessageType(DescriptorProto.newBuilder().setName("Address").addField(field("city", 1, Type.TYPE_STRING)))
				.addMessageType(DescriptorProto.newBuilder().setName("Item")
						.addField(field("name", 1, Type.TYPE_STRING))
						.addField(field("count", 2, Type.TYPE_INT32))
						.addField(field("total", 3, Type.TYPE_INT64))
						.addField(field("ratio", 4, Type.TYPE_DOUBLE))
						.addField(field("active", 5, Type.TYPE_BOOL))
						.addField(field("color", 6, Type.TYPE_ENUM).setTypeName(".demo.test.Color"))
						.addField(field("blob", 7, Type.TYPE_BYTES))
						.addField(field("labels", 8, Type.TYPE_MESSAGE).setTypeName(".demo.test.Item.LabelsEntry").setLabel(Label.LABEL_REPEATED))
						.addField(field("address", 9, Type.TYPE_MESSAGE).setTypeName(".demo.test.Address"))
						.addField(field("email", 10, Type.TYPE_STRING).setOneofIndex(0))
						.addField(field("phone", 11, Type.TYPE_STRING).setOneofIndex(0))
						.addField(field("tags", 12, Type.TYPE_STRING).setLabel(Label.LABEL_REPEATED))
						.addOneofDecl(OneofDescriptorProto.newBuilder().setName("contact"))
						.addNestedType(DescriptorProto.newBuilder().setName("LabelsEntry").setOptions(MessageOptions.newBuilder().setMapEntry(true))
								.addField(field("key", 1, Type.TYPE_STRING)).addField(field("value", 2, Type.TYPE_STRING))))
				.addMessageType(DescriptorProto.newBuilder().setName("Payload").addField(field("payload", 1, Type.TYPE_STRING)))
				.addMessageType(DescriptorProto.newBuilder().setName("Reply").addField(field("ok", 1, Type.TYPE_BOOL)))
				.build();
		FileDescriptor fd = FileDescriptor.buildFrom(file, new FileDescriptor[0]);
		item = fd.findMessageTypeByName("Item");
		payload = fd.findMessageTypeByName("Payload");
		reply = fd.findMessageTypeByName("Reply");
	}
}
