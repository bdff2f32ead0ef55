// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

import java.util.Set;

/** JWS algorithm (RFC 7518 section 3, RFC 8037). */
public final class JWSAlgorithm extends Algorithm {

	public static final JWSAlgorithm RS256 = new JWSAlgorithm("RS256");
	public static final JWSAlgorithm RS384 = new JWSAlgorithm("RS384");
	public static final JWSAlgorithm RS512 = new JWSAlgorithm("RS512");
	public static final JWSAlgorithm PS256 = new JWSAlgorithm("PS256");
	public static final JWSAlgorithm PS384 = new JWSAlgorithm("PS384");
	public static final JWSAlgorithm PS512 = new JWSAlgorithm("PS512");
	public static final JWSAlgorithm ES256 = new JWSAlgorithm("ES256");
	public static final JWSAlgorithm ES256K = new JWSAlgorithm("ES256K");
	public static final JWSAlgorithm ES384 = new JWSAlgorithm("ES384");
	public static final JWSAlgorithm ES512 = new JWSAlgorithm("ES512");
	public static final JWSAlgorithm EdDSA = new JWSAlgorithm("EdDSA");

	/** Algorithm families by key type. */
	public static final class Family {
		/**
		 * Only the RSA, EC and ED families exist here; the library also has HMAC_SHA with HS256,
		 * HS384 and HS512, which parse() returns here as new instances in no family.
		 */
		public static final Set<JWSAlgorithm> RSA = Set.of(RS256, RS384, RS512, PS256, PS384, PS512);
		public static final Set<JWSAlgorithm> EC = Set.of(ES256, ES256K, ES384, ES512);
		public static final Set<JWSAlgorithm> ED = Set.of(EdDSA);
		private Family() {}
	}

	public JWSAlgorithm(final String name) {
		super(name);
	}

	public static JWSAlgorithm parse(final String s) {
		for (Set<JWSAlgorithm> family: Set.of(Family.RSA, Family.EC, Family.ED)) {
			for (JWSAlgorithm alg: family) {
				if (alg.getName().equals(s)) return alg;
			}
		}
		return new JWSAlgorithm(s);
	}
}
