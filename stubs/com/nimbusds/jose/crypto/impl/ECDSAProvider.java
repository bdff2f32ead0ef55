// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.crypto.impl;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jca.JCAContext;

/** ECDSA signatures in the JOSE R||S form (RFC 7518 section 3.4, RFC 8812 for ES256K). */
public abstract class ECDSAProvider {

	public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS = JWSAlgorithm.Family.EC;

	private final JCAContext jcaContext = new JCAContext();

	public JCAContext getJCAContext() {
		return jcaContext;
	}

	/** The R||S signature length in bytes for the algorithm. */
	protected static int signatureLength(final JWSAlgorithm alg) {
		return JWSAlgorithm.ES384.equals(alg) ? 96 : JWSAlgorithm.ES512.equals(alg) ? 132 : 64;
	}

	/** A signature in the fixed-length R||S (IEEE P1363) form rather than DER. */
	protected Signature getSignature(final JWSAlgorithm alg)
		throws JOSEException {
		if (! SUPPORTED_ALGORITHMS.contains(alg)) throw new JOSEException("Unsupported ECDSA JWS algorithm: " + alg);
		String hash = "SHA" + (JWSAlgorithm.ES384.equals(alg) ? 384 : JWSAlgorithm.ES512.equals(alg) ? 512 : 256);
		try {
			if (jcaContext.getProvider() == null) return Signature.getInstance(hash + "withECDSAinP1363Format");
			boolean bc = "BC".equals(jcaContext.getProvider().getName());
			return Signature.getInstance(hash + (bc ? "withPLAIN-ECDSA" : "withECDSAinP1363Format"), jcaContext.getProvider());
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Unsupported ECDSA algorithm: " + e.getMessage(), e);
		}
	}
}
