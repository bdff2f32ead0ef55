// Stand-in for the maker's OpenID Connect SDK, written from this project's callers.
package com.nimbusds.openid.connect.sdk.claims;

import net.minidev.json.JSONObject;

// UserInfo claims (OpenID Connect Core 1.0 section 5.1) as a JSON object.
public class UserInfo {

	private final JSONObject claims;

	public UserInfo(final JSONObject claims) {
		this.claims = claims;
	}

	public Object getClaim(final String name) {
		return claims.get(name);
	}
}
