// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk;

import com.nimbusds.oauth2.sdk.id.Identifier;

// An OAuth 2.0 grant type (RFC 6749).
public final class GrantType extends Identifier {

	public static final GrantType AUTHORIZATION_CODE = new GrantType("authorization_code");

	public GrantType(final String value) {
		super(value);
	}
}
