// Stand-in for the maker's JWK set specification, written from this project's callers.
package com.nimbusds.openid.connect.provider.jwkset;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rotated keys of the OpenID provider's JWK set. Each kind is every
 * private key with a key ID and the stated use that fits the algorithm, in
 * the order of the set: the first is the current key, the others are kept
 * for tokens issued before a rotation.
 */
public final class JWKsSpec {


	/**
	 * The JWS algorithm of each EC curve.
	 */
	static final Map<Object, String> EC_CURVE_ALGS = Map.of("P-256", "ES256", "P-384", "ES384", "P-521", "ES512", "secp256k1", "ES256K");


	public static final class OP {


		/**
		 * RSA signing keys of at least 2048 bits, use "sig".
		 */
		public static final class RotatedRSASigning {

			public static List<RSAKey> loadKeys(final JWKSet jwkSet, final JWSAlgorithm alg) {

				return select(jwkSet, new JWKMatcher.Builder()
					.keyType(KeyType.RSA)
					.hasKeyID(true)
					.keyUses(KeyUse.SIGNATURE)
					.algorithms(alg, null)
					.privateOnly(true)
					.minKeySize(2048)
					.build());
			}
		}


		/**
		 * EC signing keys on the curve of the algorithm (RFC 7518
		 * section 3.4, RFC 8812), use "sig".
		 */
		public static final class RotatedECSigning {

			public static List<ECKey> loadKeys(final JWKSet jwkSet, final JWSAlgorithm alg) {

				List<ECKey> keys = select(jwkSet, new JWKMatcher.Builder()
					.keyType(KeyType.EC)
					.hasKeyID(true)
					.keyUses(KeyUse.SIGNATURE)
					.algorithms(alg, null)
					.privateOnly(true)
					.build());

				keys.removeIf(key -> ! alg.getName().equals(EC_CURVE_ALGS.get(key.toJSONObject().get("crv"))));
				return keys;
			}
		}


		/**
		 * EdDSA signing keys on the Ed25519 curve (RFC 8037), use "sig".
		 */
		public static final class RotatedEdDSASigning {

			public static List<OctetKeyPair> loadKeys(final JWKSet jwkSet) {

				List<OctetKeyPair> keys = select(jwkSet, new JWKMatcher.Builder()
					.keyType(KeyType.OKP)
					.hasKeyID(true)
					.keyUses(KeyUse.SIGNATURE)
					.privateOnly(true)
					.build());

				keys.removeIf(key -> ! "Ed25519".equals(key.toJSONObject().get("crv")));
				return keys;
			}
		}


		/**
		 * AES keys of 128, 192 or 256 bits for direct encryption ("dir")
		 * of access tokens, use "enc", of the length the method needs;
		 * the refresh token and subject keys are not among them.
		 */
		public static final class RotatedAccessTokenDirectEncryption {

			public static List<OctetSequenceKey> loadKeys(final JWKSet jwkSet, final EncryptionMethod enc) {

				List<OctetSequenceKey> keys = select(jwkSet, new JWKMatcher.Builder()
					.keyType(KeyType.OCT)
					.hasKeyID(true)
					.keyUses(KeyUse.ENCRYPTION)
					.algorithms(JWEAlgorithm.DIR, null)
					.privateOnly(true)
					.keySizes(128, 192, 256)
					.build());

				keys.removeIf(key -> key.size() != enc.cekBitLength() || JWKSetSpec.KEY_IDS.contains(key.getKeyID()));
				return keys;
			}
		}
	}


	@SuppressWarnings("unchecked")
	static <T extends JWK> List<T> select(final JWKSet jwkSet, final JWKMatcher matcher) {

		List<T> keys = new ArrayList<>();
		for (JWK jwk: new JWKSelector(matcher).select(jwkSet)) {
			keys.add((T) jwk);
		}
		return keys;
	}


	private JWKsSpec() {}
}
