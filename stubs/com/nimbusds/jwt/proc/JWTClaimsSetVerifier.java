// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jwt.proc;

import com.nimbusds.jwt.JWTClaimsSet;

/** JWT claims set verifier; the context is optional. */
public interface JWTClaimsSetVerifier<C> {

	void verify(JWTClaimsSet claimsSet, C context) throws BadJWTException;
}
