// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

// A secret string, compared by value in constant time.
public class Secret {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final String value;

	public Secret(final String value) {
		if (value == null) throw new IllegalArgumentException("The secret must not be null");
		this.value = value;
	}

	// A random secret of the given byte length, Base64URL-encoded.
	public Secret(final int byteLength) {
		byte[] b = new byte[byteLength];
		RANDOM.nextBytes(b);
		value = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	public String getValue() {
		return value;
	}

	public byte[] getValueBytes() {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof Secret && MessageDigest.isEqual(getValueBytes(), ((Secret) o).getValueBytes());
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
