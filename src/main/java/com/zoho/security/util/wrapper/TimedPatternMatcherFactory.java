/*
 * Builds regex Matchers that cannot run away on hostile input. The input is handed to the regex
 * engine through a CharSequence that counts every character read and watches the clock; once the
 * read count passes the iteration limit or the time passes the timeout, the next read throws
 * PatternMatchLimitExceededException, which ends the match. A limit of zero or less means no limit.
 */
package com.zoho.security.util.wrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimedPatternMatcherFactory {

	/**
	 * The default match timeout, in milliseconds.
	 */
	public static final long TIMEOUT_DURATION_IN_MILLIS = 5000L;

	/**
	 * The clock is read once per this many character reads, to keep the guard cheap.
	 */
	private static final int CLOCK_CHECK_INTERVAL = 1024;

	private TimedPatternMatcherFactory() {
	}

	/**
	 * @param pattern the compiled pattern
	 * @param input the text to match
	 * @param timeoutInMillis the time the matcher may run, counted from this call; 0 or less for
	 *        none
	 * @param maxIterationLimit how many characters the regex engine may read in all; 0 or less
	 *        for no limit
	 * @return a matcher whose operations throw PatternMatchLimitExceededException once a limit is
	 *         passed
	 */
	public static Matcher matcher(Pattern pattern, String input, long timeoutInMillis, long maxIterationLimit) {
		long deadline = timeoutInMillis > 0 ? System.nanoTime() + timeoutInMillis * 1_000_000L : 0L;
		return pattern.matcher(new GuardedCharSequence(input, new Budget(pattern, deadline, timeoutInMillis, maxIterationLimit)));
	}

	/**
	 * Thrown from inside the regex engine when a match passes its time or iteration limit.
	 */
	public static class PatternMatchLimitExceededException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public PatternMatchLimitExceededException(String message) {
			super(message);
		}
	}

	/**
	 * The limits and usage shared by an input and every sub-sequence taken from it. A Matcher is
	 * used by one thread at a time, so plain fields suffice.
	 */
	private static final class Budget {

		private final Pattern pattern;
		private final long deadlineNanos;
		private final long timeoutInMillis;
		private final long maxIterationLimit;
		private long reads;

		Budget(Pattern pattern, long deadlineNanos, long timeoutInMillis, long maxIterationLimit) {
			this.pattern = pattern;
			this.deadlineNanos = deadlineNanos;
			this.timeoutInMillis = timeoutInMillis;
			this.maxIterationLimit = maxIterationLimit;
		}

		void read() {
			reads++;
			if (maxIterationLimit > 0 && reads > maxIterationLimit) {
				throw new PatternMatchLimitExceededException("Regex " + pattern.pattern() + " exceeded the iteration limit of " + maxIterationLimit);
			}
			if (deadlineNanos != 0L && reads % CLOCK_CHECK_INTERVAL == 0 && System.nanoTime() - deadlineNanos > 0) {
				throw new PatternMatchLimitExceededException("Regex " + pattern.pattern() + " exceeded the timeout of " + timeoutInMillis + " ms");
			}
		}
	}

	private static final class GuardedCharSequence implements CharSequence {

		private final String text;
		private final Budget budget;

		GuardedCharSequence(String text, Budget budget) {
			this.text = text;
			this.budget = budget;
		}

		@Override
		public int length() {
			return text.length();
		}

		@Override
		public char charAt(int index) {
			budget.read();
			return text.charAt(index);
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			return new GuardedCharSequence(text.substring(start, end), budget);
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
