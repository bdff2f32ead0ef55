// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.crypto.impl;

import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Set;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jca.JCAContext;

/** RSA signatures: RSASSA-PKCS1-v1_5 and RSASSA-PSS (RFC 7518 sections 3.3, 3.5). */
public abstract class RSASSAProvider {

	public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS = JWSAlgorithm.Family.RSA;

	private final JCAContext jcaContext = new JCAContext();

	public JCAContext getJCAContext() {
		return jcaContext;
	}

	protected Signature getSignature(final JWSAlgorithm alg)
		throws JOSEException {
		if (! SUPPORTED_ALGORITHMS.contains(alg)) throw new JOSEException("Unsupported RSA JWS algorithm: " + alg);
		String bits = alg.getName().substring(2);
		try {
			if (alg.getName().startsWith("RS")) return instance("SHA" + bits + "withRSA");
			// PS algorithms use only the "RSASSA-PSS" name here, so this fails where a provider
			// lacks it, while the library falls back to names like "SHA256withRSAandMGF1".
			Signature sig = instance("RSASSA-PSS");
			MGF1ParameterSpec mgf = new MGF1ParameterSpec("SHA-" + bits);
			sig.setParameter(new PSSParameterSpec("SHA-" + bits, "MGF1", mgf, Integer.parseInt(bits) / 8, 1));
			return sig;
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Unsupported RSASSA algorithm: " + e.getMessage(), e);
		}
	}

	private Signature instance(final String name)
		throws GeneralSecurityException {
		return jcaContext.getProvider() != null ? Signature.getInstance(name, jcaContext.getProvider()) : Signature.getInstance(name);
	}
}
