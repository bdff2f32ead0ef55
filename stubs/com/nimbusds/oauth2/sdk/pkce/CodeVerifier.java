// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.pkce;

import com.nimbusds.oauth2.sdk.auth.Secret;

// A PKCE code verifier (RFC 7636 section 4.1).
public final class CodeVerifier extends Secret {

	public CodeVerifier(final String value) {
		super(value);
	}
}
