// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.jwk;

/** JWK key type, the "kty" parameter (RFC 7518 section 6.1, RFC 8037). */
public enum KeyType {

	RSA("RSA"), EC("EC"), OCT("oct"), OKP("OKP");

	private final String value;

	KeyType(final String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
