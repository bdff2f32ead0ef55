package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.BaseAuthorization;

import java.time.Instant;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Refresh token expiration utilities.
 */
public final class RefreshTokenExpirationUtils {


	/**
	 * Returns {@code true} if the refresh token of the specified
	 * authorisation record has expired.
	 *
	 * @param authzRec The authorisation record. Must not be {@code null}.
	 *
	 * @return {@code true} if the refresh token has expired. {@code false}
	 *         if the refresh token hasn't expired or the specified
	 *         authorisation record doesn't have an expiring refresh token.
	 */
	public static boolean isExpired(final AuthorizationRecord authzRec) {

		// A record without a refresh token, issue date or lifetime is never reported as expired.
		if (authzRec.getRefreshToken() == null ||
			authzRec.getRefreshTokenIssueDate() == null ||
			authzRec.getRefreshTokenLifetime().isEmpty()) {

			// That's OK, no refresh token
			return false;
		}

		long maxIdleSeconds = authzRec.getRefreshTokenMaxIdleTime();
		long lifetimeSeconds = authzRec.getRefreshTokenLifetime().get();

		// Zero or negative values mean not set; with both unset the token never expires.
		if (maxIdleSeconds <= 0 && lifetimeSeconds <= 0) {
			// never expires
			return false;
		}

		Instant now = Instant.now();

		// Max idle is measured from the refresh token issue date, e.g. issued 10:00 with 600
		// seconds idle expires after 10:10.
		if (maxIdleSeconds > 0 && now.isAfter(authzRec.getRefreshTokenIssueDate().plusSeconds(maxIdleSeconds))) {
			// max idle exceeded => refresh token expired
			return true;
		}

		// Reached when max idle is unset or not yet exceeded.
		if (lifetimeSeconds > 0) {

			// max lifetime check
			return now.isAfter(authzRec.getRefreshTokenIssueDate().plusSeconds(lifetimeSeconds));
		}
		
		return false;
	}


	/**
	 * Computes the lifetime expiration date for the specified
	 * authorisation record.
	 *
	 * @param authzRec The authorisation record. Must not be {@code
	 *                 null}.
	 * @param now      The current time. Must not be {@code null}.
	 *
	 * @return The lifetime expiration date, {@code null} if none.
	 */
	public static @Nullable Instant computeLifetimeExpiration(final AuthorizationRecord authzRec, final Instant now) {

		long rtl = authzRec.getRefreshTokenLifetime().orElse(0L);

		// A zero or negative lifetime means no lifetime expiration.
		if (rtl <= 0) {
			return null;
		}

		return now.plusSeconds(rtl);
	}


	/**
	 * Trims the configured access token lifetime if it exceeds the
	 * remaining refresh token lifetime.
	 *
	 * <p>Note that the specified authorisation should be in an
	 * intermediate state during construction, i.e. it should have a
	 * non-null refresh token (indicating that a new refresh token is to
	 * be issued) and a set access token lifetime.
	 *
	 * @param authz The authorisation to trim the access token lifetime
	 *              for if necessary. Must not be {@code null}.
	 */
	public static void trimAccessTokenLifetime(final BaseAuthorization authz) {

		if (! authz.issuesRefreshToken()) {
			// no refresh token to compare against
			return;
		}

		// With both limits unset there is nothing to trim against.
		if (authz.getRefreshTokenLifetime().orElse(0L) <= 0 && authz.getRefreshTokenMaxIdleTime() <= 0) {
			// refresh token has no expiration
			return;
		}

		// either not specified or positive
		long remainingRefreshTokenTime = minOfPositive(
			authz.getRefreshTokenLifetime().orElse(0L), authz.getRefreshTokenMaxIdleTime());

		assert remainingRefreshTokenTime > 0;

		assert authz.getAccessTokenLifetime().isPresent() : "Access token lifetime required";

		// E.g. access token lifetime 3600 with refresh lifetime 7200 and max idle 1800 is trimmed
		// to 1800.
		if (authz.getAccessTokenLifetime().get() > remainingRefreshTokenTime) {
			// trim access token lifetime
			authz.setAccessTokenLifetime(remainingRefreshTokenTime);
		}
	}


	/**
	 * Returns the minimum of two values, assuming zero or negative values
	 * mean "not set" (and they have to be excluded).
	 *
	 * @param v1 The first value.
	 * @param v2 The second value.
	 *
	 * @return The minimum of the two values, the other one if a value is
	 *         not set (zero or negative).
	 */
	static long minOfPositive(final long v1, final long v2) {

		// E.g. (0, 300) gives 300 and (600, 300) gives 300; (0, 0) gives 0.
		if (v1 < 1) {
			return v2;
		}

		if (v2 < 1) {
			return v1;
		}

		// both positive
		return Math.min(v1, v2);
	}
}
