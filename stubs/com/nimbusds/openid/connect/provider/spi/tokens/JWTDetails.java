// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.tokens;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jwt.JWTClaimsSet;

// A JWT's type ('typ' header, null if none) and claims.
public interface JWTDetails {

	JOSEObjectType getType();

	JWTClaimsSet getJWTClaimsSet();
}
