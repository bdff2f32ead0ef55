// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.crypto;

// Signs JWTs with the provider's signing keys.
public interface JWTSigner {
}
