// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.crypto;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.impl.RSASSAProvider;
import com.nimbusds.jose.util.Base64URL;

/** RSA signature verifier. */
public class RSASSAVerifier extends RSASSAProvider implements JWSVerifier {

	private final RSAPublicKey publicKey;

	public RSASSAVerifier(final RSAPublicKey publicKey) {
		this.publicKey = publicKey;
	}

	@Override
	public boolean verify(final JWSHeader header, final byte[] signingInput, final Base64URL signature)
		throws JOSEException {
		// Unlike the library's verifier, this stub doesn't first check the header's critical
		// ("crit") parameters, so it never returns false because of them.
		Signature verifier = getSignature(header.getAlgorithm());
		try {
			verifier.initVerify(publicKey);
			verifier.update(signingInput);
			return verifier.verify(signature.decode());
		} catch (SignatureException e) {
			return false;
		} catch (GeneralSecurityException e) {
			throw new JOSEException("RSA signature verification failed: " + e.getMessage(), e);
		}
	}
}
