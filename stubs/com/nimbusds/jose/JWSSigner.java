// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose;

import com.nimbusds.jose.util.Base64URL;

/** JWS signer. */
public interface JWSSigner {

	Base64URL sign(JWSHeader header, byte[] signingInput) throws JOSEException;
}
