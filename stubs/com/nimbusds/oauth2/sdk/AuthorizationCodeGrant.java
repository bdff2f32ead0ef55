// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk;

import java.net.URI;

import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;

// An authorisation code grant (RFC 6749 section 4.1.3) with an optional PKCE verifier (RFC 7636).
public final class AuthorizationCodeGrant {

	private final AuthorizationCode code;

	private final URI redirectURI;

	private final CodeVerifier codeVerifier;

	public AuthorizationCodeGrant(final AuthorizationCode code, final URI redirectURI, final CodeVerifier codeVerifier) {
		if (code == null) throw new IllegalArgumentException("The authorization code must not be null");
		this.code = code;
		this.redirectURI = redirectURI;
		this.codeVerifier = codeVerifier;
	}

	public AuthorizationCode getAuthorizationCode() {
		return code;
	}

	public URI getRedirectionURI() {
		return redirectURI;
	}

	public CodeVerifier getCodeVerifier() {
		return codeVerifier;
	}
}
