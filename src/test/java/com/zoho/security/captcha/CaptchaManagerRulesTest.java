/*
 * Runs CaptchaManager directly over a CaptchaStore to check how tokens open under the configured
 * encryption key, how expired challenges are dropped when the pool is refreshed, how the pool is
 * filled per profile, and when the agent broker gets a manager at all. manager() builds the
 * configuration from inline JSON holding one key and a login profile, and failure() returns the
 * error code of an expected CaptchaException. The first test gives the store the JUnit temp
 * directory so the prepared image can be counted on disk; the second gives it null.
 */
package com.zoho.security.captcha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.WAFAgentBootConfigurationImpl;
import com.zoho.security.captcha.config.CaptchaConfigurationSchema;
import com.zoho.security.captcha.constants.CaptchaConstants.CAPTCHA_STATUS;
import com.zoho.security.captcha.error.CaptchaErrorCode;
import com.zoho.security.captcha.error.CaptchaException;
import com.zoho.security.config.ConfigData;
import com.zoho.security.util.format.JSONDataFormat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class CaptchaManagerRulesTest {

	@TempDir
	Path dir;

	/**
	 * The key is pasted into the JSON text as is, so it must not contain a quote; the login
	 * profile sets a text length of 4 and an expiry of 60 seconds.
	 */
	private static CaptchaManager manager(CaptchaStore store, String key) throws Exception {
		JSONObject config = new JSONObject("{\"CONFIGURATION\":[{\"NAME\":\"zoho.security.captcha.challenge.token.encryption.key\",\"VALUE\":\"" + key + "\"}],"
				+ "\"CHALLENGE_PROFILE\":[{\"NAME\":\"login\",\"TEXT_LENGTH\":4,\"EXPIRY_SECONDS\":60}]}");
		return new CaptchaManager(store, new CaptchaConfiguration(ConfigData.from(new JSONDataFormat(config), CaptchaConfigurationSchema.CONFIG_SCHEMA)));
	}

	/**
	 * Casts the error code to CaptchaErrorCode, so an exception carrying another code type fails
	 * with ClassCastException.
	 */
	private static CaptchaErrorCode failure(Executable call) {
		return (CaptchaErrorCode) assertThrows(CaptchaException.class, call).getErrorCode();
	}

	@Test
	void tokensOpenOnlyUnalteredAndUnderTheirKey() throws Exception {
		CaptchaStore store = new CaptchaStore(dir.toFile());
		CaptchaManager manager = manager(store, "key-one");
		String token = manager.generateCaptchaChallenge("login");
		CaptchaChallenge challenge = manager.getCaptchaChallenge(token);
		assertEquals("login", challenge.getChallengeProfileName());
		assertEquals(CAPTCHA_STATUS.CHALLENGED, challenge.getStatus());
		// the prepared image lies in the pool directory
		assertEquals(1, dir.toFile().list().length);

		char[] altered = token.toCharArray();
		// Swaps the character at index 20 for another letter (A becomes B, anything else becomes
		// A), so the altered token always differs from the original; the token must be longer than
		// 20 characters.
		altered[20] = altered[20] == 'A' ? 'B' : 'A';
		assertEquals(CaptchaErrorCode.INVALID_CAPTCHA_TOKEN, failure(() -> manager.getCaptchaChallenge(new String(altered))));
		assertEquals(CaptchaErrorCode.INVALID_CAPTCHA_TOKEN, failure(() -> manager.getCaptchaChallenge("not-a-token")));
		// a manager rebuilt with another key (the key changed) refuses the old tokens, same store or not
		assertEquals(CaptchaErrorCode.INVALID_CAPTCHA_TOKEN, failure(() -> manager(store, "key-two").getCaptchaChallenge(token)));
		// A new manager with the original key opens the same token, so what opens a token is the
		// key and the store, not the manager instance.
		assertEquals(CAPTCHA_STATUS.CHALLENGED, manager(store, "key-one").getCaptchaChallenge(token).getStatus());
		// signup is not among the configured profiles.
		assertEquals(CaptchaErrorCode.INVALID_CHALLENGE_PROFILE, failure(() -> manager.generateCaptchaChallenge("signup")));
	}

	@Test
	void expiredChallengesAreRefusedAndRemoved() throws Exception {
		CaptchaStore store = new CaptchaStore(null);
		CaptchaManager manager = manager(store, "k");
		String token = manager.generateCaptchaChallenge("login");
		String kept = manager.generateCaptchaChallenge("login");
		// time is up for the first challenge
		store.putIssued(store.getIssued(manager.challengeIdOf(token)), System.currentTimeMillis() - 1);
		// The first challenge was put back with a time just before now, so refreshPool removes it
		// and the kept challenge is the only issued one left.
		manager.refreshPool();
		assertEquals(1, store.getIssuedCount());
		// A token whose challenge was removed is answered with CAPTCHA_CHALLENGE_EXPIRED, not
		// INVALID_CAPTCHA_TOKEN.
		assertEquals(CaptchaErrorCode.CAPTCHA_CHALLENGE_EXPIRED, failure(() -> manager.getCaptchaChallenge(token)));
		assertFalse(manager.getCaptchaChallenge(kept).isPassed());

		// the pool filler prepares challenges for every profile ("default" and "login")
		manager.fillPool();
		// fillPool brings both the login profile and default to 10 prepared challenges, although
		// the JSON declares only login; issuing one login challenge takes it from the pool, so 10
		// becomes 9.
		assertEquals(10, store.getPoolSize("login"));
		assertEquals(10, store.getPoolSize("default"));
		manager.generateCaptchaChallenge("login");
		assertEquals(9, store.getPoolSize("login"));
	}

	@Test
	void bypassOrNoCaptchaSectionLeavesTheBrokerWithoutManager() throws Exception {
		String zsec = "zoho.security.app.name=demo\nzoho.security.portal.id=1\nzoho.security.agent.mode=OFFLINE\n"
				+ "zoho.security.remote.db.location=${home}/zsec-captcha-test\nzoho.security.build.config.location=";
		String captchaConfig = Path.of("examples/tomcat/build-config-captcha").toAbsolutePath().toString();
		// The captcha example configuration gets a manager; with the bypass property set, or with
		// the plain example that has no captcha section, the broker has none.
		assertNotNull(broker(zsec + captchaConfig + "\n").getCaptchaManager());
		assertNull(broker(zsec + captchaConfig + "\nzoho.security.captcha.bypass.enable=true\n").getCaptchaManager());
		assertNull(broker(zsec + Path.of("examples/tomcat/build-config").toAbsolutePath() + "\n").getCaptchaManager());
	}

	private AgentBroker broker(String properties) throws Exception {
		// Each call writes a new properties file in the JUnit directory, so the three cases never
		// share a file.
		Path file = Files.writeString(Files.createTempFile(dir, "zsec", ".properties"), properties);
		return new AgentBroker(new WAFAgentBootConfigurationImpl(file.toString()));
	}
}
