/*
 * Example: an embedded Jetty 11 (jakarta.servlet 5) whose one web application puts the Jakarta WAF
 * filter (com.zoho.security.plugin.jakarta.servlet.JakartaWAFFilter) in front of a small echo
 * servlet; the Jakarta twin of examples/tomcat/WAFTomcatExample.java, with the same configuration.
 * The filter boots the agent from the zsec.properties file named by
 * -Dzoho.security.zsec.properties. The echo servlet answers every request that passes the filter
 * with its method, path and parameters. Usage: JakartaWAFExample [port] (default 8080). When the
 * filter cannot start (missing or invalid zsec.properties) the example prints why and exits with 1.
 */

import com.zoho.security.plugin.jakarta.servlet.JakartaWAFFilter;

import java.io.IOException;
import java.io.PrintWriter;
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

public final class JakartaWAFExample {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Server server = new Server(port);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new EchoServlet()), "/*");
        context.addFilter(new FilterHolder(new JakartaWAFFilter()), "/*",
                EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD, DispatcherType.INCLUDE));
        server.setHandler(context);

        try {
            server.start();
        } catch (Exception e) {
            System.err.println("The web application did not start: the WAF filter failed to initialise: " + e.getMessage());
            server.stop();
            System.exit(1);
        }
        System.out.println("Jakarta WAF example listening on http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/");
        server.join();
    }

    /**
     * Answers with the request's method, path and parameters, one per line.
     */
    static final class EchoServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            out.println(request.getMethod() + " " + request.getRequestURI());
            Map<String, String[]> parameters = new TreeMap<>(request.getParameterMap());
            for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
                out.println(parameter.getKey() + "=" + String.join(",", parameter.getValue()));
            }
        }
    }
}
