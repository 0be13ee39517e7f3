/*
 * A grpc-java server screened by GrpcSecurityInterceptor, and a client that calls it.
 * The service demo.v1.Greeter has SayHello (unary) and Collect (client streaming), both in
 * security-grpc.xml, and Forget, which the security XML does not configure. Forward carries an
 * HTTP request as text in its field http ("METHOD /uri", header lines, a blank line, the body);
 * HttpRequestProvider turns it into a servlet request that must meet the URL rules of the XML (its
 * parameters, headers, cookies, raw body and uploaded files), and
 * the sign-in stand-in stubs/java/standin/signin/TokenAuthenticator accepts the header X-Token: t0k
 * (the token set in the XML) on authenticated URLs. The messages are DynamicMessages over descriptors built in code, so no protoc
 * step is needed. /quota is throttled (3 calls per client in a 2-second window, then a 3-second
 * lock), and a host in front of the server calls the pre-validation hooks around each request it
 * forwards, which lock out a source failing on too many URLs or too often on one, and let one call
 * per source to /feed be in flight at a time. /feed is throttled by a sliding window (3 calls in
 * any 6 seconds, then a 2-second lock after which counting starts afresh).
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
import com.adventnet.iam.security.APIRequestWrapper;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.PreValidationRateLimiter;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityProvider;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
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

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class GrpcExample {

    static Descriptor request, reply, envelope;

    public static void main(String[] args) throws Exception {
        // Without an argument the security XML path is resolved against the working directory, so
        // the default only works when the example runs from the directory that holds examples/.
        String xml = args.length > 0 ? args[0] : "examples/grpc/security-grpc.xml";
        // Must run before anything below, because method(), the Forward marshallers and every
        // message builder read request, reply and envelope, which stay null until this call.
        buildDescriptors();
        MethodDescriptor<DynamicMessage, DynamicMessage> sayHello = method("SayHello", MethodDescriptor.MethodType.UNARY);
        MethodDescriptor<DynamicMessage, DynamicMessage> collect = method("Collect", MethodDescriptor.MethodType.CLIENT_STREAMING);
        MethodDescriptor<DynamicMessage, DynamicMessage> forget = method("Forget", MethodDescriptor.MethodType.UNARY);
        // Forward is built by hand rather than through method() because its request type is
        // HttpEnvelope, not HelloRequest. Its reply type is still HelloReply, so call() can read
        // the message field from it.
        MethodDescriptor<DynamicMessage, DynamicMessage> forward = MethodDescriptor.<DynamicMessage, DynamicMessage>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY).setFullMethodName(MethodDescriptor.generateFullMethodName("demo.v1.Greeter", "Forward"))
                .setRequestMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(envelope)))
                .setResponseMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(reply))).build();
        // Copies Forward's type and both marshallers and changes only the full method name. The
        // interceptor therefore sees an identical message under a second method name.
        MethodDescriptor<DynamicMessage, DynamicMessage> forwardShop = forward.toBuilder()
                .setFullMethodName(MethodDescriptor.generateFullMethodName("demo.v1.Greeter", "ForwardShop")).build();
        // The temp directory goes into the system property before the interceptor is constructed.
        // The loop further down counts what is left in it after each forwarded upload.
        Path uploads = Files.createTempDirectory("grpc-example-uploads");
        System.setProperty("zoho.security.file.upload.dir", uploads.toString());

        // The providers named in the XML are classes of this source file; the agent loads them
        // through the context class loader.
        Thread.currentThread().setContextClassLoader(GrpcExample.class.getClassLoader());
        // Declared outside the try so it stays in scope after the catch, which returns early on
        // failure.
        GrpcSecurityInterceptor interceptor;
        try {
            // The third argument, ROOT, is the same name later passed to
            // SecurityFilterProperties.FILTER_INSTANCES.get when the pre-validation hooks are
            // driven by hand.
            interceptor = new GrpcSecurityInterceptor(xml, ".", "ROOT");
        } catch (Exception e) {
            System.out.println("interceptor not built from " + xml + ": " + e);
            // Walks the cause chain and prints each cause on its own line. It then returns, so no
            // server or channel is ever created when the XML fails to load.
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                System.out.println("  caused by: " + cause);
            }
            return;
        }

        // Every handler replies through answer(), which sends one message and completes. Only
        // Forward appends keptErrors(), so ForwardShop always answers a bare "forwarded".
        ServerServiceDefinition service = ServerServiceDefinition.builder("demo.v1.Greeter")
                .addMethod(sayHello, ServerCalls.asyncUnaryCall((req, out) -> answer(out, "Hello, " + req.getField(request.findFieldByName("name")))))
                .addMethod(forget, ServerCalls.asyncUnaryCall((req, out) -> answer(out, "forgotten")))
                .addMethod(forward, ServerCalls.asyncUnaryCall((req, out) -> answer(out, "forwarded" + keptErrors())))
                .addMethod(forwardShop, ServerCalls.asyncUnaryCall((req, out) -> answer(out, "forwarded")))
                .addMethod(collect, ServerCalls.asyncClientStreamingCall(out -> new StreamObserver<DynamicMessage>() {
                    // Each stream gets a fresh observer from the lambda, so names never carry over
                    // between Collect calls.
                    final List<Object> names = new ArrayList<>();
                    public void onNext(DynamicMessage m) { names.add(m.getField(request.findFieldByName("name"))); }
                    // Errors are ignored, so a stream that ends in an error gets no reply from
                    // this observer; the client sees only the status.
                    public void onError(Throwable t) { }
                    // The reply is built only when the client half-closes. For example, names n1
                    // and n2 give "Collected [n1, n2]".
                    public void onCompleted() { answer(out, "Collected " + names); }
                }))
                .build();
        // The interceptor wraps the whole service definition, so every method passes through it,
        // Forget included. The in-process server needs no port.
        Server server = InProcessServerBuilder.forName("greeter").directExecutor()
                .addService(ServerInterceptors.intercept(service, interceptor)).build().start();
        // The channel name must match the server name "greeter"; with directExecutor neither side
        // hands calls to a separate thread pool.
        ManagedChannel channel = InProcessChannelBuilder.forName("greeter").directExecutor().build();
        try {
            // Each call prints either the reply message or the status code and description, so a
            // refused case does not stop the run.
            call("valid SayHello", channel, sayHello, hello("Ann", 30, "Pune"));
            call("SayHello, name too long", channel, sayHello, hello("Maximilian Alexander", 30, "Pune"));
            call("SayHello, age out of range", channel, sayHello, hello("Ann", 200, "Pune"));
            call("Forget (not configured)", channel, forget, hello("Ann", 30, "Pune"));
            // The stream helper sends n1, n2 (ages 21 and 22) and then half-closes.
            stream("Collect, 2 messages", channel, collect, 2);
            stream("Collect, 3 messages (stream-limit 2)", channel, collect, 3);
            // The format takes four values: a header line (the token or ""), the part name, the
            // file name and the file content. Head lines end in \n, which HttpRequestProvider
            // splits on. The multipart body uses \r\n, which separates multipart parts. For
            // example, (token, "doc", "a.txt", "hello") yields an X-Token line, a title part
            // holding Q3, and a doc part holding a.txt with content hello.
            String upload = "POST /upload\n%sContent-Type: multipart/form-data; boundary=B\n\n"
                    + "--B\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nQ3\r\n"
                    + "--B\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n\r\n%s\r\n--B--\r\n";
            // The trailing \n makes the token a complete header line. Passing "" instead removes
            // the line entirely.
            String token = "X-Token: t0k\n";
            // Each row is a label followed by the request text. Every text holds a blank line
            // ("\n\n") because HttpRequestProvider cuts the head from the body there.
            String[][] http = {
                { "Forward GET /items?id=42", "GET /items?id=42\n\n" },
                { "Forward GET /items?id=4x (regex)", "GET /items?id=4x\n\n" },
                { "Forward GET /admin without token", "GET /admin\n\n" },
                { "Forward GET /admin with token", "GET /admin\nX-Token: t0k\n\n" },
                { "Forward POST /upload, 5-byte file", String.format(upload, token, "doc", "a.txt", "hello") },
                { "Forward POST /upload, 2000-byte file (max 1 KB)", String.format(upload, token, "doc", "a.txt", "x".repeat(2000)) },
                { "Forward POST /upload without token, 3000-byte file (fileupload-after-authentication)", String.format(upload, "", "doc", "a.txt", "x".repeat(3000)) },
                { "Forward POST /upload, doc evil.exe (allowed-extensions txt,pdf)", String.format(upload, token, "doc", "evil.exe", "MZ") },
                { "Forward POST /upload, doc page.txt holding HTML (allowed-content-types)", String.format(upload, token, "doc", "page.txt", "<html><body>hi</body></html>") },
                { "Forward POST /upload, attachment notes.pdf (extension set documents)", String.format(upload, token, "attachment", "notes.pdf", "%PDF-1.4") },
                { "Forward POST /upload, attachment run.sh (extension set documents)", String.format(upload, token, "attachment", "run.sh", "echo") },
                { "Forward POST /upload, doc input left empty (allowed-extensions txt,pdf)", String.format(upload, token, "doc", "", "") },
                { "Forward POST /upload, extra evil.exe (continue-onerror)", String.format(upload, token, "extra", "evil.exe", "MZ") },
                { "Forward POST /notes, X-Req 12, cookie sid=ab12, 11-byte body", "POST /notes\nX-Req: 12\nCookie: sid=ab12\n\nhello again" },
                { "Forward POST /notes, header X-Req: abcdef (max-len 3)", "POST /notes\nX-Req: abcdef\n\nhello" },
                { "Forward POST /notes, cookie sid=XYZ123 (regex [a-f0-9]+)", "POST /notes\nX-Req: 12\nCookie: sid=XYZ123\n\nhello" },
                { "Forward POST /notes, 40-byte body (inputstream max-len 20)", "POST /notes\nX-Req: 12\n\n" + "x".repeat(40) },
                { "Forward GET /cart?sku=AB-12 (only in http-template shop)", "GET /cart?sku=AB-12\n\n" },
            };
            for (String[] h : http) {
                // Every row goes through Forward, so a request that passes gets "forwarded" plus
                // any errors kept on uploaded files.
                call(h[0], channel, forward, DynamicMessage.newBuilder(envelope).setField(envelope.findFieldByName("http"), h[1]).build());
                // try-with-resources closes the directory stream that Files.list opens. The count
                // shows whether the temp files of each upload were removed after the call.
                try (java.util.stream.Stream<Path> left = Files.list(uploads)) {
                    System.out.println("    upload temp files left: " + left.count());
                }
            }
            // ForwardShop's field names the http-template "shop": its request must meet the URL rules there
            call("ForwardShop GET /cart?sku=AB-12", channel, forwardShop, http("GET /cart?sku=AB-12\n\n"));
            // The same envelope type as Forward, sent under the ForwardShop name, so only the
            // method name changes between the two calls.
            call("ForwardShop GET /items?id=42 (not in http-template shop)", channel, forwardShop, http("GET /items?id=42\n\n"));

            // /quota: 3 calls per 2-second window. The window starts at a multiple of 2 s, so the
            // example starts at one to keep its 4 calls in one window; the 3-second lock outlasts
            // the window, so the call after it counts in a fresh window.
            Thread.sleep(2_000 - System.currentTimeMillis() % 2_000);
            // The sleep above waits to the next multiple of 2,000 ms. At 500 ms past a boundary,
            // for example, it sleeps 1,500 ms, leaving the four calls the rest of one window.
            for (int i = 1; i <= 4; i++) {
                call("Forward GET /quota, call " + i, channel, forward, http("GET /quota\n\n"));
            }
            System.out.println("    sleeping 3.2 s, past the lock period");
            // 3,200 ms is 200 ms past the 3-second lock, so the next call comes after it.
            Thread.sleep(3_200);
            call("Forward GET /quota after the lock", channel, forward, http("GET /quota\n\n"));

            // /feed: 3 calls in any 6 s (sliding), then a 2-second lock; a call every 0.7 s.
            long start = System.currentTimeMillis();
            // Seven calls with targets of 0, 0.7, 1.4, 2.1, 2.8, 3.5 and 4.2 s. Each target is
            // measured from start, so a slow call does not delay the ones after it.
            for (int i = 0; i < 7; i++) {
                // Math.max keeps the sleep at zero when the previous call ran past the next
                // target.
                Thread.sleep(Math.max(0, start + 700L * i - System.currentTimeMillis()));
                // The label prints the actual elapsed time, which can lag the target when a call
                // was slow.
                call(String.format("Forward GET /feed at %.1f s", (System.currentTimeMillis() - start) / 1000.0), channel, forward, http("GET /feed\n\n"));
            }

            // A host in front of the server calls the pre-validation hooks around each request it
            // forwards: the checks before, recordExit (which counts the failure the request ended
            // with) after. Failing on 3 URLs within a minute (breadth threshold 2) locks the source.
            SecurityFilterProperties sfp = SecurityFilterProperties.FILTER_INSTANCES.get("ROOT");
            // Four requests from one source: three fail in different ways, and the last is the
            // valid /items?id=42 request.
            String[] failing = { "GET /items?id=4x\n\n", "GET /admin\n\n", "GET /quota?debug=1\n\n", "GET /items?id=42\n\n" };
            for (String h : failing) {
                host("Host forwards " + h.trim() + " from 203.0.113.5", sfp, channel, forward, "203.0.113.5", h);
            }
            // The same valid request from a second source, which has no failures of its own
            // recorded.
            host("Host forwards GET /items?id=42 from 198.51.100.2", sfp, channel, forward, "198.51.100.2", "GET /items?id=42\n\n");
            // Failing more than 5 times (its threshold) on /items locks that source out of /items alone.
            for (int i = 1; i <= 7; i++) {
                // Seven failing /items calls from one source. Each call passes its failure to
                // recordExit through the request attribute set in host().
                host("Host forwards GET /items?id=4x from 203.0.113.7, call " + i, sfp, channel, forward, "203.0.113.7", "GET /items?id=4x\n\n");
            }
            // The same source on another URL, so only a lock tied to /items would stop it.
            host("Host forwards GET /admin with token from 203.0.113.7", sfp, channel, forward, "203.0.113.7", "GET /admin\nX-Token: t0k\n\n");
            // /feed allows one call per source in flight: a second one arriving meanwhile is refused.
            host("Host forwards GET /feed from 198.51.100.7", sfp, channel, forward, "198.51.100.7", "GET /feed\n\n",
                    () -> host("  meanwhile a second GET /feed from 198.51.100.7", sfp, channel, forward, "198.51.100.7", "GET /feed\n\n"));
            // Runs after the first host call returned. Its finally block has already called
            // recordExit for that request.
            host("Host forwards GET /feed from 198.51.100.7 after the first ended", sfp, channel, forward, "198.51.100.7", "GET /feed\n\n");
        } finally {
            // The channel is shut down first, then the server, which is given up to 5 seconds to
            // terminate.
            channel.shutdownNow();
            server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Wraps request text in an HttpEnvelope; the text must contain a blank line, as
     * HttpRequestProvider requires.
     */
    static DynamicMessage http(String text) {
        return DynamicMessage.newBuilder(envelope).setField(envelope.findFieldByName("http"), text).build();
    }

    /**
     * Forwards an HTTP request of a client as a host's filter would, between the pre-validation
     * hooks: a locked source, or one with too many calls in flight, is refused before its request
     * is forwarded. whileInFlight runs once the checks passed, while the request holds its slot.
     */
    static void host(String label, SecurityFilterProperties sfp, ManagedChannel channel, MethodDescriptor<DynamicMessage, DynamicMessage> forward,
            String ip, String text, Runnable... whileInFlight) {
        // Only the request line is used here. "GET /feed\n\n" gives start = ["GET", "/feed"].
        // Headers in the text reach the server through the forwarded envelope, not through this
        // request.
        String[] start = text.split("\n")[0].split(" ");
        // URI.create throws IllegalArgumentException on a target with characters a URI cannot
        // hold, before any hook runs.
        URI uri = URI.create(start[1]);
        // Backs getAttribute, setAttribute and removeAttribute. The failure recorded in the catch
        // below is read back from here when recordExit runs.
        Map<String, Object> attributes = new HashMap<>();
        // The proxy answers only the methods listed. Every other call returns null, which a caller
        // expecting a primitive result gets as a NullPointerException on unboxing.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(GrpcExample.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                (p, m, a) -> {
            switch (m.getName()) {
            case "getMethod": return start[0];
            case "getRequestURI": return uri.getRawPath();
            case "getContextPath": return "";
            // The ip argument is the only per-source value this request carries, so it is what
            // tells the sources apart.
            case "getRemoteAddr": return ip;
            case "getDispatcherType": return DispatcherType.REQUEST;
            case "getAttribute": return attributes.get(a[0]);
            case "setAttribute": attributes.put((String) a[0], a[1]); return null;
            case "removeAttribute": attributes.remove(a[0]); return null;
            default: return null;
            }
        });
        Map<String, String> headers = new HashMap<>();
        // Records each setHeader call, so a Retry-After set by a refusing check can be printed.
        // Every other response method does nothing and returns null.
        HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(GrpcExample.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class },
                (p, m, a) -> { if (m.getName().equals("setHeader")) headers.put((String) a[0], (String) a[1]); return null; });
        // A single timestamp is passed to all three checks and to recordExit, so they work from
        // the same instant.
        long now = System.currentTimeMillis();
        try {
            // The three checks run in order, and any one that throws IAMSecurityException skips
            // the remaining checks and the forward.
            PreValidationRateLimiter.checkBreadthLock(req, res, sfp, now);
            PreValidationRateLimiter.checkDepthLock(req, res, sfp, now);
            PreValidationRateLimiter.checkConcurrencyCap(req, sfp, now);
            // The extra runnables run only once all three checks have passed, and before this
            // request is forwarded.
            for (Runnable other : whileInFlight) {
                other.run();
            }
            // The reply is discarded; only whether the call succeeded matters here.
            ClientCalls.blockingUnaryCall(channel, forward, CallOptions.DEFAULT, http(text));
            System.out.println(label + " -> OK");
        } catch (StatusRuntimeException e) {
            System.out.println(label + " -> " + e.getStatus().getCode() + ": " + e.getStatus().getDescription());
            // the failure the request ended with, which recordExit counts
            String description = String.valueOf(e.getStatus().getDescription());
            // The last space-separated word of the description becomes the error code: a
            // description ending in " X" gives X, and one without a space is used whole.
            req.setAttribute(IAMSecurityException.class.getName(), new IAMSecurityException(description.substring(description.lastIndexOf(' ') + 1)));
        } catch (IAMSecurityException e) {
            System.out.println(label + " -> refused before forwarding: " + e.getErrorCode()
                    + (headers.containsKey("Retry-After") ? ", Retry-After: " + headers.get("Retry-After") + " s" : ""));
        } finally {
            // Runs on every path, refusals included, with the same timestamp the checks used.
            PreValidationRateLimiter.recordExit(req, sfp, now);
        }
    }

    /** Builds the servlet view of the HTTP request text carried in the field http. */
    public static class HttpRequestProvider extends SecurityProvider {
        /**
         * Turns the text "METHOD /uri", header lines, a blank line and the body into a request
         * proxy over fixed values: headers, parameters and cookies are parsed once here, and the
         * body can be read once through the stream.
         */
        @Override
        public APIRequestWrapper getHttpAPIRequestWrapperInstance(Object value) {
            String text = value.toString();
            // The text must contain "\n\n": without it, indexOf returns -1 and the substring calls
            // throw.
            int split = text.indexOf("\n\n");
            String[] lines = text.substring(0, split).split("\n");
            // The body is everything after the first blank line, encoded as UTF-8. For example,
            // "hello again" is 11 bytes.
            byte[] body = text.substring(split + 2).getBytes(StandardCharsets.UTF_8);
            String[] start = lines[0].split(" ");
            URI uri = URI.create(start[1]);
            Map<String, String> headers = new HashMap<>();
            // Each header line must contain a colon; the name is the part before the first one.
            // For a repeated name, the later line wins.
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                // Names are stored in lower case, and getHeader lowercases its argument, so header
                // lookups ignore case.
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
            }
            Map<String, String[]> params = new HashMap<>();
            // The raw query is split on & and then on the first = of each pair, with no
            // percent-decoding. "id=42" maps to {id: [42]}, "flag" maps to {flag: [""]}, and a
            // repeated name keeps only its last value.
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(kv[0], new String[] { kv.length > 1 ? kv[1] : "" });
                }
            }
            // A single stream shared by every getInputStream call, so the body can be read once.
            // isFinished turns true once no bytes remain.
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            ServletInputStream stream = new ServletInputStream() {
                public int read() { return in.read(); }
                public int read(byte[] b, int off, int len) { return in.read(b, off, len); }
                public boolean isFinished() { return in.available() == 0; }
                public boolean isReady() { return true; }
                public void setReadListener(ReadListener l) { }
            };
            // Per-request attribute storage, fresh for each envelope.
            Map<String, Object> attributes = new HashMap<>();
            return new APIRequestWrapper((HttpServletRequest) Proxy.newProxyInstance(HttpRequestProvider.class.getClassLoader(),
                    new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
                switch (m.getName()) {
                case "getMethod": return start[0];
                case "getRequestURI": return uri.getRawPath();
                case "getContextPath": return "";
                case "getQueryString": return uri.getRawQuery();
                case "getParameterMap": return params;
                // Every parameter array holds one value, so the first element is the whole value.
                case "getParameter": return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
                case "getHeader": return headers.get(((String) a[0]).toLowerCase());
                case "getHeaderNames": return java.util.Collections.enumeration(headers.keySet());
                // The Cookie header is split on "; " and each pair at its first "=", so every pair
                // must contain "=". "sid=ab12" becomes the cookie sid with value ab12. There are
                // no cookies when the header is absent.
                case "getCookies": return headers.containsKey("cookie") ? java.util.Arrays.stream(headers.get("cookie").split("; "))
                        .map(c -> new javax.servlet.http.Cookie(c.split("=", 2)[0], c.split("=", 2)[1])).toArray(javax.servlet.http.Cookie[]::new) : null;
                case "getContentType": return headers.get("content-type");
                // The length in bytes of the encoded body, not the character count of the text.
                case "getContentLength": return body.length;
                case "getContentLengthLong": return (long) body.length;
                case "getInputStream": return stream;
                // Every forwarded request reports the loopback address as its source.
                case "getRemoteAddr": return "127.0.0.1";
                case "getAttribute": return attributes.get(a[0]);
                case "setAttribute": attributes.put((String) a[0], a[1]); return null;
                case "removeAttribute": attributes.remove(a[0]); return null;
                // Unlisted methods return false for boolean, 0 for int and null otherwise, so
                // boolean and int callers get a value instead of an unboxing failure.
                default: return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
                }
            }));
        }
    }

    /** The uploaded files the service is handed with an error kept on them (a continue-onerror file rule). */
    static String keptErrors() {
        // Returns "" when the current request is not a SecurityRequestWrapper or carries no kept
        // errors, leaving the reply as plain "forwarded".
        StringBuilder kept = new StringBuilder();
        if (SecurityUtil.getCurrentRequest() instanceof SecurityRequestWrapper) {
            for (UploadedFileItem item : ((SecurityRequestWrapper) SecurityUtil.getCurrentRequest()).getUploadedFileItems()) {
                for (IAMSecurityException e : item.getSecurityExceptions()) {
                    // One entry is added per exception per file, for example ", extra evil.exe
                    // kept with" followed by that exception's error code.
                    kept.append(", ").append(item.getFieldName()).append(' ').append(item.getFileName()).append(" kept with ").append(e.getErrorCode());
                }
            }
        }
        return kept.toString();
    }

    /**
     * Sends exactly one reply and completes, which fits both the unary and the client-streaming
     * handlers.
     */
    static void answer(StreamObserver<DynamicMessage> out, String text) {
        out.onNext(DynamicMessage.newBuilder(reply).setField(reply.findFieldByName("message"), text).build());
        out.onCompleted();
    }

    /**
     * Blocks until the call ends. A non-OK status is caught and printed; any other exception
     * propagates out of main.
     */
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
        // The future is completed by the reply or by the error, whichever comes first; a later
        // complete on it is ignored.
        StreamObserver<DynamicMessage> requests = ClientCalls.asyncClientStreamingCall(channel.newCall(m, CallOptions.DEFAULT), new StreamObserver<DynamicMessage>() {
            public void onNext(DynamicMessage res) { result.complete("OK: " + res.getField(reply.findFieldByName("message"))); }
            // The cast assumes every error reaching the client is a StatusRuntimeException.
            public void onError(Throwable t) { StatusRuntimeException e = (StatusRuntimeException) t; result.complete(e.getStatus().getCode() + ": " + e.getStatus().getDescription()); }
            public void onCompleted() { }
        });
        for (int i = 1; i <= count; i++) {
            requests.onNext(hello("n" + i, 20 + i, "Pune"));
        }
        // The half-close is what makes the server's onCompleted build the reply, so it must come
        // after the last message.
        requests.onCompleted();
        // Waits at most 5 seconds; a TimeoutException propagates out of main.
        System.out.println(label + " -> " + result.get(5, TimeUnit.SECONDS));
    }

    /**
     * Every request carries one label entry, x-team=blue, added as a map-entry message because
     * labels is a repeated LabelsEntry field.
     */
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

    /**
     * Every method built here uses HelloRequest in and HelloReply out; only the name and call type
     * vary.
     */
    static MethodDescriptor<DynamicMessage, DynamicMessage> method(String name, MethodDescriptor.MethodType type) {
        return MethodDescriptor.<DynamicMessage, DynamicMessage>newBuilder().setType(type)
                .setFullMethodName(MethodDescriptor.generateFullMethodName("demo.v1.Greeter", name))
                .setRequestMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(request)))
                .setResponseMarshaller(ProtoUtils.marshaller(DynamicMessage.getDefaultInstance(reply))).build();
    }

    /**
     * typeName is set only when non-null, which the callers do only for message fields; repeated
     * selects LABEL_REPEATED and anything else LABEL_OPTIONAL.
     */
    static FieldDescriptorProto field(String name, int number, FieldDescriptorProto.Type type, String typeName, boolean repeated) {
        FieldDescriptorProto.Builder f = FieldDescriptorProto.newBuilder().setName(name).setNumber(number).setType(type)
                .setLabel(repeated ? FieldDescriptorProto.Label.LABEL_REPEATED : FieldDescriptorProto.Label.LABEL_OPTIONAL);
        return (typeName == null ? f : f.setTypeName(typeName)).build();
    }

    /** demo.v1: Address {string city}, HelloRequest {string name; int32 age; Address address; map<string,string> labels}, HelloReply {string message}. */
    static void buildDescriptors() throws Exception {
        FieldDescriptorProto.Type STRING = FieldDescriptorProto.Type.TYPE_STRING;
        FieldDescriptorProto.Type MESSAGE = FieldDescriptorProto.Type.TYPE_MESSAGE;
        // The map_entry option on the nested LabelsEntry makes labels a proto3 map. Type names are
        // fully qualified with a leading dot so they resolve within this one file.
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
                .addMessageType(DescriptorProto.newBuilder().setName("HttpEnvelope").addField(field("http", 1, STRING, null, false)))
                .build();
        // No dependencies are given, since every type referenced lives in this file; buildFrom
        // throws DescriptorValidationException if a reference does not resolve.
        FileDescriptor fd = FileDescriptor.buildFrom(file, new FileDescriptor[0]);
        // Looked up by simple name within the package demo.v1; a name not found would leave the
        // field null.
        request = fd.findMessageTypeByName("HelloRequest");
        reply = fd.findMessageTypeByName("HelloReply");
        envelope = fd.findMessageTypeByName("HttpEnvelope");
    }
}
