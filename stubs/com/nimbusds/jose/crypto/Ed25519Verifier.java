// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.crypto;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.impl.EdDSAProvider;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.util.Base64URL;

/** Ed25519 signature verifier (RFC 8037). */
public class Ed25519Verifier extends EdDSAProvider implements JWSVerifier {

	private final PublicKey publicKey;

	public Ed25519Verifier(final OctetKeyPair publicJWK)
		throws JOSEException {
		publicKey = publicJWK.toPublicKey();
	}

	@Override
	public boolean verify(final JWSHeader header, final byte[] signingInput, final Base64URL signature)
		throws JOSEException {
		// The library throws JOSEException for an alg other than EdDSA and rejects unrecognised
		// crit parameters; this stub returns false and ignores crit.
		if (! JWSAlgorithm.EdDSA.equals(header.getAlgorithm())) return false;
		try {
			Signature verifier = Signature.getInstance("Ed25519");
			verifier.initVerify(publicKey);
			verifier.update(signingInput);
			return verifier.verify(signature.decode());
		} catch (SignatureException e) {
			return false;
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Ed25519 signature verification failed: " + e.getMessage(), e);
		}
	}
}
