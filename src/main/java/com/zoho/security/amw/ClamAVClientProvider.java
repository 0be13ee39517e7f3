/*
 * Scans content with a ClamAV daemon over its INSTREAM command: the content is sent in
 * length-prefixed chunks, a zero length ends it, and the daemon answers "stream: OK" for clean
 * content or "stream: <signature> FOUND" for malware. Any other answer is an error. Every scan
 * opens its own connection, with the connect and read timeouts of the configuration.
 */
package com.zoho.security.amw;

import com.zoho.security.agent.amw.config.ZohoAMWConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class ClamAVClientProvider implements AntiMalwareClientProvider {

	private static final int CHUNK_SIZE = 8192;

	private final ZohoAMWConfiguration configuration;

	ClamAVClientProvider(ZohoAMWConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	public boolean isMalware(InputStream content) throws IOException {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(configuration.getHost(), configuration.getPort()), configuration.getConnectionTimeOut());
			socket.setSoTimeout(configuration.getReadTimeOut());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.write("zINSTREAM\0".getBytes(StandardCharsets.US_ASCII));
			byte[] buffer = new byte[CHUNK_SIZE];
			int read;
			while ((read = content.read(buffer)) > 0) {
				out.writeInt(read);
				out.write(buffer, 0, read);
			}
			out.writeInt(0);
			out.flush();
			String reply = readReply(socket.getInputStream());
			if (reply.endsWith("FOUND")) {
				return true;
			}
			if (reply.endsWith("OK")) {
				return false;
			}
			throw new IOException("ClamAV scan failed: " + reply);
		}
	}

	private static String readReply(InputStream in) throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) > 0) {
			reply.write(b);
		}
		return reply.toString(StandardCharsets.US_ASCII.name()).trim();
	}
}
