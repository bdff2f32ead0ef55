// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk;

import com.nimbusds.oauth2.sdk.id.Identifier;

public final class AuthorizationCode extends Identifier {

	public AuthorizationCode(final String value) {
		super(value);
	}
}
