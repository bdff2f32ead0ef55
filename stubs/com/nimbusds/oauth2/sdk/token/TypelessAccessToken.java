// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.token;

// An access token value of unknown type, as received for inspection or revocation.
public final class TypelessAccessToken extends AccessToken {

	public TypelessAccessToken(final String value) {
		super(null, value, 0L, null);
	}
}
