/*
 * Turns at most one pre-validation-rate-limit child of a url element into optional per-URL
 * overrides, all fixed in the constructor. The constructor builds the URL key and log name and
 * rejects a second element. It hands the single element to parse, where each Attribute checks its
 * own value and returns a positive long. The resulting EnumMap is narrowed into optional
 * threshold, lock period and concurrency fields, and concurrency is compiled at once into a LIVE
 * throttle rule. depthWindowConfig later lays the depth overrides over the operator defaults the
 * caller passes in.
 */
package com.adventnet.iam.security;

import com.zoho.security.agent.ratelimiter.TimeUtil;
import com.zoho.security.agent.ratelimiter.TimedWindowConfig;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;

import org.w3c.dom.Element;

/**
 * The per-URL <i>optional</i> override of the operator-configured
 * pre-validation rate limit defaults declared in one {@code <url-block>}:
 *
 * <pre>{@code
 * <pre-validation-rate-limit
 *     [threshold="60"]     <!--  min 1    -->
 *     [lock-period="10m"]  <!--  positive -->
 *     [concurrency="50"]/> <!--  min 1    -->
 * }</pre>
 *
 * <ul>
 * <li><b>Depth</b> — {@code threshold} / {@code lock-period} override the
 * per-IP depth window for this URL only. The breadth window keeps the
 * operator default: it is a property of the source IP (see
 * {@link PreValidationRateLimiter}), not of one URL.</li>
 * <li><b>Concurrency</b> — {@code concurrency} compiles to a single {@code LIVE}
 * throttle rule with {@code APPSERVER} scope.</li>
 * </ul>
 *
 * <p>
 * An element with missing or invalid values throws while the rule is parsed, and
 * a url may carry at most one element.
 */
public final class PreValidationRateLimitRule {
	
	/**
	 * The tag looked up among the url element's children; every parse error message names it too.
	 */
	static final String ELEMENT_NAME = "pre-validation-rate-limit";
	
	/** Separates the fields of a URL key. */
	static final char KEY_SEPARATOR = ' ';
	
	/**
	 * The limiter builds its depth and concurrency counter keys from this value, so two rules with
	 * the same key share counters.
	 */
	private final String key;
	private final String loggedName;
	/**
	 * Empty means the operator default threshold applies; when present it is at least 1.
	 */
	private final OptionalInt threshold;

	/**
	 * The lock period in milliseconds as TimeUtil returned it; when present it is always greater
	 * than zero.
	 */
	private final OptionalLong lockPeriod;
	
	private final OptionalInt concurrency;
	
	/**
	 * Empty exactly when concurrency is empty; built once so every request reuses the same rule
	 * object.
	 */
	private final Optional<ThrottlesRule> concurrencyThrottlesRule;

  	/**
  	 * A url element with no pre-validation-rate-limit child is valid: every override stays empty,
  	 * depthWindowConfig returns the defaults unchanged, and no throttle rule is built.
  	 */
  	PreValidationRateLimitRule(final Element urlElement, final String pattern, final String operation, final String opValue){
  		this.key = urlKey(operation, pattern, opValue);
  		this.loggedName = loggedURLName(operation, pattern, opValue);
  		
  		final List<Element> rateLimitEls = RuleSetParser.getChildNodesByTagName(urlElement, ELEMENT_NAME);
		if(rateLimitEls.size() > 1){
			throw new RuntimeException("Invalid <" + ELEMENT_NAME + "> of url " + pattern + " :: a url carries at most one, found " + rateLimitEls.size());
		}

		// With no element the empty map makes every lookup below return null, so each field
		// becomes an empty optional.
		final Map<Attribute, Long> overrides = rateLimitEls.isEmpty() ? Collections.emptyMap() : parse(rateLimitEls.get(0), pattern);
		
		this.threshold = intOverride(overrides, Attribute.THRESHOLD);
		
		final Long lockPeriodMillis = overrides.get(Attribute.LOCK_PERIOD);
		this.lockPeriod = lockPeriodMillis == null ? OptionalLong.empty() : OptionalLong.of(lockPeriodMillis);
		
		this.concurrency = intOverride(overrides, Attribute.CONCURRENCY);
		
		// This must stay after the concurrency assignment, because liveThrottlesRule reads
		// this.concurrency, which is still null before it.
		this.concurrencyThrottlesRule = liveThrottlesRule();
  	}
  	
  	/**
  	 * The unique key of one URL configuration: the operation, the URL pattern and
  	 * the operation value, joined by {@link #KEY_SEPARATOR}.
  	 */
  	static String urlKey(final String operation, final String pattern, final String opValue){
		// For example, operation "a", pattern "/x" and value "v" give the key "a /x v".
		return operation + KEY_SEPARATOR + pattern + KEY_SEPARATOR + opValue;
  	}

	private static String loggedURLName(final String operation, final String pattern, final String opValue) {
		// With the sentinel operation value the log name drops it: ("a", "/x", sentinel) logs as
		// "a /x", while the key keeps all three parts.
		if("ZSEC_DEFAULT_OPERATION_VALUE".equals(opValue)) {
			return operation + KEY_SEPARATOR + pattern;
		}
		return urlKey(operation, pattern, opValue);
	}
	
	/**
	 * The settable attributes of a {@code <pre-validation-rate-limit>} element that
	 * override one operator default.
	 */
	enum Attribute{
		
		/* Depth: failures allowed for this URL from the same source IP within the slot window. */
		THRESHOLD("threshold"){
			@Override
			long parse(String value, String pattern){
				return positiveInteger(this, value, pattern);
			}
		},
		
