// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.jwk;

import java.util.ArrayList;
import java.util.List;

/** Selects the keys of a JWK set that a matcher accepts, in set order. */
public final class JWKSelector {

	private final JWKMatcher matcher;

	public JWKSelector(final JWKMatcher matcher) {
		this.matcher = matcher;
	}

	public List<JWK> select(final JWKSet jwkSet) {
		List<JWK> matches = new ArrayList<>();
		for (JWK jwk: jwkSet.getKeys()) {
			if (matcher.matches(jwk)) matches.add(jwk);
		}
		return matches;
	}
}
