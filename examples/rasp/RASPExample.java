/*
 * Example of the RASP checks: an embedded Tomcat 9 whose web application puts the WAF filter
 * (com.zoho.security.plugin.servlet.WAFFilter) in front of a servlet that does four sensitive
 * things with request values, each through its lib wrapper (see README.md):
 *   /fetch[?url=U]   an outgoing HTTP call (HttpRequestAccess): to U, or to this server's /hello
 *   /user?name=N     an SQL query on an in-memory H2 database, N pasted into the SQL (DBAccess)
 *   /file?name=N     reads file N from the example's files folder (DiskFileAccess)
 *   /eval?field=F    evaluates the OGNL expression "user." + F (OgnlCall); the evaluation itself
 *                    needs OGNL (ognl:ognl) on the classpath, the check does not
 *   /space[?tenant=T] reads the data space of tenant T, by default the signed-in user's own
 *                    (SASDataSpaceAccess); the example has no sign-in: every request is alice's of
 *                    tenant acme
 * The RASP policies come from the build configuration that zsec.properties names: with
 * examples/rasp/zsec.properties they block (the servlet answers 403 with the error code), with
 * examples/rasp/zsec-event.properties they only record the attack (logged by RASPValidator) and
 * the call goes on. Usage: RASPExample [port] (default 8082).
 */

import com.zoho.security.core.http.HttpRequest;
import com.zoho.security.core.type.DiskFileItem;
import com.zoho.security.core.type.def.DiskFileDefinition;
import com.zoho.security.lib.dbaccess.DBAccess;
import com.zoho.security.lib.fileaccess.DiskFileAccess;
import com.zoho.security.lib.ognl.OgnlCall;
import com.zoho.security.lib.sas.SASDataSpaceAccess;
import com.zoho.security.lib.urlconnection.HttpRequestAccess;
import com.zoho.security.lib.urlconnection.HttpURLConnectionResponse;
import com.zoho.security.plugin.servlet.WAFFilter;
import com.zoho.security.rasp.error.RASPException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

public final class RASPExample {

