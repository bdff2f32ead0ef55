package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.jwt.util.DateUtils;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Refresh token utility methods.
 */
public final class RefreshTokenUtils {


	/**
	 * Determines if the refresh token has expired.
	 *
	 * @param authzRec The authorisation record. Must not be {@code null}.
	 *
	 * @return {@code true} if the refresh token is expired, else
	 * {@code false}.
	 */
	public static boolean isExpired(final AuthorizationRecord authzRec) {

		// Incomplete refresh token data is treated as not expired.
		if (authzRec.getRefreshToken() == null ||
			authzRec.getRefreshTokenIssueDate() == null ||
			authzRec.getRefreshTokenLifetime().isEmpty()) {
			// Missing refresh token data, not expired
			return false;
		}

		long lifetimeSeconds = authzRec.getRefreshTokenLifetime().get();

		if (lifetimeSeconds <= 0) {
			// No expiration
			return false;
		}

		// Issued 12:00:00 with a lifetime of 3600 gives 13:00:00. The token is still valid at
		// exactly 13:00:00 and expired one instant later.
		Instant expirationDate = authzRec.getRefreshTokenIssueDate().plus(lifetimeSeconds, ChronoUnit.SECONDS);

		return Instant.now().isAfter(expirationDate);
	}


	/**
	 * Computes the expiration time of the refresh token.
	 *
	 * @param authzRec The authorisation record. Must not be {@code null}.
	 *
	 * @return The expiration time, {@code null} if the refresh token
	 *         will not expire.
	 */
	public static @Nullable Instant computeExpiration(final AuthorizationRecord authzRec) {

		// A missing lifetime counts as 0, meaning no expiration.
		long rtl = authzRec.getRefreshTokenLifetime().orElse(0L);

		if (rtl <= 0) {
			return null;
		}

		// Counts from the current time, not from the record's stored issue date.
		return getNowForIssuedAtTime().plusSeconds(rtl);
	}


	/**
	 * Returns the current time for use as the issued at time to
	 * calculate refresh token expiration.
	 *
	 * @return The current time, with seconds-level precision.
	 */
	public static Instant getNowForIssuedAtTime() {

		// Whole-second precision keeps issue dates consistent with seconds-based expiry
		// arithmetic.
		return DateUtils.nowWithSecondsPrecision().toInstant();
	}
}
