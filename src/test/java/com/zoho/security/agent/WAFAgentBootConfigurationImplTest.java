/*
 * Checks that the agent's boot configuration loader reads a properties file, fills unset settings
 * with defaults, and rejects each bad or missing setting with its own error code. Every case goes
 * through `write`, which puts its text in a fresh file under the JUnit temporary directory. The
 * constructor then receives that file's path, so cases never share a file. The constructor is the
 * only entry point exercised, and it either yields a usable configuration or throws
 * `WAFAgentInitialisationException`.
 */
package com.zoho.security.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.security.agent.error.WAFAgentInitialisationException;
import com.zoho.security.agent.error.WAFAgentInitialisationException.WAFAgentInitialisationErrorCode;
import com.zoho.security.util.constant.AgentBootConfigurationConstant.ZSEC_AGENT_MODE_VALUE;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WAFAgentBootConfigurationImplTest {

	/**
	 * The four settings the passing case needs; each failing case removes, replaces or appends
	 * exactly one line of this text, so only one setting is wrong at a time.
	 */
	static final String VALID = "zoho.security.app.name=demo\nzoho.security.portal.id=1\nzoho.security.agent.mode=OFFLINE\n"
			+ "zoho.security.remote.db.location=${home}/zsec-test\n";

	/**
	 * JUnit creates a new directory before each test and deletes it afterwards, so files from one
	 * test never reach another.
	 */
	@TempDir
	Path dir;

	@Test
	void offlineSettingsLoadWithDefaults() throws Exception {
		// Only app name, portal id, mode and cache location are given, so the port 8080, the
		// heartbeat 300000 and the flags checked below come from the loader's defaults.
		WAFAgentBootConfigurationImpl config = new WAFAgentBootConfigurationImpl(write("ok", VALID).toString());
		assertEquals("demo", config.getAppName());
		assertEquals(ZSEC_AGENT_MODE_VALUE.OFFLINE, config.getAgentMode());
		assertEquals(8080, config.getAgentPort());
		assertEquals(300000L, config.getHeartBeatIntervalTime());
		assertTrue(config.isAgentOfflineMode());
		assertFalse(config.isAgentFileAccessEnabled());
		assertTrue(config.isHttpFWModuleEnabled());
	}

	@Test
	void invalidSettingsStopWithTheirError() throws Exception {
		// `LinkedHashMap` keeps insertion order, so case files are numbered in the order listed;
		// keys are whole file contents, values the code each must raise.
		Map<String, WAFAgentInitialisationErrorCode> cases = new LinkedHashMap<>();
		cases.put(VALID.replace("zoho.security.app.name=demo\n", ""), WAFAgentInitialisationErrorCode.APP_NOT_CONFIGURED);
		cases.put(VALID.replace("zoho.security.portal.id=1\n", ""), WAFAgentInitialisationErrorCode.PORTAL_NOT_CONFIGURED);
		// The lower-case `offline` is refused, so the mode value is matched with its case.
		cases.put(VALID.replace("OFFLINE", "offline"), WAFAgentInitialisationErrorCode.INVALID_AGENT_MODE);
		cases.put(VALID.replace("OFFLINE", "ONLINE"), WAFAgentInitialisationErrorCode.INVALID_AGENT_MODE);
		// Replacing the `${home}` placeholder with a literal `/var` path is refused.
		cases.put(VALID.replace("${home}", "/var"), WAFAgentInitialisationErrorCode.INVALID_AGENT_CACHE_LOCATION);
		// 5000 and 3600001 are both refused, while the default 300000 loads, so both lie outside
		// the accepted interval.
		cases.put(VALID + "zoho.security.heartbeat.interval=5000\n", WAFAgentInitialisationErrorCode.INVALID_AGENT_HEART_BEAT_INTERVAL_TIME);
		cases.put(VALID + "zoho.security.heartbeat.interval=3600001\n", WAFAgentInitialisationErrorCode.INVALID_AGENT_HEART_BEAT_INTERVAL_TIME);
		int i = 0;
		for (Map.Entry<String, WAFAgentInitialisationErrorCode> c : cases.entrySet()) {
			// Post-increment uses the old value, giving `case0`, `case1` and so on.
			Path file = write("case" + i++, c.getKey());
			WAFAgentInitialisationException e = assertThrows(WAFAgentInitialisationException.class, () -> new WAFAgentBootConfigurationImpl(file.toString()));
			// The file content is the failure message, so a wrong code shows which input produced
			// it.
			assertEquals(c.getValue(), e.getErrorCode(), c.getKey());
		}
		// A path never written gives the missing-file code rather than a parse or validation
		// error.
		WAFAgentInitialisationException missing = assertThrows(WAFAgentInitialisationException.class,
				() -> new WAFAgentBootConfigurationImpl(dir.resolve("absent.properties").toString()));
		assertEquals(WAFAgentInitialisationErrorCode.BOOT_CONFIGURATION_NOT_EXISTS, missing.getErrorCode());
	}

	private Path write(String name, String content) throws Exception {
		// `Files.writeString` creates or truncates the file, writes UTF-8 and returns the same
		// path.
		return Files.writeString(dir.resolve(name + ".properties"), content);
	}
}
