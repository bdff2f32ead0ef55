// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.tokens;

// An access token couldn't be decoded: invalid, expired or badly formed.
public class TokenDecodeException extends Exception {

	public TokenDecodeException(final String message) {
		super(message);
	}

	public TokenDecodeException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
