package com.nimbusds.authzstore;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token binding and confirmation method thumbprints information.
 *
 * <p>Supports mTLS and DPoP binding methods.
 */
@Immutable
public final class TokenBinding {
	
	
	/**
	 * The client X.509 certificate confirmation thumbprint (mTLS),
	 * {@code null} if not applicable.
	 */
	private final @Nullable X509CertificateConfirmation clientCnfX5t;
	
	
	/**
	 * JWK thumbprint confirmation (DPoP), {@code null} if not
	 * applicable.
	 */
	private final @Nullable JWKThumbprintConfirmation jwkCnf;
	
	
	/**
	 * Specifies if refresh tokens will be issued with DPoP.
	 * {@link #jwkCnf} must be set. Rare case.
	 */
	private final boolean issueRefreshTokenWithDPoP;
	
	
	/**
	 * The subject session key, {@code null} if not applicable.
	 */
	private final @Nullable Base64URL sidKey;
	
	
	/**
	 * Creates an empty instance.
	 */
	public TokenBinding() {
		// No mTLS or DPoP binding, and refresh tokens are not bound with DPoP.
		this(null, null, false);
	}
	
	
	/**
	 * Creates a new instance.
	 *
	 * @param clientCnfX5t             The client X.509 certificate
	 *                                 confirmation thumbprint (mTLS),
	 *                                 {@code null} if not applicable.
	 * @param jwkCnf                   JWK thumbprint confirmation
	 *                                 (DPoP), {@code null} if not
	 *                                 applicable.
	 * @param issueRefreshTokenWithDPoP Specifies if a refresh token should
	 *                                  be issued with DPoP. Rare case,
	 *                                  {@code jwkCnf} must be set.
	 */
	public TokenBinding(@Nullable final X509CertificateConfirmation clientCnfX5t,
			    @Nullable final JWKThumbprintConfirmation jwkCnf, final boolean issueRefreshTokenWithDPoP) {
		this(clientCnfX5t, jwkCnf, issueRefreshTokenWithDPoP, null);
	}
	
	
	/**
	 * Creates a new instance with a subject session key.
	 *
	 * @param clientCnfX5t             The client X.509 certificate
	 *                                 confirmation thumbprint (mTLS),
	 *                                 {@code null} if not applicable.
	 * @param jwkCnf                   JWK thumbprint confirmation
	 *                                 (DPoP), {@code null} if not
	 *                                 applicable.
	 * @param issueRefreshTokenWithDPoP Specifies if a refresh token should
	 *                                  be issued with DPoP. Rare case,
	 *                                  {@code jwkCnf} must be set.
	 * @param sidKey                    The subject session key,
	 *                                  {@code null} if not applicable.
	 */
	public TokenBinding(@Nullable final X509CertificateConfirmation clientCnfX5t,
			    @Nullable final JWKThumbprintConfirmation jwkCnf,
			    final boolean issueRefreshTokenWithDPoP,
			    @Nullable final Base64URL sidKey) {
		// Nothing checks that jwkCnf is set when issueRefreshTokenWithDPoP is true. With jwkCnf
		// null, the refresh token getter returns null whatever the flag says.
		this.clientCnfX5t = clientCnfX5t;
		this.jwkCnf = jwkCnf;
		this.issueRefreshTokenWithDPoP = issueRefreshTokenWithDPoP;
		this.sidKey = sidKey;
	}
	
	
	/**
	 * Returns the client X.509 certificate confirmation
	 * thumbprint.
	 *
	 * @return The client X.509 certificate confirmation thumbprint,
	 *         {@code null} if not applicable.
	 */
	public @Nullable X509CertificateConfirmation getClientX509CertificateConfirmationForAccessToken() {
		return clientCnfX5t;
	}
	
	
	/**
	 * Returns the JWK thumbprint confirmation (DPoP)
	 * for access tokens, null if not applicable.
	 *
	 * @return The JWK thumbprint confirmation (DPoP) else {@code null}
	 */
	public @Nullable JWKThumbprintConfirmation getJWKThumbprintConfirmationForAccessToken() {
		return jwkCnf;
	}
	
	
	/**
	 * Returns the JWK thumbprint confirmation (DPoP) for refresh tokens if applicable.
	 *
	 * @return The JWK thumbprint confirmation (DPoP) else {@code null}
	 */
	public @Nullable JWKThumbprintConfirmation getJWKThumbprintConfirmationForRefreshToken() {
		// The refresh token gets the DPoP thumbprint only when the flag is set. Otherwise it gets
		// no thumbprint even if access tokens are bound.
		if(issueRefreshTokenWithDPoP) {
			return jwkCnf;
		}
		return null;
	}
	
	
	/**
	 * Returns the subject session key.
	 *
	 * @return The subject session key, {@code null} if not applicable.
	 */
	public @Nullable Base64URL getSIDKey() {
		return sidKey;
	}
}
