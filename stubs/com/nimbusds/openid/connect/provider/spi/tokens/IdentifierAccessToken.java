// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.tokens;

import com.nimbusds.oauth2.sdk.id.Identifier;

// An identifier-based access token: the key it is stored under and the value handed out.
public final class IdentifierAccessToken {

	private final Identifier identifier;

	private final String tokenValue;

	public IdentifierAccessToken(final Identifier identifier, final String tokenValue) {
		this.identifier = identifier;
		this.tokenValue = tokenValue;
	}

	public Identifier getIdentifier() {
		return identifier;
	}

	public String getTokenValue() {
		return tokenValue;
	}
}
