// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.pkce;

import com.nimbusds.oauth2.sdk.id.Identifier;

// A PKCE code challenge method (RFC 7636 section 4.2).
public final class CodeChallengeMethod extends Identifier {

	public static final CodeChallengeMethod PLAIN = new CodeChallengeMethod("plain");

	public static final CodeChallengeMethod S256 = new CodeChallengeMethod("S256");

	private CodeChallengeMethod(final String value) {
		super(value);
	}

	// "plain" applies when the method is omitted (RFC 7636 section 4.3).
	public static CodeChallengeMethod getDefault() {
		return PLAIN;
	}

	public static CodeChallengeMethod parse(final String value) {
		if (PLAIN.getValue().equals(value)) return PLAIN;
		if (S256.getValue().equals(value)) return S256;
		return new CodeChallengeMethod(value);
	}
}
