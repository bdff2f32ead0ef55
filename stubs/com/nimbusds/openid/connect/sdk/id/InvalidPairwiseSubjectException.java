// Stand-in for the maker's OpenID Connect SDK, written from this project's callers.
package com.nimbusds.openid.connect.sdk.id;

public class InvalidPairwiseSubjectException extends Exception {

	public InvalidPairwiseSubjectException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
