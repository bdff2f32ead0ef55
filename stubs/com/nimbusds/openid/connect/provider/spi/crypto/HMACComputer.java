// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.crypto;

// Computes HMACs with the provider's secret HMAC key.
public interface HMACComputer {

	byte[] computeHMACSHA256(final byte[] input);
}
