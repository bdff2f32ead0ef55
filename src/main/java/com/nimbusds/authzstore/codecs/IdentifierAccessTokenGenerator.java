package com.nimbusds.authzstore.codecs;

import com.nimbusds.common.id.IdentifierWithHMACGenerator;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import net.jcip.annotations.ThreadSafe;

/**
 * Generator of identifier-based access tokens.
 */
@ThreadSafe
public interface IdentifierAccessTokenGenerator extends IdentifierWithHMACGenerator<BearerAccessToken> {


	/**
	 * Generates a new access token.
	 *
	 * @param lifetime The requested lifetime in seconds.
	 * @param scope    The granted scope. May be {@code null}.
	 * @param x5t      The X.509 certificate thumbprint. May be
	 *                 {@code null}.
	 *
	 * @return The access token.
	 */
	BearerAccessToken generateAccessToken(final long lifetime, final Scope scope, Base64URL x5t);
}
