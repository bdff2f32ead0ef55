package com.nimbusds.authzstore.codecs;

import com.nimbusds.common.id.IdentifierWithHMAC;
import com.nimbusds.common.id.InvalidIdentifierException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import java.security.SecureRandom;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;

/**
 * Access / refresh token identifier with optional X.509 certificate
 * confirmation.
 *
 * <p><em>Important:</em> Use only in conjunction with a secure, confidential
 * client authentication mechanism!
 *
 * <p>This class provides the following extra method:
 * {@link #extractX509CertificateConfirmation(Base64URL)}.
 *
 * <p>See {@link IdentifierAccessTokenGenerator} for more information.
 */
@ThreadSafe
public class IdentifierWithX5TAccessTokenGenerator extends DefaultIdentifierAccessTokenGenerator {
	
	
	/**
	 * The access / refresh token key length octet byte length.
	 */
	static final int KEY_BYTE_LENGTH = 16;
	
	
	/**
	 * The secure random generator.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
	
	/**
	 * Creates a new access / refresh token generator.
	 *
	 * @param hmacKey A secret key for computing and verifying the HMAC
	 *                codes.
	 */
	public IdentifierWithX5TAccessTokenGenerator(final SecretKey hmacKey) {
		super(hmacKey);
	}
	
	
	@Override
	public BearerAccessToken generateAccessToken(final long lifetime,
						     final Scope scope,
						     final Base64URL x5t) {
		
		// The random part is always KEY_BYTE_LENGTH (16) bytes, so the thumbprint, when present,
		// starts at byte 16 of the identifier value.
		byte[] tokenSecret = new byte[KEY_BYTE_LENGTH];
		SECURE_RANDOM.nextBytes(tokenSecret);
		
		final byte[] tokenBytes;
		
		if (x5t != null) {
			// A SHA-256 thumbprint decodes to 32 bytes, giving a 48-byte value that
			// extractX509CertificateConfirmation recognises by its length.
			tokenBytes = ByteUtils.concat(tokenSecret, x5t.decode());
		} else {
			tokenBytes = tokenSecret;
		}
		
		return new BearerAccessToken(
			new IdentifierWithHMAC(tokenBytes, getHMACKey()).toString(),
			lifetime,
			scope);
	}
	
	
	@Override
	public Base64URL validateAndExtractValue(final BearerAccessToken token)
		throws InvalidIdentifierException {
		
		IdentifierWithHMAC id = IdentifierWithHMAC.parseAndValidate(token.getValue(), getHMACKey());
		// Keeps only the part before the first dot, the base64url value that precedes the HMAC in
		// the identifier string.
		return new Base64URL(id.toString().split("\\.")[0]);
	}
	
	
	/**
	 * Tries to extract and decode a potential X.509 certificate
	 * thumbprint confirmation present in a validated access /
	 * refresh token value.
	 *
	 * @param tokenKey The extracted and validated token key. Must not
	 *                 be {@code null}.
	 *
	 * @return The X.509 certificate thumbprint confirmation, as
	 *         a base64url-encoded string, {@code null} if not
	 *         specified or couldn't be decoded.
	 */
	public static Base64URL extractX509CertificateConfirmation(final Base64URL tokenKey) {
		
		if (tokenKey == null) {
			return null;
		}
		
		byte[] tokenBytes = tokenKey.decode();
		
		// Only a 16-byte secret plus a 32-byte thumbprint (48 bytes) counts as confirmed; a bare
		// 16-byte secret or any other length yields null.
		if (tokenBytes.length != KEY_BYTE_LENGTH + 32) {
			return null;
		}
		
		// Copies the 32 bytes from offset 16 to the end, i.e. exactly the thumbprint appended at
		// generation.
		byte[] x5tBytes = ByteUtils.subArray(tokenBytes, KEY_BYTE_LENGTH, 32);
		
		// base64url-encode
		return Base64URL.encode(x5tBytes);
	}
}
