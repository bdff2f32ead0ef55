// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.crypto;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.impl.ECDSAProvider;
import com.nimbusds.jose.util.Base64URL;

/** ECDSA signature verifier. */
public class ECDSAVerifier extends ECDSAProvider implements JWSVerifier {

	private final ECPublicKey publicKey;

	/**
	 * Unlike the library's, this constructor never throws: it doesn't check that the key's curve
	 * maps to a supported ECDSA algorithm.
	 */
	public ECDSAVerifier(final ECPublicKey publicKey) {
		this.publicKey = publicKey;
	}

	@Override
	public boolean verify(final JWSHeader header, final byte[] signingInput, final Base64URL signature)
		throws JOSEException {
		Signature verifier = getSignature(header.getAlgorithm());
		byte[] sig = signature.decode();
		if (sig.length != signatureLength(header.getAlgorithm())) return false;
		try {
			verifier.initVerify(publicKey);
			verifier.update(signingInput);
			return verifier.verify(sig);
		} catch (SignatureException e) {
			return false;
		} catch (GeneralSecurityException e) {
			throw new JOSEException("ECDSA signature verification failed: " + e.getMessage(), e);
		}
	}
}
