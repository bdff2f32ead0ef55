package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.Configuration;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.codecs.CodecException;
import com.nimbusds.authzstore.codecs.IdentifierRefreshTokenCodec;
import com.nimbusds.authzstore.codecs.LegacyRefreshTokenCodec;
import com.nimbusds.authzstore.codecs.SelfContainedRefreshTokenCodec;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.tenants.manager.TenantContext;

import java.time.Instant;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Refresh token provisioner.
 */
public final class RefreshTokenFactory {


	/**
	 * Provisions a new self-contained refresh token if the specified
	 * authorisation is configured to issue a refresh token.
	 *
	 * @param authz        The short-lived free access or delegation
	 *                     authorisation to provision a refresh token for.
	 *                     Must not be {@code null}.
	 * @param jkt          The JWK thumbprint confirmation (DPoP) for the
	 *                     refresh token, {@code null} if none.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 *
	 * @return The generated refresh token, {@code null} if the
	 *         authorisation isn't configured to issue one.
	 */
	public static @Nullable RefreshToken provisionForShortLivedAuthorization(final ReadOnlyBaseAuthorization authz,
										 final @Nullable JWKThumbprintConfirmation jkt,
										 final TenantContext tenantCtx) {

		// Only enforced when assertions are enabled with -ea; otherwise a long-lived authorisation
		// passes through and gets a self-contained token.
		assert ! authz.isLongLived();

		if (authz.issuesRefreshToken()) {

			// The issue date is set on a new modifiable record rather than on the read-only input,
			// and is truncated to whole seconds.
			ModifiableAuthorizationRecord authzRecord = new ModifiableAuthorizationRecord(authz);
			authzRecord.setRefreshTokenIssueDate(RefreshTokenUtils.getNowForIssuedAtTime());

			return SelfContainedRefreshTokenCodec.generate(authzRecord, jkt, tenantCtx);
		}

		return null;
	}




	/**
	 * Provisions a new refresh token for a long-lived free access or
	 * delegation authorisation depending on whether refresh token
	 * rotation is applied.
	 *
	 * @param authz        The long-lived free access or delegation
	 *                     authorisation to provision a refresh token for.
	 *                     Must not be {@code null}.
	 * @param alwaysUpdate {@code true} to always generate a new refresh
	 *                     token.
	 * @param jkt          The JWK thumbprint confirmation (DPoP) for the
	 *                     refresh token, {@code null} if none.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 */
	public static void provisionForLongLivedAuthorization(final ModifiableAuthorizationRecord authz,
							      final boolean alwaysUpdate,
							      final @Nullable JWKThumbprintConfirmation jkt,
							      final TenantContext tenantCtx) {

		provisionForLongLivedAuthorization(authz, null, alwaysUpdate, jkt, tenantCtx);
	}


	/**
	 * Subject and client ID must both match before a previous record's refresh token is reused. On
	 * mismatch both records are logged in full and an IllegalArgumentException is thrown.
	 */
	private static void ensureMatchingKeys(final ReadOnlyBaseAuthorization authz1, final ReadOnlyBaseAuthorization authz2) {

		if (authz1.getSubject().equals(authz2.getSubject()) && authz1.getClientID().equals(authz2.getClientID())) {
			// ok
			return;
		}

		final String msg = "Authorization mismatch: " +
			"authz-1: sub=" + authz1.getSubject() + " client_id=" + authz1.getClientID() + " " +
			"authz-2: sub=" + authz2.getSubject() + " client_id=" + authz2.getClientID();

		Loggers.AUTHZ_STORE_LOG.error("[AS0250] {}", msg);
		Loggers.AUTHZ_STORE_LOG.error("[AS0251] authz-1: {}", authz1.toJSONObject().toJSONString());
		Loggers.AUTHZ_STORE_LOG.error("[AS0252] authz-2: {}", authz2.toJSONObject().toJSONString());

		throw new IllegalArgumentException(msg);
	}



