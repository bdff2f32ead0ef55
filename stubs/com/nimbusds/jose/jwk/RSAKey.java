// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.jwk;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.ParseException;
import java.util.Map;

import com.nimbusds.jose.JOSEException;

/** RSA JWK (RFC 7518 section 6.3). */
public final class RSAKey extends JWK {

	private final PrivateKey privateKey;

	/** @param privateKey A private key held outside the JSON (e.g. in a PKCS#11 key store), {@code null} if none. */
	public RSAKey(final Map<String, Object> params, final PrivateKey privateKey, final KeyStore keyStore)
		throws ParseException {
		super(params, keyStore);
		this.privateKey = privateKey;
		b64("n", true);
		b64("e", true);
		for (String name: new String[]{"d", "p", "q", "dp", "dq", "qi"}) b64(name, false);
	}

	private BigInteger integer(final String name) {
		return new BigInteger(1, member(name).decode());
	}

	public RSAPublicKey toRSAPublicKey()
		throws JOSEException {
		try {
			return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(integer("n"), integer("e")));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Invalid RSA public key: " + e.getMessage(), e);
		}
	}

	/** The private key, {@code null} if this is a public JWK. */
	public PrivateKey toPrivateKey()
		throws JOSEException {
		if (privateKey != null || params.get("d") == null) return privateKey;
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(params.get("qi") == null ?
				new RSAPrivateKeySpec(integer("n"), integer("d")) :
				new RSAPrivateCrtKeySpec(integer("n"), integer("e"), integer("d"), integer("p"), integer("q"), integer("dp"), integer("dq"), integer("qi")));
		} catch (GeneralSecurityException | NullPointerException e) {
			throw new JOSEException("Invalid RSA private key: " + e.getMessage(), e);
		}
	}

	@Override
	public boolean isPrivate() {
		return privateKey != null || params.get("d") != null;
	}

	@Override
	public int size() {
		return integer("n").bitLength();
	}
}
