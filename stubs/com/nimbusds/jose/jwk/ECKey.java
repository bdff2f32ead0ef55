// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.jwk;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.text.ParseException;
import java.util.Map;

import com.nimbusds.jose.JOSEException;

/** EC JWK (RFC 7518 section 6.2, RFC 8812 for secp256k1). */
public final class ECKey extends JWK {

	/** JWK curve names to their standard names. */
	private static final Map<String, String> CURVES = Map.of("P-256", "secp256r1", "secp256k1", "secp256k1", "P-384", "secp384r1", "P-521", "secp521r1");

	private final PrivateKey privateKey;

	/** @param privateKey A private key held outside the JSON (e.g. in a PKCS#11 key store), {@code null} if none. */
	public ECKey(final Map<String, Object> params, final PrivateKey privateKey, final KeyStore keyStore)
		throws ParseException {
		super(params, keyStore);
		this.privateKey = privateKey;
		if (! CURVES.containsKey(params.get("crv"))) throw new ParseException("Unsupported EC JWK curve: " + params.get("crv"), 0);
		b64("x", true);
		b64("y", true);
		b64("d", false);
	}

	private ECParameterSpec spec()
		throws GeneralSecurityException {
		AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
		ap.init(new ECGenParameterSpec(CURVES.get((String) params.get("crv"))));
		return ap.getParameterSpec(ECParameterSpec.class);
	}

	private BigInteger integer(final String name) {
		return new BigInteger(1, member(name).decode());
	}

	public ECPublicKey toECPublicKey()
		throws JOSEException {
		try {
			return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(integer("x"), integer("y")), spec()));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Invalid EC public key: " + e.getMessage(), e);
		}
	}

	/** The private key, {@code null} if this is a public JWK. */
	public PrivateKey toPrivateKey()
		throws JOSEException {
		if (privateKey != null || params.get("d") == null) return privateKey;
		try {
			return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(integer("d"), spec()));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Invalid EC private key: " + e.getMessage(), e);
		}
	}

	@Override
	public boolean isPrivate() {
		return privateKey != null || params.get("d") != null;
	}

	@Override
	public int size() {
		return "P-384".equals(params.get("crv")) ? 384 : "P-521".equals(params.get("crv")) ? 521 : 256;
	}
}
