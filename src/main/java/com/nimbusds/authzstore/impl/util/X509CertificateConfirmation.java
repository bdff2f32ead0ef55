package com.nimbusds.authzstore.impl.util;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;

import java.text.ParseException;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * X.509 certificate confirmation utilities.
 */
public class X509CertificateConfirmation {


	/**
	 * Extracts the X.509 certificate thumbprint confirmation from a JWT claims
	 * set.
	 *
	 * @param jwtClaimsSet The JWT claims set to extract the confirmation
	 *                     from. May be {@code null}.
	 *
	 * @return The X.509 certificate thumbprint confirmation, {@code null}
	 *         if not found.
	 */
	@Nullable
	public static Base64URL extract(final @Nullable JSONObject jwtClaimsSet) {

		// An empty claims set cannot hold a confirmation, so it returns null without parsing.
		if (jwtClaimsSet == null || jwtClaimsSet.isEmpty()) {
			return null;
		}

		// A wrongly typed "cnf" or "x5t#S256" value yields null instead of an exception.
		try {
			JSONObject cnf = JSONObjectUtils.getJSONObject(jwtClaimsSet, "cnf");
			String x5t_S256 = JSONObjectUtils.getString(cnf, "x5t#S256");
			return new Base64URL(x5t_S256);
		} catch (ParseException e) {
			return null;
		}
	}


	/**
	 * Returns a JWT claims set with applied X.509 certificate thumbprint
	 * confirmation, labeled {@code x5t#S256}.
	 *
	 * @param jwtClaimsSet The JWT claims set. May be {@code null}.
	 * @param x5t          The X.509 certificate thumbprint confirmation,
	 *                     Base64URL-encoded SHA-256 hash of the X.509
	 *                     certificate. May be {@code null}.
	 *
	 * @return The JWT claims set.
	 */
	@Nullable
	public static JWTClaimsSet apply(final @Nullable JWTClaimsSet jwtClaimsSet, final @Nullable Base64URL x5t) {

		// A missing thumbprint leaves the claims set as is, and null stays null.
		if (jwtClaimsSet == null || x5t == null) {
			return jwtClaimsSet;
		}

		JSONObject cnf = new JSONObject();
		cnf.put("x5t#S256", x5t.toString());

		// This replaces any existing "cnf" claim in full, dropping its other members; the given
		// set is left unchanged.
		return new JWTClaimsSet.Builder(jwtClaimsSet).claim("cnf", cnf).build();
	}


	/**
	 * Prevents public instantiation.
	 */
	private X509CertificateConfirmation() { }
}
