/*
 * A grpc-java server screened by GrpcSecurityInterceptor, and a client that calls it.
 * The service demo.v1.Greeter has SayHello (unary) and Collect (client streaming), both in
 * security-grpc.xml, and Forget, which the security XML does not configure. The messages are
 * DynamicMessages over descriptors built in code, so no protoc step is needed.
 *
 *   java -cp 'target/classes:target/lib/*' examples/grpc/GrpcExample.java [security-xml]
 */
import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.MessageOptions;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.DynamicMessage;
import com.zoho.security.plugin.grpc.GrpcSecurityInterceptor;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.MethodDescriptor;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class GrpcExample {

    static Descriptor request, reply;

    public static void main(String[] args) throws Exception {
        String xml = args.length > 0 ? args[0] : "examples/grpc/security-grpc.xml";
        buildDescriptors();
        MethodDescriptor<DynamicMessage, DynamicMessage> sayHello = method("SayHello", MethodDescriptor.MethodType.UNARY);
        MethodDescriptor<DynamicMessage, DynamicMessage> collect = method("Collect", MethodDescriptor.MethodType.CLIENT_STREAMING);
        MethodDescriptor<DynamicMessage, DynamicMessage> forget = method("Forget", MethodDescriptor.MethodType.UNARY);

        GrpcSecurityInterceptor interceptor;
        try {
            interceptor = new GrpcSecurityInterceptor(xml, ".", "ROOT");
        } catch (Exception e) {
            System.out.println("interceptor not built from " + xml + ": " + e);
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                System.out.println("  caused by: " + cause);
            }
            return;
        }

        ServerServiceDefinition service = ServerServiceDefinition.builder("demo.v1.Greeter")
                .addMethod(sayHello, ServerCalls.asyncUnaryCall((req, out) -> answer(out, "Hello, " + req.getField(request.findFieldByName("name")))))
                .addMethod(forget, ServerCalls.asyncUnaryCall((req, out) -> answer(out, "forgotten")))
                .addMethod(collect, ServerCalls.asyncClientStreamingCall(out -> new StreamObserver<DynamicMessage>() {
                    final List<Object> names = new ArrayList<>();
                    public void onNext(DynamicMessage m) { names.add(m.getField(request.findFieldByName("name"))); }
                    public void onError(Throwable t) { }
                    public void onCompleted() { answer(out, "Collected " + names); }
                }))
                .build();
        Server server = InProcessServerBuilder.forName("greeter").directExecutor()
                .addService(ServerInterceptors.intercept(service, interceptor)).build().start();
        ManagedChannel channel = InProcessChannelBuilder.forName("greeter").directExecutor().build();
        try {
            call("valid SayHello", channel, sayHello, hello("Ann", 30, "Pune"));
            call("SayHello, name too long", channel, sayHello, hello("Maximilian Alexander", 30, "Pune"));
            call("SayHello, age out of range", channel, sayHello, hello("Ann", 200, "Pune"));
            call("Forget (not configured)", channel, forget, hello("Ann", 30, "Pune"));
            stream("Collect, 2 messages", channel, collect, 2);
            stream("Collect, 3 messages (stream-limit 2)", channel, collect, 3);
        } finally {
            channel.shutdownNow();
            server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        }
    }

    static void answer(StreamObserver<DynamicMessage> out, String text) {
        out.onNext(DynamicMessage.newBuilder(reply).setField(reply.findFieldByName("message"), text).build());
        out.onCompleted();
    }

    static void call(String label, ManagedChannel channel, MethodDescriptor<DynamicMessage, DynamicMessage> m, DynamicMessage req) {
        try {
            DynamicMessage res = ClientCalls.blockingUnaryCall(channel, m, CallOptions.DEFAULT, req);
            System.out.println(label + " -> OK: " + res.getField(reply.findFieldByName("message")));
        } catch (StatusRuntimeException e) {
            System.out.println(label + " -> " + e.getStatus().getCode() + ": " + e.getStatus().getDescription());
        }
    }

    static void stream(String label, ManagedChannel channel, MethodDescriptor<DynamicMessage, DynamicMessage> m, int count) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        StreamObserver<DynamicMessage> requests = ClientCalls.asyncClientStreamingCall(channel.newCall(m, CallOptions.DEFAULT), new StreamObserver<DynamicMessage>() {
            public void onNext(DynamicMessage res) { result.complete("OK: " + res.getField(reply.findFieldByName("message"))); }
            public void onError(Throwable t) { StatusRuntimeException e = (StatusRuntimeException) t; result.complete(e.getStatus().getCode() + ": " + e.getStatus().getDescription()); }
            public void onCompleted() { }
        });
        for (int i = 1; i <= count; i++) {
            requests.onNext(hello("n" + i, 20 + i, "Pune"));
        }
        requests.onCompleted();
        System.out.println(label + " -> " + result.get(5, TimeUnit.SECONDS));
    }

    static DynamicMessage hello(String name, int age, String city) {
        Descriptor address = request.findFieldByName("address").getMessageType();
        Descriptor entry = request.findFieldByName("labels").getMessageType();
        return DynamicMessage.newBuilder(request)
                .setField(request.findFieldByName("name"), name)
                .setField(request.findFieldByName("age"), age)
                .setField(request.findFieldByName("address"), DynamicMessage.newBuilder(address).setField(address.findFieldByName("city"), city).build())
                .addRepeatedField(request.findFieldByName("labels"), DynamicMessage.newBuilder(entry)
                        .setField(entry.findFieldByName("key"), "x-team").setField(entry.findFieldByName("value"), "blue").build())
                .build();
    }

    static MethodDescriptor<DynamicMessage, DynamicMessage> method(String name, MethodDescriptor.MethodType type) {
        return MethodDescriptor.<DynamicMessage, DynamicMessage>newBuilder().setType(type)
                .setFullMethodName(MethodDescriptor.generateFullMethodName("demo.v1.Greeter", name))
                .setRequestMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(request)))
                .setResponseMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(reply))).build();
    }

    static FieldDescriptorProto field(String name, int number, FieldDescriptorProto.Type type, String typeName, boolean repeated) {
        FieldDescriptorProto.Builder f = FieldDescriptorProto.newBuilder().setName(name).setNumber(number).setType(type)
                .setLabel(repeated ? FieldDescriptorProto.Label.LABEL_REPEATED : FieldDescriptorProto.Label.LABEL_OPTIONAL);
        return (typeName == null ? f : f.setTypeName(typeName)).build();
    }

    /** demo.v1: Address {string city}, HelloRequest {string name; int32 age; Address address; map<string,string> labels}, HelloReply {string message}. */
    static void buildDescriptors() throws Exception {
        FieldDescriptorProto.Type STRING = FieldDescriptorProto.Type.TYPE_STRING;
        FieldDescriptorProto.Type MESSAGE = FieldDescriptorProto.Type.TYPE_MESSAGE;
        FileDescriptorProto file = FileDescriptorProto.newBuilder().setName("demo.proto").setPackage("demo.v1").setSyntax("proto3")
                .addMessageType(DescriptorProto.newBuilder().setName("Address").addField(field("city", 1, STRING, null, false)))
                .addMessageType(DescriptorProto.newBuilder().setName("HelloRequest")
                        .addField(field("name", 1, STRING, null, false))
                        .addField(field("age", 2, FieldDescriptorProto.Type.TYPE_INT32, null, false))
                        .addField(field("address", 3, MESSAGE, ".demo.v1.Address", false))
                        .addField(field("labels", 4, MESSAGE, ".demo.v1.HelloRequest.LabelsEntry", true))
                        .addNestedType(DescriptorProto.newBuilder().setName("LabelsEntry").setOptions(MessageOptions.newBuilder().setMapEntry(true))
                                .addField(field("key", 1, STRING, null, false)).addField(field("value", 2, STRING, null, false))))
                .addMessageType(DescriptorProto.newBuilder().setName("HelloReply").addField(field("message", 1, STRING, null, false)))
                .build();
        FileDescriptor fd = FileDescriptor.buildFrom(file, new FileDescriptor[0]);
        request = fd.findMessageTypeByName("HelloRequest");
        reply = fd.findMessageTypeByName("HelloReply");
    }
}
