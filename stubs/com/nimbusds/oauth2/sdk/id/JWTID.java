// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.id;

public final class JWTID extends Identifier {

	public JWTID(final String value) {
		super(value);
	}

	// A random JWT ID of the given byte length.
	public JWTID(final int byteLength) {
		super(byteLength);
	}
}