    private static final String DB_URL = "jdbc:h2:mem:rasp;DB_CLOSE_DELAY=-1";
    private static final String SIGNED_IN_TENANT = "acme";
    private static final Map<String, String> DATA_SPACES = Map.of("acme", "invoices 1001, 1002", "globex", "invoices 2001");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        Path work = Files.createTempDirectory("waf-rasp");
        Path files = Files.createDirectories(work.resolve("files"));
        Files.writeString(files.resolve("readme.txt"), "public file\n");
        Files.writeString(work.resolve("secret.txt"), "secret outside the files folder\n");
        try (Connection connection = DriverManager.getConnection(DB_URL); Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE users(id INT PRIMARY KEY, name VARCHAR(50))");
            statement.execute("INSERT INTO users VALUES (1, 'alice'), (2, 'bob')");
        }

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(work.resolve("tomcat").toString());
        tomcat.setPort(port);
        tomcat.getConnector();
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "app", new AppServlet(port, files.toFile()));
        context.addServletMappingDecoded("/*", "app", false);
        FilterDef filterDef = new FilterDef();
        filterDef.setFilterName("waf");
        filterDef.setFilter(new WAFFilter());
        context.addFilterDef(filterDef);
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName("waf");
        filterMap.addURLPattern("/*");
        filterMap.setDispatcher(DispatcherType.REQUEST.name());
        context.addFilterMap(filterMap);

        tomcat.start();
        if (context.getState() != LifecycleState.STARTED) {
            System.err.println("The web application did not start: the WAF filter failed to initialise (see the log above).");
            tomcat.stop();
            tomcat.destroy();
            System.exit(1);
        }
        System.out.println("RASP example listening on http://localhost:" + port + "/ (files folder " + files + ")");
        tomcat.getServer().await();
    }

    static final class AppServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;
        private final int port;
        private final File filesFolder;

        AppServlet(int port, File filesFolder) {
            this.port = port;
            this.filesFolder = filesFolder;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            try {
                switch (request.getPathInfo() == null ? request.getServletPath() : request.getServletPath() + request.getPathInfo()) {
                    case "/hello":
                        out.println("hello");
                        break;
                    case "/fetch":
                        String url = request.getParameter("url");
                        out.println(fetch(url != null ? url : "http://localhost:" + port + "/hello"));
                        break;
                    case "/user":
                        out.println(findUser(request.getParameter("name")));
                        break;
                    case "/file":
                        out.println(readFile(request.getParameter("name")));
                        break;
                    case "/eval":
                        out.println(evaluate("user." + request.getParameter("field")));
                        break;
                    case "/space":
                        String tenant = request.getParameter("tenant");
                        out.println(readDataSpace(tenant != null ? tenant : SIGNED_IN_TENANT));
                        break;
                    default:
                        response.setStatus(404);
                        out.println("not found");
                }
            } catch (RASPException e) {
                response.setStatus(403);
                out.println("refused: " + e.getErrorCode().getLocalizedMessage() + " (" + e.getMessage() + ")");
            } catch (Exception e) {
                response.setStatus(500);
                out.println("failed: " + e);
            }
        }

        private String fetch(String url) throws Exception {
            URL target = new URL(url);
            HttpRequest outgoing = new HttpRequest();
            outgoing.setURL(url);
            outgoing.setScheme(target.getProtocol());
            outgoing.setServerName(target.getHost());
            outgoing.setServerPort(target.getPort() != -1 ? target.getPort() : target.getDefaultPort());
            outgoing.setUri(target.getPath());
            outgoing.setMethod("GET");
            HttpRequestAccess access = new HttpRequestAccess(outgoing);
            access.before();
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            try {
                int status = connection.getResponseCode();
                outgoing.setResponse(new HttpURLConnectionResponse(connection));
                access.after();
                try (InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    return "fetched " + url + ": " + status + " " + (body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8).trim());
                }
            } catch (UnknownHostException e) {
                access.error(e);
                throw e;
            } finally {
                connection.disconnect();
            }
        }

        private String findUser(String name) throws Exception {
            String sql = "SELECT id, name FROM users WHERE name = '" + name + "'";
            DBAccess access = new DBAccess(sql);
            access.before();
            StringBuilder rows = new StringBuilder("query " + sql + ":");
            try (Connection connection = DriverManager.getConnection(DB_URL); Statement statement = connection.createStatement();
                    ResultSet resultSet = statement.executeQuery(sql)) {
                while (resultSet.next()) {
                    rows.append(' ').append(resultSet.getInt(1)).append('=').append(resultSet.getString(2));
                }
                access.after();
            } catch (Exception e) {
                access.error(e);
                throw e;
            }
            return rows.toString();
        }

        private String readFile(String name) throws Exception {
            File file = new File(filesFolder.getPath() + File.separator + name);
            DiskFileAccess access = new DiskFileAccess(new DiskFileItem(file, DiskFileDefinition.ACCESS_TYPE.READ));
            access.before();
            String content = Files.readString(file.toPath()).trim();
            access.after();
            return "file " + name + ": " + content;
        }

        /**
         * SASDataSpaceAccess's constructor is protected: an application wraps the data space in a
         * subclass (an anonymous one here) and checks it with before() ahead of the read.
         */
        private String readDataSpace(String tenant) throws Exception {
            SASDataSpaceAccess access = new SASDataSpaceAccess(tenant) {
            };
            access.before();
            String content = DATA_SPACES.getOrDefault(tenant, "none");
            access.after();
            return "data space " + tenant + ": " + content;
        }

        /**
         * The expression is checked through OgnlCall, then evaluated with OGNL on a root object
         * holding a user map, when OGNL is on the classpath.
         */
        private String evaluate(String expression) throws Exception {
            OgnlCall call = new OgnlCall(expression);
            call.before();
            Class<?> ognl;
            try {
                ognl = Class.forName("ognl.Ognl");
            } catch (ClassNotFoundException e) {
                return "expression " + expression + " let through by RASP; not evaluated: OGNL (ognl:ognl) is not on the classpath";
            }
            Method getValue = ognl.getMethod("getValue", String.class, Object.class);
            Object value = getValue.invoke(null, expression, Map.of("user", Map.of("name", "alice", "id", 1)));
            call.after();
            return "expression " + expression + " = " + value;
        }
    }
}
