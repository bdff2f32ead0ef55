// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.crypto;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.impl.EdDSAProvider;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.util.Base64URL;

/** Ed25519 signer (RFC 8037). */
public class Ed25519Signer extends EdDSAProvider implements JWSSigner {

	private final PrivateKey privateKey;

	/**
	 * The library requires crv Ed25519 and a private part and throws JOSEException otherwise; this
	 * constructor checks neither.
	 */
	public Ed25519Signer(final OctetKeyPair okp)
		throws JOSEException {
		privateKey = okp.toPrivateKey();
	}

	@Override
	public Base64URL sign(final JWSHeader header, final byte[] signingInput)
		throws JOSEException {
		if (! JWSAlgorithm.EdDSA.equals(header.getAlgorithm())) throw new JOSEException("Unsupported EdDSA JWS algorithm: " + header.getAlgorithm());
		try {
			Signature signer = Signature.getInstance("Ed25519");
			signer.initSign(privateKey);
			signer.update(signingInput);
			return Base64URL.encode(signer.sign());
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Ed25519 signature failed: " + e.getMessage(), e);
		}
	}
}
