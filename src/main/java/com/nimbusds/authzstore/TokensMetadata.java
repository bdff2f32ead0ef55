package com.nimbusds.authzstore;

import com.nimbusds.common.id.SID;
import com.nimbusds.oauth2.sdk.token.Tokens;

import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Tokens metadata utilities.
 */
public final class TokensMetadata {


	/**
	 * Sets the ID token claims specification to the specified tokens.
	 *
	 * @param tokens The access, refresh and optional ID token. Must
	 *               not be {@code null}.
	 * @param spec   The ID token claims specification, {@code null} if
	 *               not set.
	 */
	public static void setIDTokenClaimsSpec(final Tokens tokens, final @Nullable IDTokenClaimsSpec spec) {

		// A null spec is stored under the key as a null value rather than removing the key; the
		// getter reads either case as not set.
		tokens.getMetadata().put("id_token_claims_spec", spec);
	}


	/**
	 * Gets the ID token claims specification from the specified
	 * tokens.
	 *
	 * @param tokens The access, refresh and optional ID token. Must
	 *               not be {@code null}.
	 *
	 * @return The ID token claims specification, {@code null} if not
	 *         set.
	 */
	public static IDTokenClaimsSpec getIDTokenClaimsSpec(final Tokens tokens) {

		// The instanceof check returns null both for a missing key and for a value of another type
		// placed under the same key, so no ClassCastException is thrown.
		Object o = tokens.getMetadata().get("id_token_claims_spec");
		if (o instanceof IDTokenClaimsSpec) {
			return (IDTokenClaimsSpec) o;
		}
		return null;
	}


	/**
	 * Sets the ID token string to the specified tokens.
	 *
	 * @param tokens        The access, refresh and optional ID token.
	 *                      Must not be {@code null}.
	 * @param idTokenString The ID token string, {@code null} if not
	 *                      set.
	 */
	public static void setIDTokenString(final Tokens tokens, final @Nullable String idTokenString) {

		// Stored under "id_token_string", which getIDTokenString must read back with the same key.
		tokens.getMetadata().put("id_token_string", idTokenString);
	}


	/**
	 * Gets the ID token string from the specified tokens.
	 *
	 * @param tokens The access, refresh and optional ID token. Must
	 *               not be {@code null}.
	 *
	 * @return The ID token string, {@code null} if not set.
	 */
	public static String getIDTokenString(final Tokens tokens) {

		// Values of any type other than String come back as null.
		Object o = tokens.getMetadata().get("id_token_string");
		if (o instanceof String) {
			return (String) o;
		}
		return null;
	}


	/**
	 * Sets the subject secure identifier (SID) for back-channel /
	 * front-channel logout notifications to the specified tokens.
	 *
	 * @param tokens     The access, refresh and optional ID token. Must
	 *                   not be {@code null}.
	 * @param subjectSID The subject SID, {@code null} if not set.
	 */
	public static void setSubjectSID(final Tokens tokens, @Nullable SID subjectSID) {

		// Used for back-channel and front-channel logout notifications. A null SID is stored as a
		// null value under "sub_sid".
		tokens.getMetadata().put("sub_sid", subjectSID);
	}


	/**
	 * Gets the subject secure identifier (SID) for back-channel /
	 * front-channel logout notifications from the specified tokens.
	 *
	 * @param tokens The access, refresh and optional ID token. Must
	 *               not be {@code null}.
	 *
	 * @return The subject SID, {@code null} if not applicable or set.
	 */
	public static SID getSubjectSID(final Tokens tokens) {

		// Values that are not a SID come back as null.
		Object o = tokens.getMetadata().get("sub_sid");
		if (o instanceof SID) {
			return (SID) o;
		}
		return null;
	}


	/**
	 * Sets the authorisation data to the specified tokens.
	 *
	 * @param tokens The access, refresh and optional ID token. Must
	 *               not be {@code null}.
	 * @param data   The authorisation data, {@code null} if not set.
	 */
	public static void setAuthorizationData(final Tokens tokens, @Nullable JSONObject data) {

		// The object is stored by reference, so later changes to data show through the metadata.
		tokens.getMetadata().put("authz_data", data);
	}


	/**
	 * Gets the authorisation data from the specified tokens.
	 *
	 * @param tokens The access, refresh and optional ID token. Must
	 *               not be {@code null}.
	 *
	 * @return The authorisation data, {@code null} if not applicable
	 *         or set.
	 */
	public static JSONObject getAuthorizationData(final Tokens tokens) {

		// Values that are not a JSONObject come back as null.
		Object o = tokens.getMetadata().get("authz_data");
		if (o instanceof JSONObject) {
			return (JSONObject) o;
		}
		return null;
	}
}
