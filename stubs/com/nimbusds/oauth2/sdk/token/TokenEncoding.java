// Stand-in for the maker's OAuth 2.0 SDK, written from this project's callers.
package com.nimbusds.oauth2.sdk.token;

// How a token carries its authorisation: as a key into a store, or as self-contained claims.
public enum TokenEncoding {
	IDENTIFIER,
	SELF_CONTAINED
}
