// Stand-in for the maker's common library, written from this project's callers.
package com.nimbusds.common.id;

import com.nimbusds.jose.util.Base64URL;

/** Generator of HMAC-protected identifiers of type T. */
public interface IdentifierWithHMACGenerator<T> {

	/** Generates a new identifier. */
	T generate();

	/** Composes an identifier from the specified value and its HMAC. */
	T applyHMAC(final Base64URL value);

	/** Checks the HMAC of the identifier and returns its value. */
	Base64URL validateAndExtractValue(final T id)
		throws InvalidIdentifierException;
}
