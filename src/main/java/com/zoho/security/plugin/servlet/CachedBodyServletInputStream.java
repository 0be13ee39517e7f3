/*
 * A servlet input stream over a request body already held in memory, so the body can be read again
 * after the agent has read it. All data is at hand, so the stream is always ready, and a read
 * listener is told at once that data is available and then that all of it has been read.
 */
package com.zoho.security.plugin.servlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

public class CachedBodyServletInputStream extends ServletInputStream {

	private final ByteArrayInputStream body;

	public CachedBodyServletInputStream(byte[] body) {
		this.body = new ByteArrayInputStream(body);
	}

	@Override
	public int read() throws IOException {
		return body.read();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return body.read(buffer, offset, length);
	}

	@Override
	public boolean isFinished() {
		return body.available() == 0;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void setReadListener(ReadListener readListener) {
		try {
			if (!isFinished()) {
				readListener.onDataAvailable();
			}
			readListener.onAllDataRead();
		} catch (IOException e) {
			readListener.onError(e);
		}
	}
}
