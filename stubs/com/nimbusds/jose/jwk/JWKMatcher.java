// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.jwk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.nimbusds.jose.Algorithm;

/** JWK matcher; a key must meet every criterion set, and a null in a set of allowed values admits a key without that parameter. */
public final class JWKMatcher {

	private final Map<String, Object> criteria = new LinkedHashMap<>();

	public static class Builder {

		private final JWKMatcher matcher = new JWKMatcher();

		/**
		 * A null passed to keyType, keyUse or keyID is stored here as an allowed value, so only
		 * keys lacking that parameter match; the library's builder instead drops the criterion, so
		 * any key matches.
		 */
		@SafeVarargs
		private <T> Builder set(final String name, final T... values) {
			matcher.criteria.put(name, new HashSet<>(Arrays.asList(values)));
			return this;
		}

		public Builder keyType(final KeyType kty) {
			return set("kty", kty);
		}

		public Builder keyUse(final KeyUse use) {
			return set("use", use);
		}

		public Builder keyUses(final KeyUse... uses) {
			return set("use", uses);
		}

		public Builder keyID(final String kid) {
			return set("kid", kid);
		}

		public Builder hasKeyID(final boolean hasKeyID) {
			matcher.criteria.put("has_kid", hasKeyID);
			return this;
		}

		public Builder algorithms(final Algorithm... algs) {
			return set("alg", algs);
		}

		public Builder privateOnly(final boolean privateOnly) {
			matcher.criteria.put("private_only", privateOnly);
			return this;
		}

		public Builder keySize(final int bits) {
			return keySizes(bits);
		}

		public Builder keySizes(final int... bits) {
			return set("size", Arrays.stream(bits).boxed().toArray());
		}

		public Builder minKeySize(final int bits) {
			matcher.criteria.put("min_size", bits);
			return this;
		}

		public JWKMatcher build() {
			return matcher;
		}
	}

	private boolean allows(final String name, final Object value) {
		return ! (criteria.get(name) instanceof Set) || ((Set<?>) criteria.get(name)).contains(value);
	}

	public boolean matches(final JWK jwk) {
		return allows("kty", jwk.getKeyType()) && allows("use", jwk.getKeyUse()) && allows("kid", jwk.getKeyID())
			&& allows("alg", jwk.getAlgorithm()) && allows("size", jwk.size())
			&& (! Boolean.TRUE.equals(criteria.get("has_kid")) || jwk.getKeyID() != null)
			&& (! Boolean.TRUE.equals(criteria.get("private_only")) || jwk.isPrivate())
			&& jwk.size() >= (Integer) criteria.getOrDefault("min_size", 0);
	}

	@Override
	public String toString() {
		return criteria.toString();
	}
}