	/**
	 * Provisions a refresh token for the specified authorisation if it
	 * is configured to issue a refresh token, else clears any refresh
	 * token details of the authorisation.
	 *
	 * <p>See the method alias {@link
	 * #provisionForLongLivedAuthorization(ModifiableAuthorizationRecord, boolean, JWKThumbprintConfirmation, TenantContext)}.
	 *
	 * @param authz        The long-lived free access or delegation
	 *                     authorisation to provision a refresh token for.
	 *                     Must not be {@code null}.
	 * @param previousAuthz The previous authorisation. May be
	 *                      {@code null}.
	 * @param alwaysUpdate {@code true} to always generate a new refresh
	 *                     token.
	 * @param jkt          The JWK thumbprint confirmation (DPoP) for the
	 *                     refresh token, {@code null} if none.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 */
	public static void provisionForLongLivedAuthorization(final ModifiableAuthorizationRecord authz,
							      final @Nullable AuthorizationRecord previousAuthz,
							      final boolean alwaysUpdate,
							      final @Nullable JWKThumbprintConfirmation jkt,
							      final TenantContext tenantCtx) {

		// Clears every refresh token field, including lifetime and rotation flag, so values
		// inherited from a previous record do not survive.
		if (! authz.issuesRefreshToken()) {
			// remove any existing or inherited refresh token and lifetime
			authz.setRefreshToken(null);
			authz.setRefreshTokenIssueDate(null);
			authz.setRefreshTokenLifetime(Optional.empty());
			authz.setRotatesRefreshToken(Optional.empty());
			return;
		}

		final RefreshToken refreshToken;

		// An absent rotation flag counts as false.
		if (alwaysUpdate || authz.rotatesRefreshToken().orElse(false)) {
			// "rotatesRefreshToken=true":
			// always generate a new refresh token
			refreshToken = generateForLongLivedAuthorization(authz, jkt, tenantCtx);

		} else if (previousAuthz != null && previousAuthz.issuesRefreshToken() && previousAuthz.getRefreshToken() != null) {
			// "rotatesRefreshToken=false":
			// re-provision a new refresh token with the new
			// refresh token rotation flag and possibly lifetime
			ensureMatchingKeys(authz, previousAuthz);
			// Rebuilds the token from the previous record. In identifier mode it keeps the
			// previous secret; in legacy mode a fresh token results.
			refreshToken = recreateForLongLivedAuthorization(previousAuthz, jkt, tenantCtx);
		} else {
			// previous auth does not issue refresh token
			refreshToken = generateForLongLivedAuthorization(authz, jkt, tenantCtx);
		}

		authz.setRefreshToken(refreshToken);


		// A present lifetime is required from here on. With assertions off, an empty value makes
		// get() below throw NoSuchElementException.
		assert authz.getRefreshTokenLifetime().isPresent();

		final Instant now = Instant.now();

		// A lifetime of zero or less means the token never expires, so the issue date is cleared.
		if (authz.getRefreshTokenLifetime().get() > 0) {
			
			// expiring refresh token

			if (authz.getRefreshTokenIssueDate() == null) {

				// The clock restarts only when there was no expiring token before: no previous
				// record, no refresh token, or a previous lifetime that is absent, 0 or negative.
				// Otherwise the previous issue date is carried over, so re-provisioning does not
				// extend expiry.
				if (previousAuthz == null ||
					! previousAuthz.issuesRefreshToken() ||
					previousAuthz.getRefreshTokenLifetime().orElse(0L) <= 0) {

					authz.setRefreshTokenIssueDate(now);

				} else {

					authz.setRefreshTokenIssueDate(previousAuthz.getRefreshTokenIssueDate());
				}
			}

		} else {
			
			// non-expiring refresh token
			authz.setRefreshTokenIssueDate(null);
		}
	}


	private static RefreshToken generateForLongLivedAuthorization(final ReadOnlyBaseAuthorization authz,
								      final @Nullable JWKThumbprintConfirmation jkt,
								      final TenantContext tenantCtx) {

		assert authz.isLongLived();

		// Legacy tokens encode only subject, actor and client ID, so token binding is ignored.
		if (Configuration.from(tenantCtx).options.issueLegacyRefreshTokens) {
			return LegacyRefreshTokenCodec.generate(
				authz.getSubject(),
				authz.getActor(),
				authz.getClientID());
		} else {
			return IdentifierRefreshTokenCodec.generate(
				authz.getSubject(),
				authz.getActor(),
				authz.getClientID(),
				jkt,
				tenantCtx);
		}
	}


	private static RefreshToken recreateForLongLivedAuthorization(final AuthorizationRecord authz,
								      final @Nullable JWKThumbprintConfirmation jkt,
								      final TenantContext tenantCtx) {

		assert authz.isLongLived();
		assert authz.getRefreshToken() != null;

		if (Configuration.from(tenantCtx).options.issueLegacyRefreshTokens) {
			return LegacyRefreshTokenCodec.generate(
				authz.getSubject(),
				authz.getActor(),
				authz.getClientID());

		} else {
			// Identifier refresh token
			final Secret refreshTokenSecret;

			try {
				// A stored token that cannot be decoded is reported as IllegalArgumentException.
				refreshTokenSecret = IdentifierRefreshTokenCodec.decodeSecret(authz.getRefreshToken());

			} catch (CodecException e) {
				// Should not happen, abort
				throw new IllegalArgumentException(e);
			}

			return IdentifierRefreshTokenCodec.generate(
				authz.getSubject(),
				authz.getActor(),
				authz.getClientID(),
				jkt,
				refreshTokenSecret,
				tenantCtx);
		}
	}


	/**
	 * Private constructor.
	 */
	private RefreshTokenFactory() { }
}
