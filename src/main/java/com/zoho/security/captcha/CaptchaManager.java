/*
 * Entry point of the captcha module: issues image challenges for challenge profiles, checks the
 * answers, and answers the agent's captcha URLs (/zwaf/captcha/...).
 *
 * A challenge is a random text (letters and digits that cannot be mistaken for one another) drawn
 * into a PNG image; the user passes it by typing the text (case does not matter). Each challenge
 * takes one answer: it is then PASSED or FAILED and cannot be answered again. A FAILED challenge is
 * gone at once; a PASSED one can be redeemed once through getCaptchaChallenge (how a rate-limit lock
 * is lifted) and is gone after that. Every challenge expires after its profile's EXPIRY_SECONDS.
 * Challenges are prepared ahead in the pool of the CaptchaStore (fillPool, run by the broker's
 * captcha_pool_filler_queue task) and drawn on the spot when the pool of a profile is empty.
 *
 * The token handed to users is the challenge id, expiry time and profile, sealed with AES-GCM under
 * the challenge token encryption key (CaptchaConfigPropertySchema.CHALLENGE_TOKEN_ENCRYPTION_KEY):
 * the runtime configuration value of that key if set, else the CAPTCHA_CONFIGURATION property of
 * that name, else a random key of this manager (tokens then hold only on this server until the
 * manager is rebuilt). A changed or foreign token is refused.
 *
 * URLs and their parameters (GET query or POST form):
 *   /zwaf/captcha/createChallenge  captcha_profile (optional, "default" when absent)
 *       -> 200 text/plain: the new challenge token.
 *   /zwaf/captcha/challenge        captcha_token, and captcha_text for an answer
 *       without captcha_text -> 200 image/png: the challenge image (no-store);
 *       with captcha_text    -> text/plain status: 200 "PASSED", or 403 "FAILED".
 *   /zwaf/captcha/reportChallenge  captcha_token, captcha_report_reason (UNREADABLE, BROKEN_IMAGE or
 *       OTHER; UNREADABLE when absent)
 *       -> the challenge is expired, logged and counted; 200 text/plain: a token for a new
 *       challenge of the same profile.
 * A missing or invalid parameter, a bad token, an unknown profile or an expired or already answered
 * challenge raises CaptchaException, which the interceptor answers with 400. The outcome is also
 * set on the request's WAFAPITransaction when there is one.
 */
package com.zoho.security.captcha;

