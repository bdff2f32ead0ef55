// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.jwk;

/** JWK public key use, the "use" parameter (RFC 7517 section 4.2). */
public enum KeyUse {

	SIGNATURE("sig"), ENCRYPTION("enc");

	private final String identifier;

	KeyUse(final String identifier) {
		this.identifier = identifier;
	}

	public String identifier() {
		return identifier;
	}

	@Override
	public String toString() {
		return identifier;
	}
}
