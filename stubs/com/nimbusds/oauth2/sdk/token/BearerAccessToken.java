// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.token;

import com.nimbusds.oauth2.sdk.Scope;

// A bearer access token (RFC 6750).
public class BearerAccessToken extends AccessToken {

	public BearerAccessToken(final String value) {
		this(value, 0L, null);
	}

	public BearerAccessToken(final String value, final long lifetime, final Scope scope) {
		super("Bearer", value, lifetime, scope);
	}
}
