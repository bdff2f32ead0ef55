// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.token;

public final class RefreshToken extends Token {

	public RefreshToken(final String value) {
		super(value);
	}
}
