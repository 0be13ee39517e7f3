/*
 * Single point where the events a request produced are handed on: the events queued in the
 * current security transaction are written to java.util.logging and removed from it.
 */
package com.zoho.security.eventfwimpl;

import com.zoho.security.agent.ZSecTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ZSecSinglePointLoggerImplProvider {

	private static final Logger LOGGER = Logger.getLogger(ZSecSinglePointLoggerImplProvider.class.getName());

	private ZSecSinglePointLoggerImplProvider() {
	}

	public static void pushEvents() {
		ZSecTransaction transaction = ZSecTransaction.current();
		if (transaction == null || transaction.getZsecEvents() == null) {
			return;
		}
		List<Object> events = new ArrayList<>(transaction.getZsecEvents());
		transaction.getZsecEvents().clear();
		for (Object event : events) {
			LOGGER.log(Level.INFO, "zsec event: {0}", event);
		}
	}
}
