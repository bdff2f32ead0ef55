// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.auth;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;

import net.minidev.json.JSONObject;

// Confirmation of an mTLS client certificate: "cnf" with "x5t#S256" (RFC 8705 section 3.1).
public final class X509CertificateConfirmation {

	private final Base64URL x5tS256;

	public X509CertificateConfirmation(final Base64URL x5tS256) {
		this.x5tS256 = Objects.requireNonNull(x5tS256);
	}

	public Base64URL getValue() {
		return x5tS256;
	}

	public Map.Entry<String, JSONObject> toJWTClaim() {
		JSONObject cnf = new JSONObject();
		cnf.put("x5t#S256", x5tS256.toString());
		return new AbstractMap.SimpleImmutableEntry<>("cnf", cnf);
	}

	// A copy of the claims set with the "cnf" claim set to this confirmation.
	public JWTClaimsSet applyTo(final JWTClaimsSet claimsSet) {
		Map.Entry<String, JSONObject> claim = toJWTClaim();
		return new JWTClaimsSet.Builder(claimsSet).claim(claim.getKey(), claim.getValue()).build();
	}

	// Parses the "cnf" member of a claims object, null if absent or invalid.
	public static X509CertificateConfirmation parse(final JSONObject claims) {
		Object cnf = claims != null ? claims.get("cnf") : null;
		return cnf instanceof JSONObject ? parseFromConfirmationJSONObject((JSONObject) cnf) : null;
	}

	// Parses a "cnf" object value, null if it has no valid "x5t#S256".
	public static X509CertificateConfirmation parseFromConfirmationJSONObject(final JSONObject cnf) {
		Object x5t = cnf != null ? cnf.get("x5t#S256") : null;
		return x5t instanceof String && !((String) x5t).isEmpty() ? new X509CertificateConfirmation(new Base64URL((String) x5t)) : null;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof X509CertificateConfirmation && x5tS256.toString().equals(((X509CertificateConfirmation) o).x5tS256.toString());
	}

	@Override
	public int hashCode() {
		return x5tS256.toString().hashCode();
	}
}
