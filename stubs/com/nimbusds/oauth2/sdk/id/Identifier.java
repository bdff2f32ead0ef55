// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.id;

import java.security.SecureRandom;
import java.util.Base64;

import net.minidev.json.JSONAware;
import net.minidev.json.JSONValue;

// A string identifier, compared by class and value, written as a JSON string.
public class Identifier implements JSONAware {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final String value;

	public Identifier(final String value) {
		if (value == null || value.isBlank()) throw new IllegalArgumentException("The value must not be null or blank");
		this.value = value;
	}

	// A random Base64URL value of the given byte length.
	public Identifier(final int byteLength) {
		this(randomBase64URL(byteLength));
	}

	static String randomBase64URL(final int byteLength) {
		byte[] b = new byte[byteLength];
		RANDOM.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toJSONString() {
		return "\"" + JSONValue.escape(value) + "\"";
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public boolean equals(final Object o) {
		return o != null && o.getClass() == getClass() && value.equals(((Identifier) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