import com.zoho.security.agent.WAFAPITransaction;
import com.zoho.security.agent.ZSecTransaction;
import com.zoho.security.api.type.HttpAPIDefinition;
import com.zoho.security.captcha.CaptchaConfiguration.ChallengeProfile;
import com.zoho.security.captcha.CaptchaStore.Entry;
import com.zoho.security.captcha.config.CaptchaConfigPropertySchema;
import com.zoho.security.captcha.constants.CaptchaConstants;
import com.zoho.security.captcha.constants.CaptchaConstants.CAPTCHA_STATUS;
import com.zoho.security.captcha.constants.CaptchaConstants.REPORT_REASON;
import com.zoho.security.captcha.error.CaptchaErrorCode;
import com.zoho.security.captcha.error.CaptchaException;
import com.zoho.security.core.type.def.HttpResponseDefinition;
import com.zoho.security.core.type.def.HttpResponseDefinition.RESPONSE_STATUS;
import com.zoho.security.internal.util.SASConfigUtil;
import com.zoho.security.util.WAFCommonUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CaptchaManager {

	private static final Logger LOGGER = Logger.getLogger(CaptchaManager.class.getName());

	/**
	 * Letters and digits that cannot be mistaken for one another (no 0/O, 1/I/L, 5/S, 2/Z).
	 */
	private static final String TEXT_CHARACTERS = "ABCDEFGHJKMNPQRTUVWXY346789";

	/**
	 * Prepared challenges older than this are replaced by the pool refresher.
	 */
	static final long POOL_ENTRY_MAX_AGE_MILLIS = TimeUnit.MINUTES.toMillis(30);

	private static final int FORBIDDEN = 403;

	private static final SecureRandom RANDOM = new SecureRandom();

	private final CaptchaStore captchaStore;

	private final CaptchaConfiguration captchaConfiguration;

	private final CaptchaTokenCipher tokenCipher;

	private final int poolSize;

	private final CaptchaImageRenderer imageRenderer = new CaptchaImageRenderer();

	private final AtomicLong issuedCount = new AtomicLong();
	private final AtomicLong passedCount = new AtomicLong();
	private final AtomicLong failedCount = new AtomicLong();
	private final AtomicLong expiredCount = new AtomicLong();
	private final Map<REPORT_REASON, AtomicLong> reportedCounts = new EnumMap<>(REPORT_REASON.class);

	/**
	 * @throws CaptchaException INVALID_CAPTCHA_CONFIGURATION without a store or configuration
	 */
	public CaptchaManager(CaptchaStore captchaStore, CaptchaConfiguration captchaConfiguration) throws CaptchaException {
		if (captchaStore == null || captchaConfiguration == null) {
			throw new CaptchaException(CaptchaErrorCode.INVALID_CAPTCHA_CONFIGURATION);
		}
		this.captchaStore = captchaStore;
		this.captchaConfiguration = captchaConfiguration;
		this.tokenCipher = new CaptchaTokenCipher(tokenEncryptionKey(captchaConfiguration));
		this.poolSize = captchaConfiguration.getProperty(CaptchaConfigPropertySchema.POOL_SIZE);
		for (REPORT_REASON reason : REPORT_REASON.values()) {
			reportedCounts.put(reason, new AtomicLong());
		}
		// The profiles may have changed with the configuration; prepared challenges are drawn again.
		captchaStore.dropPooled(entry -> true);
		LOGGER.log(Level.INFO, "Captcha manager initialised. Profiles: {0}, pool size: {1}, pool: {2}", new Object[] {
				captchaConfiguration.getChallengeProfiles().keySet(), poolSize, captchaStore.getPoolDirectory() != null ? captchaStore.getPoolDirectory() : "memory" });
	}

	private static byte[] tokenEncryptionKey(CaptchaConfiguration captchaConfiguration) {
		String name = CaptchaConfigPropertySchema.CHALLENGE_TOKEN_ENCRYPTION_KEY.getAttributeName();
		Object runtimeKey = SASConfigUtil.getString(name);
		String key = runtimeKey instanceof String && WAFCommonUtil.isValid((String) runtimeKey) ? (String) runtimeKey
				: captchaConfiguration.getProperty(CaptchaConfigPropertySchema.CHALLENGE_TOKEN_ENCRYPTION_KEY);
		if (WAFCommonUtil.isValid(key)) {
			return key.getBytes(StandardCharsets.UTF_8);
		}
		LOGGER.log(Level.WARNING, "No {0} configured; captcha tokens are sealed with a random key and hold only on this server until the captcha manager is rebuilt", name);
		byte[] randomKey = new byte[32];
		RANDOM.nextBytes(randomKey);
		return randomKey;
	}

	/**
	 * Issues a challenge of the profile.
	 *
	 * @return the challenge token to hand to the user
	 * @throws CaptchaException INVALID_CHALLENGE_PROFILE for a profile the configuration lacks
	 */
	public String generateCaptchaChallenge(String challengeProfileName) throws CaptchaException {
		ChallengeProfile profile = captchaConfiguration.getChallengeProfile(challengeProfileName);
		if (profile == null) {
			throw new CaptchaException(CaptchaErrorCode.INVALID_CHALLENGE_PROFILE, "Unknown captcha challenge profile: " + challengeProfileName);
		}
		Entry entry = captchaStore.takeFromPool(profile.getName());
		if (entry == null) {
			entry = newChallenge(profile);
		}
		long expiresAtMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(profile.getExpirySeconds());
		captchaStore.putIssued(entry, expiresAtMillis);
		issuedCount.incrementAndGet();
		return tokenCipher.seal(entry.getId() + "|" + expiresAtMillis + "|" + profile.getName());
	}

	/**
	 * Looks up the challenge of a token. An answered challenge is redeemed by this call: the next
	 * lookup of its token finds nothing.
	 *
	 * @throws CaptchaException INVALID_CAPTCHA_TOKEN or CAPTCHA_CHALLENGE_EXPIRED
	 */
	public CaptchaChallenge getCaptchaChallenge(String captchaToken) throws CaptchaException {
		Entry entry = issuedEntry(captchaToken);
		CAPTCHA_STATUS status = entry.getStatus();
		if (status != CAPTCHA_STATUS.CHALLENGED) {
			captchaStore.removeIssued(entry);
		}
		return new CaptchaChallenge(entry.getProfileName(), status);
	}

	/**
	 * /zwaf/captcha/challenge: the image of the challenge, or the check of an answer.
	 */
	public void processCaptchaTask(HttpAPIDefinition request, HttpResponseDefinition response) throws CaptchaException {
		Entry entry = issuedEntry(requiredParameter(request, CaptchaConstants.TOKEN_PARAM_NAME));
		String answer = request.getParameter(CaptchaConstants.ANSWER_PARAM_NAME);
		if (answer == null) {
			if (entry.getStatus() != CAPTCHA_STATUS.CHALLENGED) {
				throw new CaptchaException(CaptchaErrorCode.CAPTCHA_CHALLENGE_ALREADY_ANSWERED);
			}
			byte[] image = captchaStore.readImage(entry);
			setTransactionOutcome(entry, CAPTCHA_STATUS.CHALLENGED);
			response.setStatus(RESPONSE_STATUS.OK.getValue());
			response.setContentType("image/png");
			response.setHeader("Cache-Control", "no-store");
			try {
				OutputStream out = response.getOutputStream();
				out.write(image);
				out.flush();
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Captcha image could not be sent: {0}", e.getMessage());
			}
			return;
		}
		CAPTCHA_STATUS outcome = verify(entry, answer);
		setTransactionOutcome(entry, outcome);
		writeText(response, outcome == CAPTCHA_STATUS.PASSED ? RESPONSE_STATUS.OK.getValue() : FORBIDDEN, outcome.name());
	}

	/**
	 * /zwaf/captcha/createChallenge: a new challenge of the requested profile.
	 */
	public void generatePurposeCaptchaChallenge(HttpAPIDefinition request, HttpResponseDefinition response) throws CaptchaException {
		String profileName = request.getParameter(CaptchaConstants.PROFILE_PARAM_NAME);
		String token = generateCaptchaChallenge(WAFCommonUtil.isValid(profileName) ? profileName : CaptchaConstants.DEFAULT_PROFILE_NAME);
		writeText(response, RESPONSE_STATUS.OK.getValue(), token);
	}

	/**
	 * /zwaf/captcha/reportChallenge: the user cannot (or will not) answer the challenge; it is
	 * expired, and a new one of the same profile is issued in its place.
	 */
	public void reportCaptchaChallenge(HttpAPIDefinition request, HttpResponseDefinition response) throws CaptchaException {
		Entry entry = issuedEntry(requiredParameter(request, CaptchaConstants.TOKEN_PARAM_NAME));
		String reasonName = request.getParameter(CaptchaConstants.REPORT_REASON_PARAM_NAME);
		REPORT_REASON reason;
		try {
			reason = WAFCommonUtil.isValid(reasonName) ? REPORT_REASON.valueOf(reasonName.trim().toUpperCase(Locale.ROOT)) : REPORT_REASON.UNREADABLE;
		} catch (IllegalArgumentException e) {
			throw new CaptchaException(CaptchaErrorCode.MISSING_CAPTCHA_PARAMETER, "Unknown captcha report reason: " + reasonName);
		}
		if (entry.getStatus() != CAPTCHA_STATUS.CHALLENGED) {
			throw new CaptchaException(CaptchaErrorCode.CAPTCHA_CHALLENGE_ALREADY_ANSWERED);
		}
		captchaStore.removeIssued(entry);
		reportedCounts.get(reason).incrementAndGet();
		LOGGER.log(Level.INFO, "Captcha challenge of profile {0} reported as {1} from {2}; it has been expired",
				new Object[] { entry.getProfileName(), reason, request.getRemoteAddr() });
		writeText(response, RESPONSE_STATUS.OK.getValue(), generateCaptchaChallenge(entry.getProfileName()));
	}

	/**
	 * Tops up the pool of prepared challenges of every profile.
	 */
	public void fillPool() {
		for (ChallengeProfile profile : captchaConfiguration.getChallengeProfiles().values()) {
			try {
				while (captchaStore.getPoolSize(profile.getName()) < poolSize) {
					captchaStore.addToPool(newChallenge(profile));
				}
			} catch (CaptchaException e) {
				LOGGER.log(Level.SEVERE, "Captcha pool of profile " + profile.getName() + " could not be filled", e);
			}
		}
	}

	/**
	 * Removes the expired challenges, and the prepared ones that are old or of a profile no
	 * longer configured (the filler draws new ones).
	 */
	public void refreshPool() {
		long now = System.currentTimeMillis();
		expiredCount.addAndGet(captchaStore.removeExpired(now));
		int dropped = captchaStore.dropPooled(entry -> now - entry.getCreatedAtMillis() > POOL_ENTRY_MAX_AGE_MILLIS
				|| captchaConfiguration.getChallengeProfile(entry.getProfileName()) == null);
		LOGGER.log(Level.FINE, "Captcha pool refreshed: {0} prepared challenges dropped, {1} challenges outstanding", new Object[] { dropped, captchaStore.getIssuedCount() });
	}

	/**
	 * Logs the challenge counts since the last call, and starts counting afresh.
	 */
	public void publishStats() {
		StringBuilder reported = new StringBuilder();
		for (Map.Entry<REPORT_REASON, AtomicLong> count : reportedCounts.entrySet()) {
			reported.append(reported.length() > 0 ? ", " : "").append(count.getKey()).append('=').append(count.getValue().getAndSet(0));
		}
		LOGGER.log(Level.INFO, "Captcha stats: issued={0}, passed={1}, failed={2}, expired={3}, reported: {4}", new Object[] { issuedCount.getAndSet(0),
				passedCount.getAndSet(0), failedCount.getAndSet(0), expiredCount.getAndSet(0), reported });
	}

	/**
	 * @return the id of the challenge the token stands for
	 * @throws CaptchaException INVALID_CAPTCHA_TOKEN or CAPTCHA_CHALLENGE_EXPIRED (by the token's time)
	 */
	String challengeIdOf(String captchaToken) throws CaptchaException {
		String[] parts = tokenCipher.open(captchaToken).split("\\|", 3);
		long expiresAtMillis;
		try {
			expiresAtMillis = parts.length == 3 ? Long.parseLong(parts[1]) : -1;
		} catch (NumberFormatException e) {
			expiresAtMillis = -1;
		}
		if (expiresAtMillis < 0) {
			throw new CaptchaException(CaptchaErrorCode.INVALID_CAPTCHA_TOKEN);
		}
		if (System.currentTimeMillis() >= expiresAtMillis) {
			Entry entry = captchaStore.getIssued(parts[0]);
			if (entry != null) {
				captchaStore.removeIssued(entry);
				expiredCount.incrementAndGet();
			}
			throw new CaptchaException(CaptchaErrorCode.CAPTCHA_CHALLENGE_EXPIRED);
		}
		return parts[0];
	}

	CaptchaStore getCaptchaStore() {
		return captchaStore;
	}

	private Entry issuedEntry(String captchaToken) throws CaptchaException {
		if (!WAFCommonUtil.isValid(captchaToken)) {
			throw new CaptchaException(CaptchaErrorCode.MISSING_CAPTCHA_PARAMETER, "Captcha token missing");
		}
		// challengeIdOf has refused an expired token; its challenge expires at the token's time.
		Entry entry = captchaStore.getIssued(challengeIdOf(captchaToken.trim()));
		if (entry == null) {
			throw new CaptchaException(CaptchaErrorCode.CAPTCHA_CHALLENGE_EXPIRED);
		}
		return entry;
	}

	/**
	 * The one answer a challenge takes. A failed challenge is removed at once; a passed one waits
	 * to be redeemed.
	 */
	private CAPTCHA_STATUS verify(Entry entry, String answer) throws CaptchaException {
		byte[] expected = entry.getText().toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
		byte[] given = answer.trim().toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
		CAPTCHA_STATUS outcome = MessageDigest.isEqual(expected, given) ? CAPTCHA_STATUS.PASSED : CAPTCHA_STATUS.FAILED;
		if (!entry.answer(outcome)) {
			throw new CaptchaException(CaptchaErrorCode.CAPTCHA_CHALLENGE_ALREADY_ANSWERED);
		}
		if (outcome == CAPTCHA_STATUS.PASSED) {
			passedCount.incrementAndGet();
		} else {
			failedCount.incrementAndGet();
			captchaStore.removeIssued(entry);
		}
		return outcome;
	}

	private Entry newChallenge(ChallengeProfile profile) throws CaptchaException {
		StringBuilder text = new StringBuilder(profile.getTextLength());
		for (int i = 0; i < profile.getTextLength(); i++) {
			text.append(TEXT_CHARACTERS.charAt(RANDOM.nextInt(TEXT_CHARACTERS.length())));
		}
		return captchaStore.newEntry(profile.getName(), text.toString(), imageRenderer.render(text.toString()));
	}

	private static String requiredParameter(HttpAPIDefinition request, String name) throws CaptchaException {
		String value = request.getParameter(name);
		if (!WAFCommonUtil.isValid(value)) {
			throw new CaptchaException(CaptchaErrorCode.MISSING_CAPTCHA_PARAMETER, "Captcha request parameter missing: " + name);
		}
		return value;
	}

	private static void setTransactionOutcome(Entry entry, CAPTCHA_STATUS status) {
		WAFAPITransaction transaction = ZSecTransaction.getAPITransaction();
		if (transaction != null) {
			transaction.setCurrentCaptchaChallenge(new CaptchaChallenge(entry.getProfileName(), status));
			transaction.setCurrentCaptchaStatus(status);
		}
	}

	private static void writeText(HttpResponseDefinition response, int status, String body) {
		response.setStatus(status);
		response.setContentType("text/plain");
		response.setHeader("Cache-Control", "no-store");
		try {
			response.getWriter().print(body);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Captcha answer could not be sent: {0}", e.getMessage());
		}
	}
}
