// Stand-in for the maker's JWK set loader, written from this project's callers.
package com.nimbusds.jose.jwk.loader;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.nimbusds.jose.jwk.JWK;

/** Feeds the signing keys in turn (round robin), so that signing is spread over them. */
public final class SigningJWKFeeder<T extends JWK> {

	private final List<T> jwks;

	private final AtomicInteger next = new AtomicInteger();

	public SigningJWKFeeder(final List<T> jwks) {
		if (jwks.isEmpty()) throw new IllegalArgumentException("At least one signing JWK is required");
		this.jwks = List.copyOf(jwks);
	}

	public T getJWK() {
		return jwks.get(Math.floorMod(next.getAndIncrement(), jwks.size()));
	}
}
