/*
 * Example: an embedded Tomcat 9 whose one web application puts the WAF filter
 * (com.zoho.security.plugin.servlet.WAFFilter) in front of a small echo servlet. The filter boots
 * the agent from zsec.properties: the file named by -Dzoho.security.zsec.properties, else
 * <webapp>/WEB-INF/zsec.properties. The echo servlet answers every request that passes the filter
 * with its method, path and parameters, and with the status a "status" parameter asks for (so a
 * response-phase firewall rule has an answer to look at), after the milliseconds a "sleep" parameter
 * asks for (so a request stays in flight, for the live rate-limit windows). Usage: WAFTomcatExample [port] (default 8080). When the
 * filter cannot start (missing or invalid zsec.properties) the example prints why and exits with 1.
 * WAFFilter leaves the agent's data-plane URLs (/zsec/..., /.well-known/api-catalog: the API security
 * documents, console and MCP endpoint) to the application; the echo servlet hands them to the
 * filter's isZSecDataPlaneRequest first, as an application does.
 */

import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.plugin.servlet.WAFFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

public final class WAFTomcatExample {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("waf-tomcat").toString());
        tomcat.setPort(port);
        tomcat.getConnector();

        Context context = tomcat.addContext("", null);
        WAFFilter waf = new WAFFilter();
        Tomcat.addServlet(context, "echo", new EchoServlet(waf));
        context.addServletMappingDecoded("/*", "echo", false);

        FilterDef filterDef = new FilterDef();
        filterDef.setFilterName("waf");
        filterDef.setFilter(waf);
        context.addFilterDef(filterDef);
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName("waf");
        filterMap.addURLPattern("/*");
        filterMap.setDispatcher(DispatcherType.REQUEST.name());
        filterMap.setDispatcher(DispatcherType.FORWARD.name());
        filterMap.setDispatcher(DispatcherType.INCLUDE.name());
        context.addFilterMap(filterMap);

        tomcat.start();
        if (context.getState() != LifecycleState.STARTED) {
            System.err.println("The web application did not start: the WAF filter failed to initialise (see the log above).");
            tomcat.stop();
            tomcat.destroy();
            System.exit(1);
        }
        System.out.println("WAF example listening on http://localhost:" + tomcat.getConnector().getLocalPort() + "/");
        tomcat.getServer().await();
    }

    /**
     * Answers with the request's method, path and parameters, one per line, and the status named
     * by the "status" parameter (200 without it). The agent's data-plane URLs are answered by the
     * agent instead.
     */
    static final class EchoServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;
        private final transient WAFFilter waf;

        EchoServlet(WAFFilter waf) {
            this.waf = waf;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // The request that passed WAFFilter is its HttpAPIDefinition wrapper.
            if (request instanceof HttpAPIDefinition && waf.isZSecDataPlaneRequest((HttpAPIDefinition) request)) {
                return;
            }
            response.setContentType("text/plain");
            if (request.getParameter("status") != null) {
                response.setStatus(Integer.parseInt(request.getParameter("status")));
            }
            if (request.getParameter("sleep") != null) {
                try {
                    Thread.sleep(Long.parseLong(request.getParameter("sleep")));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            PrintWriter out = response.getWriter();
            out.println(request.getMethod() + " " + request.getRequestURI());
            Map<String, String[]> parameters = new TreeMap<>(request.getParameterMap());
            for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
                out.println(parameter.getKey() + "=" + String.join(",", parameter.getValue()));
            }
        }
    }
}
