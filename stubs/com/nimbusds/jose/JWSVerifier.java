// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

import com.nimbusds.jose.jca.JCAContext;
import com.nimbusds.jose.util.Base64URL;

/** JWS verifier. */
public interface JWSVerifier {

	boolean verify(JWSHeader header, byte[] signingInput, Base64URL signature) throws JOSEException;

	JCAContext getJCAContext();
}
