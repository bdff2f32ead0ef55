package com.nimbusds.authzstore.expended;

import com.nimbusds.oauth2.sdk.ParseException;

/**
 * Expended token type.
 */
public enum ExpendedTokenType {


	/**
	 * Rotated refresh token.
	 */
	ROTATED_REFRESH_TOKEN("RT"),


	/**
	 * Access token.
	 */
	ACCESS_TOKEN("AT");


	/**
	 * The string value (abbreviation).
	 */
	private final String value;


	/**
	 * Creates a new expended token type.
	 *
	 * @param value The string value (abbreviation). Must not be
	 *              {@code null}.
	 */
	ExpendedTokenType(final String value) {

		// The assert only runs with assertions enabled (-ea).
		assert  value != null;

		this.value = value;
	}


	/**
	 * Returns the string value (abbreviation) of this expended token
	 * type.
	 *
	 * @return The string value.
	 */
	@Override
	public String toString() {
		// The abbreviation returned here is the string parse() accepts, so the two round-trip.
		return value;
	}


	/**
	 * Parses the specified expended token type string value
	 * (abbreviation).
	 *
	 * @param s The string value to parse. Must not be {@code null}.
	 *
	 * @return The expended token type.
	 *
	 * @throws ParseException If the string couldn't be parsed.
	 */
	public static ExpendedTokenType parse(final String s)
		throws ParseException {

		// Matching is exact and case-sensitive. "rt" or a null input matches nothing and ends in
		// ParseException.
		if (ROTATED_REFRESH_TOKEN.value.equals(s)) {
			return ROTATED_REFRESH_TOKEN;
		}

		if (ACCESS_TOKEN.value.equals(s)) {
			return ACCESS_TOKEN;
		}

		throw new ParseException("Invalid expended token type");
	}
}
