/*
 * Builds bearer access tokens whose values are HMAC-protected identifiers made with the superclass
 * key, and checks such values against the same key.
 */
package com.nimbusds.authzstore.codecs;

import com.nimbusds.common.id.AbstractIdentifierWithHMACGenerator;
import com.nimbusds.common.id.IdentifierWithHMAC;
import com.nimbusds.common.id.InvalidIdentifierException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

/**
 * Default identifier-based access token generator.
 */
@ThreadSafe
public class DefaultIdentifierAccessTokenGenerator extends AbstractIdentifierWithHMACGenerator<BearerAccessToken> implements IdentifierAccessTokenGenerator {


	/**
	 * Creates a new identifier-based access token generator.
	 *
	 * @param hmacKey The HMAC key, must not be {@code null}.
	 */
	public DefaultIdentifierAccessTokenGenerator(final SecretKey hmacKey) {
		super(hmacKey);
	}


	@Override
	public BearerAccessToken generateAccessToken(final long lifetime, final Scope scope, final Base64URL x5t) {
		// Lifetime and scope ride on the token object; the value itself holds only the identifier
		// and its HMAC.
		return new BearerAccessToken(new IdentifierWithHMAC(getHMACKey()).toString(), lifetime, scope);
	}


	@Override
	public BearerAccessToken generate() {
		return new BearerAccessToken(new IdentifierWithHMAC(getHMACKey()).toString());
	}


	@Override
	public BearerAccessToken applyHMAC(final Base64URL value) {
		// The value is decoded to bytes first, so the HMAC covers the raw identifier rather than
		// its Base64URL text.
		return new BearerAccessToken(new IdentifierWithHMAC(value.decode(), getHMACKey()).toString());
	}


	@Override
	public Base64URL validateAndExtractValue(final BearerAccessToken token) throws InvalidIdentifierException {

		IdentifierWithHMAC id = IdentifierWithHMAC.parseAndValidate(token.getValue(), getHMACKey());
		// Only the text before the first dot is returned; a value failing HMAC validation has
		// already thrown above.
		return new Base64URL(id.toString().split("\\.")[0]);
	}
}
