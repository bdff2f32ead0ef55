// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.crypto;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.impl.ECDSAProvider;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.util.Base64URL;

/** ECDSA signer. */
public class ECDSASigner extends ECDSAProvider implements JWSSigner {

	private final PrivateKey privateKey;

	public ECDSASigner(final ECKey ecJWK)
		throws JOSEException {
		privateKey = ecJWK.toPrivateKey();
		if (privateKey == null) throw new JOSEException("The EC JWK doesn't contain a private part");
	}

	@Override
	public Base64URL sign(final JWSHeader header, final byte[] signingInput)
		throws JOSEException {
		// This stub accepts any EC-family algorithm whatever the key's curve; the library's signer
		// accepts only its curve's algorithm.
		Signature signer = getSignature(header.getAlgorithm());
		try {
			signer.initSign(privateKey);
			signer.update(signingInput);
			return Base64URL.encode(signer.sign());
		} catch (GeneralSecurityException e) {
			throw new JOSEException("ECDSA signature failed: " + e.getMessage(), e);
		}
	}
}
