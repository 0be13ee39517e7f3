package com.zoho.security.captcha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.security.api.http.HttpAPIValidator;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.captcha.error.CaptchaErrorCode;
import com.zoho.security.captcha.error.CaptchaException;
import com.zoho.security.plugin.servlet.WAFFilter;
import com.zoho.security.plugin.servlet.WAFTomcatServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * The captcha URLs in embedded Tomcat 9: WAFFilter boots an OFFLINE agent (in memory) on the
 * example captcha build configuration, and the servlet hands the data-plane URLs to the filter's
 * isZSecDataPlaneRequest, as WAFTomcatExample does; its /hello rate-limit rule offers a captcha
 * instead of a lock. The test reads a challenge's text from the manager's store, as a person reads
 * it from the image.
 */
class CaptchaTomcatCycleTest {

	private static WAFTomcatServer server;
	private static String base;
	private static WAFFilter waf;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	static void start() throws Exception {
		server = new WAFTomcatServer(Path.of("examples/tomcat/build-config-captcha"), "zsec-captcha-test");
		waf = server.waf;
		base = server.servlet("/*", new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				if (!(request instanceof HttpAPIDefinition && waf.isZSecDataPlaneRequest((HttpAPIDefinition) request))) {
					response.getWriter().print("app");
				}
			}
		}).start(DispatcherType.REQUEST).base();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void challengeIsShownAnsweredAndRedeemedOnce() throws Exception {
		HttpResponse<String> created = get("/zwaf/captcha/createChallenge?captcha_profile=login");
		assertEquals(200, created.statusCode());
		String token = created.body();

		HttpResponse<byte[]> image = CLIENT.send(HttpRequest.newBuilder(URI.create(base + "/zwaf/captcha/challenge?captcha_token=" + token)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, image.statusCode());
		assertTrue(image.headers().firstValue("Content-Type").orElse("").startsWith("image/png"));
		assertNotNull(ImageIO.read(new ByteArrayInputStream(image.body())));

		CaptchaManager manager = waf.getAgentBroker().getCaptchaManager();
		String text = manager.getCaptchaStore().getIssued(manager.challengeIdOf(token)).getText();
		assertEquals(5, text.length()); // the login profile's TEXT_LENGTH

		HttpResponse<String> answered = post("/zwaf/captcha/challenge", "captcha_token=" + enc(token) + "&captcha_text=" + enc(text.toLowerCase()));
		assertEquals(200, answered.statusCode());
		assertEquals("PASSED", answered.body());
		// one answer only
		assertEquals(400, post("/zwaf/captcha/challenge", "captcha_token=" + enc(token) + "&captcha_text=" + enc(text)).statusCode());

		// a passed challenge is redeemed once (how a rate-limit lock is lifted)
		CaptchaChallenge challenge = manager.getCaptchaChallenge(token);
		assertTrue(challenge.isPassed());
		assertEquals("login", challenge.getChallengeProfileName());
		assertEquals(CaptchaErrorCode.CAPTCHA_CHALLENGE_EXPIRED,
				assertThrows(CaptchaException.class, () -> manager.getCaptchaChallenge(token)).getErrorCode());
	}

	@Test
	void wrongAnswerAndReportEndTheChallenge() throws Exception {
		String token = get("/zwaf/captcha/createChallenge").body();
		HttpResponse<String> wrong = get("/zwaf/captcha/challenge?captcha_token=" + token + "&captcha_text=nope");
		assertEquals(403, wrong.statusCode());
		assertEquals("FAILED", wrong.body());
		assertEquals(400, get("/zwaf/captcha/challenge?captcha_token=" + token).statusCode());

		String reported = get("/zwaf/captcha/createChallenge?captcha_profile=login").body();
		HttpResponse<String> report = get("/zwaf/captcha/reportChallenge?captcha_token=" + reported + "&captcha_report_reason=UNREADABLE");
		assertEquals(200, report.statusCode());
		// the reported challenge is gone; the answer is a token of a new one of the same profile
		assertEquals(400, get("/zwaf/captcha/challenge?captcha_token=" + reported).statusCode());
		assertNotEquals(reported, report.body());
		assertEquals(200, get("/zwaf/captcha/challenge?captcha_token=" + report.body()).statusCode());
		assertFalse(waf.getAgentBroker().getCaptchaManager().getCaptchaChallenge(report.body()).isPassed());

		assertEquals(400, get("/zwaf/captcha/createChallenge?captcha_profile=unknown").statusCode());
		assertEquals(400, get("/zwaf/captcha/reportChallenge?captcha_token=" + report.body() + "&captcha_report_reason=BORED").statusCode());
	}

	@Test
	void aRateLimitedClientPassesWithTheTokenOfASolvedChallengeOnce() throws Exception {
		// the example's ROLLING rule "hello-captcha": 3 requests per 60 s on /hello, profile "login"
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

		assertEquals("PASSED", get("/zwaf/captcha/challenge?captcha_token=" + token + "&captcha_text=" + answerOf(token)).body());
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

	/** The text of the token's challenge, as a person reads it from the image. */
	private static String answerOf(String token) throws Exception {
		CaptchaManager manager = waf.getAgentBroker().getCaptchaManager();
		return manager.getCaptchaStore().getIssued(manager.challengeIdOf(token)).getText();
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> post(String path, String form) throws Exception {
		return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String enc(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
