// Stand-in for the maker's OpenID Connect SDK, written from this project's callers.
package com.nimbusds.openid.connect.sdk;

// The subject identifier type (OpenID Connect Core 1.0 section 8).
public enum SubjectType {

	PUBLIC,
	PAIRWISE;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