		/* Depth: lock duration once the threshold is reached within the slot window. */
		LOCK_PERIOD("lock-period"){
			@Override
			long parse(String value, String pattern){
				final int timeInMillis = TimeUtil.getTimeInMillis(value);
				if(timeInMillis <= 0) {
					throw new RuntimeException(invalid(this, value, pattern) + " is not a positive duration");
				}
				return timeInMillis;
			}
		},
		
		/* Concurrency: simultaneous in-flight requests allowed for this URL from one source IP. */
		CONCURRENCY("concurrency"){
			@Override
			long parse(String value, String pattern){
				return positiveInteger(this, value, pattern);
			}
		}
		;
		
		private final String name;
		
		Attribute(final String name){
			this.name = name;
		}
		
		String getName(){
			return this.name;
		}
		
		/**
		 * Returns a value greater than zero or throws a RuntimeException whose message names the
		 * attribute, the raw value and the url pattern.
		 */
		abstract long parse(final String value, final String pattern);
		
		private static long positiveInteger(final Attribute attribute, final String value, final String pattern){
			final int number;
			try{
				// Surrounding whitespace is trimmed, so " 60 " parses as 60; a value outside the
				// int range fails parseInt and is reported as not a number.
				number = Integer.parseInt(value.trim());
			}
			catch(NumberFormatException ex){
				throw new RuntimeException(invalid(attribute, value, pattern) + " is not a number", ex);
			}
			// "0" and "-5" both parse and then fail here with "must be greater than zero".
			if(number <= 0) {
				throw new RuntimeException(invalid(attribute, value, pattern) + " must be greater than zero");
			}
			return number;
		}
		
		private static String invalid(final Attribute attribute, final String value, final String pattern){
			// For threshold "x" on url "/p" this yields "Invalid <pre-validation-rate-limit
			// threshold> of url /p :: 'x'".
			return "Invalid <" + ELEMENT_NAME + " " + attribute.getName() + "> of url " + pattern + " :: '" + value + "'";
		}
	}
	
	/**
	 * Attributes are read in enum order (threshold, lock-period, concurrency), so when several are
	 * invalid the first in that order is the one reported.
	 */
	private static Map<Attribute, Long> parse(final Element element, final String pattern){
		final Map<Attribute, Long> overrides = new EnumMap<>(Attribute.class);
		for(final Attribute attribute : Attribute.values()){
			// A missing DOM attribute comes back as an empty string; only values
			// SecurityUtil.isValid accepts are parsed, and the rest are treated as not set.
			final String value = element.getAttribute(attribute.getName());
			if(SecurityUtil.isValid(value)){
				overrides.put(attribute, attribute.parse(value, pattern));
			}
		}
		// An element that sets nothing usable is a configuration error, not a no-op.
		if(overrides.isEmpty()){
			throw new RuntimeException("Invalid <" + ELEMENT_NAME + "> of url " + pattern + " :: an element must set at least one of "
					 						+ Attribute.THRESHOLD.getName() + ", " + Attribute.LOCK_PERIOD.getName() + " and " + Attribute.CONCURRENCY.getName());
		}
		return overrides;
	}
	
	private static OptionalInt intOverride(final Map<Attribute, Long> overrides, final Attribute attribute){
		final Long value = overrides.get(attribute);
		// intValue loses nothing here, since both int attributes come from positiveInteger, which
		// returns an int.
		return value == null ? OptionalInt.empty() : OptionalInt.of(value.intValue());
	}
	
	/**
	 * Builds the {@code APPSERVER}-scoped {@code LIVE} throttle rule enforcing the
	 * concurrency cap, or empty when no cap is declared.
	 */
	private Optional<ThrottlesRule> liveThrottlesRule(){
		if(!this.concurrency.isPresent()){
			return Optional.empty();
		}
		
		return Optional.of(new ThrottlesRule(ThrottlesRule.Windows.LIVE, ThrottlesRule.Scopes.APPSERVER).addThrottle(new LiveWindowThrottleRule(this.concurrency.getAsInt())));
	}
	
	/**
	 * @return the unique URL key, built by {@link #urlKey(String, String, String)}
	 */
	public String getKey(){
		return this.key;
	}
	
	/**
	 * Returns the log-friendly URL name, which omits the default operation value.
	 */
	public String getLoggedName(){
		return this.loggedName;
	}
	
	/**
	 * @return the depth window config: the operator defaults with the overrides
	 *         declared by this element
	 */
	public TimedWindowConfig depthWindowConfig(final TimedWindowConfig propertyDefaults){
		if(!this.threshold.isPresent() && !this.lockPeriod.isPresent()){
			return propertyDefaults;
		}
		
		// Only the slot duration can never be overridden. With defaults (100, D, L) and only
		// threshold="60" set, the result is (60, D, L).
		return new TimedWindowConfig(this.threshold.orElse(propertyDefaults.getThreshold()), propertyDefaults.getDuration(), this.lockPeriod.orElse(propertyDefaults.getLockPeriod()));
	}
	
	/**
	 * @return the optional concurrency cap, an {@code APPSERVER}-scoped {@code LIVE}
	 *         window
	 */
	public OptionalInt getConcurrency(){
		return this.concurrency;
	}
	
	/**
	 * @return the {@code LIVE} throttle rule enforcing {@link #getConcurrency()}, or
	 *         empty when no cap is declared
	 */
	public Optional<ThrottlesRule> getConcurrencyThrottlesRule(){
		return this.concurrencyThrottlesRule;
	}
	
}
