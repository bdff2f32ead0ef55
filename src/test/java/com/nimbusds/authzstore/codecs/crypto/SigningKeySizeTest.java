/*
 * Checks that RS256 signing through JWS.sign and JWSFacility works with a 3072-bit RSA key and is
 * refused with a 1024-bit key. JWS.sign throws JOSEException for the weak key, while the
 * JWSFacility constructor throws IllegalArgumentException, so a weak key is turned away when the
 * facility is set up, before any signing. The keys are generated with the JDK and written into a
 * JWK set by hand.
 */
package com.nimbusds.authzstore.codecs.crypto;

import static org.junit.Assert.*;

import com.nimbusds.authzstore.codecs.JWSFacility;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

/** RSA keys sign JWT access tokens from 2048 bits up, weaker ones are refused. */
public class SigningKeySizeTest {

	/**
	 * Writes a BigInteger as unpadded Base64URL of its unsigned big-endian bytes, the form a JWK
	 * uses. toByteArray prepends a zero byte when the top bit is set, to keep the value positive,
	 * and that byte is skipped. For example, 255 gives bytes 00 FF, of which only FF is encoded.
	 */
	private static String b64(final BigInteger i) {
		byte[] bytes = i.toByteArray();
		int skip = bytes[0] == 0 ? 1 : 0;
		return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOfRange(bytes, skip, bytes.length));
	}

	/**
	 * Builds a one-key set with only n, e and d and no CRT values. The kid is "rsa-" plus the bit
	 * count, so the signed header shows which key was used.
	 */
	private static JWKSet rsaSigningKey(final int bits) throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(bits);
		KeyPair pair = gen.generateKeyPair();
		return JWKSet.parse("{\"keys\":[{\"kty\":\"RSA\",\"kid\":\"rsa-" + bits + "\",\"use\":\"sig\",\"alg\":\"RS256\"," +
			"\"n\":\"" + b64(((RSAPublicKey) pair.getPublic()).getModulus()) + "\",\"e\":\"" + b64(((RSAPublicKey) pair.getPublic()).getPublicExponent()) + "\"," +
			"\"d\":\"" + b64(((RSAPrivateKey) pair.getPrivate()).getPrivateExponent()) + "\"}]}");
	}

	@Test
	public void keysOfAtLeast2048BitsSign() throws Exception {
		JWTClaimsSet claims = new JWTClaimsSet.Builder().subject("alice").build();
		JWKSet strong = rsaSigningKey(3072);
		// The kid in the header shows that the key in the set was the one picked.
		assertEquals("rsa-3072", JWS.sign(null, claims, strong, false, JWSAlgorithm.RS256).getHeader().getKeyID());
		assertEquals("alice", new JWSFacility(strong, JWSAlgorithm.RS256).createSignedJWT(claims).getJWTClaimsSet().getClaim("sub"));

		JWKSet weak = rsaSigningKey(1024);
		assertThrows(JOSEException.class, () -> JWS.sign(null, claims, weak, false, JWSAlgorithm.RS256));
		assertThrows(IllegalArgumentException.class, () -> new JWSFacility(weak, JWSAlgorithm.RS256));
	}
}
