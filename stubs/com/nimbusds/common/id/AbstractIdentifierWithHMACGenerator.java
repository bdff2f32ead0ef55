// Stand-in for the maker's common library, written from this project's callers.
package com.nimbusds.common.id;

import javax.crypto.SecretKey;

/** Base of generators of HMAC-protected identifiers, holding the HMAC key. */
public abstract class AbstractIdentifierWithHMACGenerator<T> implements IdentifierWithHMACGenerator<T> {

	private final SecretKey hmacKey;

	protected AbstractIdentifierWithHMACGenerator(final SecretKey hmacKey) {
		this.hmacKey = hmacKey;
	}

	public SecretKey getHMACKey() {
		return hmacKey;
	}
}
