package com.nimbusds.authzstore;

import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.time.Instant;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Read-only long-lived authorisation record, written to JSON with
 * {@link #toJSONObject()}.
 */
public interface AuthorizationRecord extends ReadOnlyBaseAuthorization {


	/**
	 * Returns the refresh token.
	 *
	 * @return The refresh token, {@code null} if not set.
	 */
	@Nullable RefreshToken getRefreshToken();


	/**
	 * Returns the refresh token issue date.
	 *
	 * @return The refresh token issue date, {@code null} if not set.
	 */
	@Nullable Instant getRefreshTokenIssueDate();


	/**
	 * Returns the record update date.
	 *
	 * @return The record update date, {@code null} if not set.
	 */
	@Nullable Instant getUpdateDate();
}
