package com.nimbusds.authzstore;

import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Access token supplement. Supplements the access token claims that are
 * provided via the {@link com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization access
 * token authorisation object}.
 */
@Immutable
public final class AccessTokenSupplement {


	/**
	 * The associated OAuth 2.0 client X.509 certificate confirmation.
	 */
	private final @Nullable X509CertificateConfirmation clientCnfX5t;


	/**
	 * Creates a new empty access token supplement.
	 */
	public AccessTokenSupplement() {

		// Delegates so an empty supplement is the same as one built with a null confirmation, and
		// the getter then returns null.
		this(null);
	}


	/**
	 * Creates a new access token supplement with the specified OAuth 2.0
	 * client X.509 certificate confirmation.
	 *
	 * @param clientCnfX5t The associated OAuth 2.0 client X.509
	 *                     certificate confirmation. Optional, pass
	 *                     {@code null} if not used.
	 */
	public AccessTokenSupplement(final @Nullable X509CertificateConfirmation clientCnfX5t) {

		// Stored as given with no null check, since a null here means the token carries no client
		// certificate binding.
		this.clientCnfX5t = clientCnfX5t;
	}


	/**
	 * Returns the associated OAuth 2.0 client X.509 certificate
	 * confirmation.
	 *
	 * @return The associated OAuth 2.0 client X.509 certificate
	 * confirmation, {@code null} if not specified.
	 */
	public @Nullable X509CertificateConfirmation getClientX509CertificateConfirmation() {

		return clientCnfX5t;
	}
}
