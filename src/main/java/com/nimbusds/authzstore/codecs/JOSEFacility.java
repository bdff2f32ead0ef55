package com.nimbusds.authzstore.codecs;

import com.nimbusds.jose.JOSEException;

/**
 * Abstract JOSE facility. Holds the JWK ID ({@code kid}).
 */
public abstract class JOSEFacility {


	/**
	 * The JWK ID ({@code kid}).
	 */
	private final String kid;


	/**
	 * Creates a new JOSE facility with the specified JWK ID ({@code kid}).
	 *
	 * @param kid The JWK ID, must not be {@code null}.
	 *
	 * @throws JOSEException If the JWK ID is {@code null} or empty.
	 */
	public JOSEFacility(final String kid)
		throws JOSEException {

		// Whitespace-only IDs are rejected too, since trim() leaves them empty, so a kid like "  "
		// cannot be set; the untrimmed value is what gets stored.
		if (kid == null || kid.trim().isEmpty()) {
			throw new JOSEException("The JWK ID must not be null or empty");
		}

		this.kid = kid;
	}


	/**
	 * Returns the JWK ID ({@code kid}).
	 *
	 * @return The JWK ID.
	 */
	public String getKeyID() {

		return kid;
	}
}
