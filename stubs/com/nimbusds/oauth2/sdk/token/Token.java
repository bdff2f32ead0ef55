// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.token;

import com.nimbusds.oauth2.sdk.id.Identifier;

public abstract class Token extends Identifier {

	protected Token(final String value) {
		super(value);
	}
}
