// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.crypto;

// Verifies JWS signatures with the provider's keys.
public interface JWSVerifier {
}
