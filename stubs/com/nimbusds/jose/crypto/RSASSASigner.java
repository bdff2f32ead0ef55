// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.crypto;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.impl.RSASSAProvider;
import com.nimbusds.jose.crypto.opts.AllowWeakRSAKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;

/** RSA signer; keys under 2048 bits (RFC 7518 section 3.3) only with {@link AllowWeakRSAKey}. */
public class RSASSASigner extends RSASSAProvider implements JWSSigner {

	private final PrivateKey privateKey;

	public RSASSASigner(final RSAKey rsaJWK)
		throws JOSEException {
		this(rsaJWK, Set.of());
	}

	public RSASSASigner(final RSAKey rsaJWK, final Set<?> opts)
		throws JOSEException {
		// A key under 2048 bits fails here with a JOSEException, while the library's signer throws
		// IllegalArgumentException for this case.
		if (! opts.contains(AllowWeakRSAKey.getInstance()) && rsaJWK.size() < 2048) {
			throw new JOSEException("The RSA key size must be at least 2048 bits");
		}
		privateKey = rsaJWK.toPrivateKey();
		if (privateKey == null) throw new JOSEException("The RSA JWK doesn't contain a private part");
	}

	@Override
	public Base64URL sign(final JWSHeader header, final byte[] signingInput)
		throws JOSEException {
		Signature signer = getSignature(header.getAlgorithm());
		try {
			signer.initSign(privateKey);
			signer.update(signingInput);
			return Base64URL.encode(signer.sign());
		} catch (GeneralSecurityException e) {
			throw new JOSEException("RSA signature failed: " + e.getMessage(), e);
		}
	}
}
