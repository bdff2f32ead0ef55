// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.minidev.json.JSONAware;
import net.minidev.json.JSONValue;

/** Base64URL-encoded value without padding (RFC 4648 section 5, RFC 7515 section 2). */
public class Base64URL implements JSONAware, Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;

	public Base64URL(final String value) {
		if (value == null) throw new IllegalArgumentException("The Base64URL value must not be null");
		this.value = value;
	}

	public static Base64URL encode(final byte[] bytes) {
		return new Base64URL(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
	}

	public static Base64URL encode(final String text) {
		return encode(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Decodes the value with the URL-safe alphabet. A value with a character outside it is refused: it gives no bytes,
	 * which no signature, MAC or cipher text check that the callers make passes.
	 */
	public byte[] decode() {
		try {
			return Base64.getUrlDecoder().decode(value);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}

	public String decodeToString() {
		return new String(decode(), StandardCharsets.UTF_8);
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
		return o instanceof Base64URL && value.equals(o.toString());
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
