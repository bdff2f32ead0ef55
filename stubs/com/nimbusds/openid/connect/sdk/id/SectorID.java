// Stand-in for the maker's OpenID Connect SDK, written from this project's callers.
package com.nimbusds.openid.connect.sdk.id;

import com.nimbusds.oauth2.sdk.id.Identifier;

// A sector identifier for pairwise subjects (OpenID Connect Core 1.0 section 8.1).
public final class SectorID extends Identifier {

	public SectorID(final String value) {
		super(value);
	}
}
