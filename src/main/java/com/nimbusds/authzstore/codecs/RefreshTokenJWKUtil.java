package com.nimbusds.authzstore.codecs;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetSequenceKey;

import java.util.List;

import javax.crypto.SecretKey;

/**
 * Utility for working with a JWK set generated for the OpenID Provider.
 * Extracts a key for encrypting refresh tokens.
 */
public final class RefreshTokenJWKUtil {
	
	
	/**
	 * Designated refresh token encryption key ID.
	 */
	static final String ENCRYPTION_KEY_ID = "refresh-token-encrypt";
	
	
	/**
	 * The JWK matcher for the refresh token symmetric encryption key.
	 */
	private static final JWKMatcher ENCRYPTION_KEY_MATCHER =
		new JWKMatcher.Builder()
			.keyType(KeyType.OCT)
			.keyUse(KeyUse.ENCRYPTION)
			.keyID(ENCRYPTION_KEY_ID)
			.keySizes(256)
			.build();
	
	
	/**
	 * Extracts the refresh token encryption key.
	 *
	 * @param opJWKSet The OpenID Provider JWK set. Must not be
	 *                 {@code null}.
	 *
	 * @return The refresh token symmetric encryption key.
	 */
	public static SecretKey extractEncryptionKey(final JWKSet opJWKSet) {
		
		// The matcher requires all of: octet key type, encryption use, the designated key ID and
		// exactly 256 bits; a key failing any of these is ignored.
		List<JWK> aesKeyMatches = new JWKSelector(ENCRYPTION_KEY_MATCHER).select(opJWKSet);
		
		if (aesKeyMatches.isEmpty())
			throw new StoreException("Invalid JWK set: Must contain a refresh token encryption key with properties: " + ENCRYPTION_KEY_MATCHER);
		
		// More than one match is rejected rather than picking the first, so the chosen key never
		// depends on the order of the set.
		if (aesKeyMatches.size() > 1)
			throw new StoreException("Invalid JWK set: Too many refresh token encryption keys, must be one");
		
		// The cast holds because the matcher admits only octet sequence keys.
		OctetSequenceKey jwk = (OctetSequenceKey)aesKeyMatches.get(0);
		
		// The 256-bit octets become an AES secret key.
		return jwk.toSecretKey("AES");
	}
}
