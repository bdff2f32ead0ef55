// Stand-in for the maker's common library, written from this project's callers.
package com.nimbusds.common.id;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * An identifier value with its HMAC-SHA-256 appended, as
 * {@code base64url(value) "." base64url(HMAC-SHA-256(key, value))}.
 */
public final class IdentifierWithHMAC {

	/** The byte length of generated identifier values. */
	private static final int VALUE_BYTE_LENGTH = 16;

	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	private final byte[] value;

	private final byte[] hmac;

	/** Generates a random identifier value and applies the HMAC. */
	public IdentifierWithHMAC(final SecretKey hmacKey) {
		this(randomValue(), hmacKey);
	}

	/** Applies the HMAC to the specified identifier value. */
	public IdentifierWithHMAC(final byte[] value, final SecretKey hmacKey) {
		this.value = value;
		hmac = computeHMAC(value, hmacKey);
	}

	private static byte[] randomValue() {
		byte[] bytes = new byte[VALUE_BYTE_LENGTH];
		SECURE_RANDOM.nextBytes(bytes);
		return bytes;
	}

	private static byte[] computeHMAC(final byte[] value, final SecretKey hmacKey) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(hmacKey.getEncoded(), "HmacSHA256"));
			return mac.doFinal(value);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("HMAC-SHA-256 computation failed: " + e.getMessage(), e);
		}
	}

	/** Parses an identifier with HMAC and checks the HMAC with the specified key. */
	public static IdentifierWithHMAC parseAndValidate(final String s, final SecretKey hmacKey)
		throws InvalidIdentifierException {

		String[] parts = s.split("\\.", -1);
		if (parts.length != 2) {
			throw new InvalidIdentifierException("Invalid identifier: Expected value and HMAC separated by a dot");
		}
		final byte[] value;
		final byte[] hmac;
		try {
			value = Base64.getUrlDecoder().decode(parts[0]);
			hmac = Base64.getUrlDecoder().decode(parts[1]);
		} catch (IllegalArgumentException e) {
			throw new InvalidIdentifierException("Invalid identifier: Bad base64url encoding");
		}
		IdentifierWithHMAC id = new IdentifierWithHMAC(value, hmacKey);
		if (! MessageDigest.isEqual(id.hmac, hmac)) {
			throw new InvalidIdentifierException("Invalid identifier: HMAC mismatch");
		}
		return id;
	}

	@Override
	public String toString() {
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		return encoder.encodeToString(value) + "." + encoder.encodeToString(hmac);
	}
}
