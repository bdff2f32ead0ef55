// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.jwk;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.Map;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.ByteUtils;

/** Octet key pair JWK, Ed25519 (RFC 8037). */
public final class OctetKeyPair extends JWK {

	/** The DER prefix of an Ed25519 SubjectPublicKeyInfo (RFC 8410), followed by the 32 key bytes. */
	private static final byte[] X509_PREFIX = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

	OctetKeyPair(final Map<String, Object> params)
		throws ParseException {
		super(params, null);
		// Any string curve passes here, so an unknown curve surfaces only in toPublicKey or
		// toPrivateKey; the library's parser rejects a curve outside its supported set at parse
		// time.
		if (! (params.get("crv") instanceof String)) throw new ParseException("Missing OKP JWK curve", 0);
		b64("x", true);
		b64("d", false);
	}

	private void checkEd25519()
		throws JOSEException {
		if (! "Ed25519".equals(params.get("crv"))) throw new JOSEException("Unsupported OKP curve: " + params.get("crv"));
	}

	public PublicKey toPublicKey()
		throws JOSEException {
		checkEd25519();
		try {
			return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(ByteUtils.concat(X509_PREFIX, member("x").decode())));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Invalid Ed25519 public key: " + e.getMessage(), e);
		}
	}

	public PrivateKey toPrivateKey()
		throws JOSEException {
		checkEd25519();
		if (! isPrivate()) throw new JOSEException("The OKP JWK doesn't contain a private part");
		try {
			return KeyFactory.getInstance("Ed25519").generatePrivate(new EdECPrivateKeySpec(NamedParameterSpec.ED25519, member("d").decode()));
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Invalid Ed25519 private key: " + e.getMessage(), e);
		}
	}

	@Override
	public OctetKeyPair toPublicJWK() {
		return (OctetKeyPair) super.toPublicJWK();
	}

	@Override
	public boolean isPrivate() {
		return params.get("d") != null;
	}

	@Override
	public int size() {
		return member("x").decode().length * 8;
	}
}
