// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.dpop;

import java.util.Objects;

import com.nimbusds.jose.util.Base64URL;

import net.minidev.json.JSONObject;

// Confirmation of a DPoP proof key by its JWK SHA-256 thumbprint: "cnf" with "jkt" (RFC 9449 section 6.1).
public final class JWKThumbprintConfirmation {

	private final Base64URL jkt;

	public JWKThumbprintConfirmation(final Base64URL jkt) {
		this.jkt = Objects.requireNonNull(jkt);
	}

	public Base64URL getValue() {
		return jkt;
	}

	// {"cnf":{"jkt":...}}
	public JSONObject toJSONObject() {
		JSONObject cnf = new JSONObject();
		cnf.put("jkt", jkt.toString());
		JSONObject o = new JSONObject();
		o.put("cnf", cnf);
		return o;
	}

	// Parses the "cnf" member of a claims object, null if absent or without a valid "jkt".
	public static JWKThumbprintConfirmation parse(final JSONObject claims) {
		Object cnf = claims != null ? claims.get("cnf") : null;
		Object jkt = cnf instanceof JSONObject ? ((JSONObject) cnf).get("jkt") : null;
		return jkt instanceof String && !((String) jkt).isEmpty() ? new JWKThumbprintConfirmation(new Base64URL((String) jkt)) : null;
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof JWKThumbprintConfirmation && jkt.toString().equals(((JWKThumbprintConfirmation) o).jkt.toString());
	}

	@Override
	public int hashCode() {
		return jkt.toString().hashCode();
	}
}
