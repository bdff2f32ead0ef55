// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.id;

public final class Issuer extends Identifier {

	public Issuer(final String value) {
		super(value);
	}
}
