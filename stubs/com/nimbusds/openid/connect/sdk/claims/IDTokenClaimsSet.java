// Stand-in for the maker's OpenID Connect SDK, written from this project's callers.
package com.nimbusds.openid.connect.sdk.claims;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import net.minidev.json.JSONObject;

// ID token claims (OpenID Connect Core 1.0 section 2), compared by value.
public final class IDTokenClaimsSet {

	private final JSONObject claims;

	private IDTokenClaimsSet(final JSONObject claims) {
		this.claims = claims;
	}

	public JSONObject toJSONObject() {
		return new JSONObject(claims);
	}

	// Requires iss, sub, aud (string or array of strings), exp and iat.
	public static IDTokenClaimsSet parse(final JSONObject o)
		throws ParseException {
		JSONObjectUtils.getString(o, "iss");
		JSONObjectUtils.getString(o, "sub");
		if (!(o.get("aud") instanceof String)) JSONObjectUtils.getStringList(o, "aud");
		JSONObjectUtils.getLong(o, "exp");
		JSONObjectUtils.getLong(o, "iat");
		return new IDTokenClaimsSet(new JSONObject(o));
	}

	@Override
	public boolean equals(final Object o) {
		return o instanceof IDTokenClaimsSet && claims.equals(((IDTokenClaimsSet) o).claims);
	}

	@Override
	public int hashCode() {
		return claims.hashCode();
	}
}
