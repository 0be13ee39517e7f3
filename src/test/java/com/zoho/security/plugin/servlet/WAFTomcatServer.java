package com.zoho.security.plugin.servlet;

import com.zoho.security.util.ConfigLocationUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.DispatcherType;
import javax.servlet.Servlet;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

/*
 * Embedded Tomcat 9 on a free port with WAFFilter on /* in front of the tests' servlets; the
 * filter's agent boots OFFLINE (app demo, portal 1) from a fresh zsec.properties on the given build
 * configuration, named to it until close.
 */
public final class WAFTomcatServer implements AutoCloseable {

	public final WAFFilter waf = new WAFFilter();
	public final Context context;
	private final Tomcat tomcat = new Tomcat();
	private String base;

	/**
	 * @param dbName the agent's remote DB folder under the home directory
	 * @param extraProperties further zsec.properties lines
	 */
	public WAFTomcatServer(Path buildConfig, String dbName, String... extraProperties) throws Exception {
		Path dir = Files.createTempDirectory(dbName);
		Path zsec = Files.writeString(dir.resolve("zsec.properties"), "zoho.security.app.name=demo\nzoho.security.portal.id=1\n"
				+ "zoho.security.agent.mode=OFFLINE\n" + String.join("", extraProperties)
				+ "zoho.security.remote.db.location=${home}/" + dbName + "\n"
				+ "zoho.security.build.config.location=" + buildConfig.toAbsolutePath() + "\n");
		System.setProperty(ConfigLocationUtil.ZSEC_PROPERTIES_FILE_PROPERTY, zsec.toString());
		tomcat.setBaseDir(dir.toString());
		tomcat.setPort(0);
		tomcat.getConnector();
		context = tomcat.addContext("", null);
	}

	/** Maps the servlet to the URL pattern (which also names it). */
	public WAFTomcatServer servlet(String pattern, Servlet servlet) {
		Tomcat.addServlet(context, pattern, servlet);
		context.addServletMappingDecoded(pattern, pattern, false);
		return this;
	}

	/** Maps WAFFilter on /* for the dispatchers (none: the container's default, REQUEST) and starts. */
	public WAFTomcatServer start(DispatcherType... dispatchers) throws LifecycleException {
		FilterDef filterDef = new FilterDef();
		filterDef.setFilterName("waf");
		filterDef.setFilter(waf);
		context.addFilterDef(filterDef);
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName("waf");
		filterMap.addURLPattern("/*");
		for (DispatcherType dispatcher : dispatchers) {
			filterMap.setDispatcher(dispatcher.name());
		}
		context.addFilterMap(filterMap);
		tomcat.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
		return this;
	}

	/** @return http://localhost:port */
	public String base() {
		return base;
	}

	@Override
	public void close() throws LifecycleException {
		tomcat.stop();
		tomcat.destroy();
		System.clearProperty(ConfigLocationUtil.ZSEC_PROPERTIES_FILE_PROPERTY);
	}
}
