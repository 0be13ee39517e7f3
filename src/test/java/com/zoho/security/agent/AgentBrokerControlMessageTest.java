/*
 * Feeds control messages to an AgentBroker through handleWAFScopedUrl, with the broker built from
 * the valid properties of WAFAgentBootConfigurationImplTest. A CLEAR_CONFIG for service "demo"
 * returns TRUE, swaps in a new current configuration and is recorded on the heartbeat with status
 * TRUE. The plain command and the JSON form {"command":...} are both accepted. A message for
 * another service, a null message or an unknown command returns null, and an unknown command also
 * sets the heartbeat status to FALSE.
 */
package com.zoho.security.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zoho.security.agent.config.WAFConfiguration;
import com.zoho.security.util.constant.AppConstant.AGENT_SCOPED_URLS;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentBrokerControlMessageTest {

	@TempDir
	Path dir;

	@Test
	void controlMessagesRunOnlyForThisServiceAndAreRecorded() throws Exception {
		Path zsec = Files.writeString(dir.resolve("zsec.properties"), WAFAgentBootConfigurationImplTest.VALID);
		AgentBroker broker = new AgentBroker(new WAFAgentBootConfigurationImpl(zsec.toString()));
		// The heartbeat is read once and checked after each message, so its fields reflect the
		// latest control message handled.
		WAFAgentHeartBeat heartBeat = broker.getAgentStateManager().getHeartBeat();
		WAFConfiguration before = broker.getCurrentConfig();

		assertEquals(Boolean.TRUE, broker.handleWAFScopedUrl(AGENT_SCOPED_URLS.CONTROL_MESSAGE_URL, "CLEAR_CONFIG", "demo"));
		// the build configuration was loaded again as the current one
		assertNotSame(before, broker.getCurrentConfig());
		assertEquals("CLEAR_CONFIG", heartBeat.getControlMessage());
		assertEquals(Boolean.TRUE, heartBeat.getControlMessageStatus());

		// The same command wrapped in a JSON object with a command key is accepted too.
		assertEquals(Boolean.TRUE, broker.handleWAFScopedUrl(AGENT_SCOPED_URLS.CONTROL_MESSAGE_URL, "{\"command\":\"CLEAR_CONFIG\"}", "demo"));

		// The third argument names the service; a message for "other" is not run.
		assertNull(broker.handleWAFScopedUrl(AGENT_SCOPED_URLS.CONTROL_MESSAGE_URL, "CLEAR_CONFIG", "other"));
		assertNull(broker.handleWAFScopedUrl(AGENT_SCOPED_URLS.CONTROL_MESSAGE_URL, null, "demo"));
		assertNull(broker.handleWAFScopedUrl(AGENT_SCOPED_URLS.CONTROL_MESSAGE_URL, "REBOOT", "demo"));
		assertEquals(Boolean.FALSE, heartBeat.getControlMessageStatus());

		// no API catalog in the build configuration, so no API listing
		assertNull(broker.handleWAFScopedUrl(AGENT_SCOPED_URLS.FETCHING_APP_API_URL, null, null));
	}
}
