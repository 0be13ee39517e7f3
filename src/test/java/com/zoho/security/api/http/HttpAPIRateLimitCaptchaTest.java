package com.zoho.security.api.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.captcha.CaptchaManager;
import com.zoho.security.plugin.servlet.WAFFilter;
import com.zoho.security.util.ConfigLocationUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * The ROLLING rate-limit rule with a captcha lock of the example captcha build configuration
 * ("hello-captcha": 3 requests per 60 s on /hello, profile "login"), enforced by WAFFilter in
 * embedded Tomcat 9. The test reads a challenge's text from the captcha manager's store, as a
 * person reads it from the image.
 */
class HttpAPIRateLimitCaptchaTest {

	private static Tomcat tomcat;
	private static String base;
	private static WAFFilter waf;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		Path dir = Files.createTempDirectory("rate-limit-captcha-test");
		Path zsec = Files.writeString(dir.resolve("zsec.properties"), "zoho.security.app.name=demo\nzoho.security.portal.id=1\n"
				+ "zoho.security.agent.mode=OFFLINE\nzoho.security.remote.db.location=${home}/zsec-rate-limit-captcha-test\n"
				+ "zoho.security.build.config.location=" + Path.of("examples/tomcat/build-config-captcha").toAbsolutePath() + "\n");
		System.setProperty(ConfigLocationUtil.ZSEC_PROPERTIES_FILE_PROPERTY, zsec.toString());
		tomcat = new Tomcat();
		tomcat.setBaseDir(dir.toString());
		tomcat.setPort(0);
		tomcat.getConnector();
		Context context = tomcat.addContext("", null);
		waf = new WAFFilter();
		Tomcat.addServlet(context, "app", new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				if (!(request instanceof HttpAPIDefinition && waf.isZSecDataPlaneRequest((HttpAPIDefinition) request))) {
					response.getWriter().print("app");
				}
			}
		});
		context.addServletMappingDecoded("/*", "app", false);
		FilterDef filterDef = new FilterDef();
		filterDef.setFilterName("waf");
		filterDef.setFilter(waf);
		context.addFilterDef(filterDef);
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName("waf");
		filterMap.addURLPattern("/*");
		filterMap.setDispatcher(DispatcherType.REQUEST.name());
		context.addFilterMap(filterMap);
		tomcat.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort();
	}

	@AfterAll
	static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		System.clearProperty(ConfigLocationUtil.ZSEC_PROPERTIES_FILE_PROPERTY);
	}

	@Test
	void aLockedClientPassesWithTheTokenOfASolvedChallengeOnce() throws Exception {
		for (int i = 0; i < 3; i++) {
			assertEquals(200, get("/hello").statusCode());
		}
		String token = refusedWithToken(get("/hello"));

		// an unsolved, a wrongly answered or another profile's solved challenge does not lift the lock
		assertEquals(token, refusedWithToken(get("/hello?captcha_token=" + token)));
		String wrong = get("/zwaf/captcha/createChallenge?captcha_profile=login").body();
		assertEquals(403, get("/zwaf/captcha/challenge?captcha_token=" + wrong + "&captcha_text=nope").statusCode());
		assertEquals(token, refusedWithToken(get("/hello?captcha_token=" + wrong)));
		String otherProfile = get("/zwaf/captcha/createChallenge?captcha_profile=default").body();
		assertEquals(200, get("/zwaf/captcha/challenge?captcha_token=" + otherProfile + "&captcha_text=" + answerOf(otherProfile)).statusCode());
		assertEquals(token, refusedWithToken(get("/hello?captcha_token=" + otherProfile)));

		HttpResponse<String> answered = get("/zwaf/captcha/challenge?captcha_token=" + token + "&captcha_text=" + answerOf(token));
		assertEquals("PASSED", answered.body());
		assertEquals(200, get("/hello?captcha_token=" + token).statusCode());
		// the challenge is redeemed, and the window still holds three requests: a new challenge
		assertNotEquals(token, refusedWithToken(get("/hello?captcha_token=" + token)));
	}

	private static String refusedWithToken(HttpResponse<String> response) {
		assertEquals(500, response.statusCode());
		assertTrue(response.body().contains("APIValidationException") && response.body().contains("rate limit"), response.body());
		String token = response.headers().firstValue(HttpAPIValidator.CAPTCHA_TOKEN_HEADER).orElse(null);
		assertNotNull(token);
		return token;
	}

	/**
	 * The text of the token's challenge, from the manager's store (package-private there).
	 */
	private static String answerOf(String token) throws Exception {
		CaptchaManager manager = waf.getAgentBroker().getCaptchaManager();
		Object store = invoke(manager, "getCaptchaStore");
		Object entry = invoke(store, "getIssued", invoke(manager, "challengeIdOf", token));
		return (String) invoke(entry, "getText");
	}

	private static Object invoke(Object target, String name, Object... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method method = target.getClass().getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(target, args);
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
