// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.tokens;

// Compresses the claim names carried in JWT access tokens.
public interface ClaimNamesCompressor {
}
