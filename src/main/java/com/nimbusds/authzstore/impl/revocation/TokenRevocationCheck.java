package com.nimbusds.authzstore.impl.revocation;

import java.time.Instant;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token revocation check result.
 */
public final class TokenRevocationCheck {
	
	
	/**
	 * Token revocation check steps.
	 */
	public enum Step {
		
		/**
		 * Subject revocation.
		 */
		SUBJECT,
		
		/**
		 * Actor revocation.
		 */
		ACTOR,
		
		/**
		 * Client ID revocation.
		 */
		CLIENT_ID,
		
		/**
		 * Exact authorisation revocation.
		 */
		EXACT_AUTHZ
	}
	
	
	/**
	 * If {@code true} the token was not revoked, if {@code false} the
	 * token revocation was detected.
	 */
	private boolean passed = true;
	
	
	/**
	 * The step at which the check passed / failed, {@code null} if not
	 * set.
	 */
	private @Nullable Step step = null;
	
	
	/**
	 * The revocation timestamp at which the token was revoked,
	 * {@code null} if none.
	 */
	private @Nullable Instant revocationTimestamp;
	
	
	/**
	 * Returns {@code true} if the token was not revoked in the journal,
	 * i.e. the check was passed.
	 *
	 * @return {@code true} if the token was not revoked, {@code false}
	 *         if revoked.
	 */
	public boolean passed() {
		return passed;
	}
	
	
	/**
	 * Returns {@code true} if the token was revoked in the journal,
	 * i.e. if the check failed.
	 *
	 * @return {@code true} if the token was revoked, {@code false} if
	 *         valid.
	 */
	public boolean failed() {
		return ! passed;
	}
	
	
	/**
	 * Returns the step at which the check passed / failed.
	 *
	 * @return The step at which the check passed / failed, {@code null} if
	 *         not set.
	 */
	@Nullable
	public Step getStep() {
		return step;
	}
	
	
	/**
	 * Returns the revocation timestamp at which the token was revoked.
	 *
	 * @return The revocation timestamp at which the token was revoked,
	 *         {@code null} if none.
	 */
	@Nullable
	public Instant getRevocationTimestamp() {
		return revocationTimestamp;
	}
	
	
	/**
	 * Passes the check.
	 *
	 * @return The passed token revocation check.
	 */
	public static TokenRevocationCheck pass() {
		// A passed check keeps a null step and timestamp.
		TokenRevocationCheck check = new TokenRevocationCheck();
		check.passed = true;
		return check;
	}
	
	
	/**
	 * Fails the check at the specified step.
	 *
	 * @param step The step at which the check failed. Must not be
	 *             {@code null}.
	 * @param ts   The revocation timestamp. Must not be {@code null}.
	 *
	 * @return The failed token revocation check.
	 */
	public static TokenRevocationCheck failAt(final Step step, final Instant ts) {
		// Explicit checks rather than asserts, so a failed result always carries both a step and a
		// timestamp.
		if (step == null) {
			throw new IllegalArgumentException("The step must not be null");
		}
		if (ts == null) {
			throw new IllegalArgumentException("The revocation timestamp must not be null");
		}
		
		TokenRevocationCheck check = new TokenRevocationCheck();
		check.passed = false;
		check.step = step;
		check.revocationTimestamp = ts;
		return check;
	}
}
