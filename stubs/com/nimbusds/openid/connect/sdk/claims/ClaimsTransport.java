// Stand-in for the maker's OpenID Connect SDK, written from this project's callers.
package com.nimbusds.openid.connect.sdk.claims;

// Where requested claims are returned (OpenID Connect Core 1.0 section 5.5).
public enum ClaimsTransport {
}
