// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jwt;

import java.text.ParseException;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;

/** Signed JWT (RFC 7519 section 7). */
public class SignedJWT extends JWSObject {

	public SignedJWT(final JWSHeader header, final JWTClaimsSet claimsSet) {
		super(header, new Payload(claimsSet.toJSONObject()));
	}

	private SignedJWT(final String s)
		throws ParseException {
		super(s);
	}

	public static SignedJWT parse(final String s)
		throws ParseException {
		return new SignedJWT(s);
	}

	public JWTClaimsSet getJWTClaimsSet()
		throws ParseException {
		return JWTClaimsSet.parse(getPayload().toString());
	}
}
