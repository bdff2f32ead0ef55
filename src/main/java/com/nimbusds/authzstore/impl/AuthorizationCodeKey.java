package com.nimbusds.authzstore.impl;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.Pair;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.CompoundKeyWithTID;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorisation code map key.
 *
 * <p>This class is thread-safe.
 */
@Immutable
public class AuthorizationCodeKey extends CompoundKeyWithTID {


	/**
	 * The authorisation code key.
	 */
	private final Base64URL codeKey;


	/**
	 * The grant type of the code.
	 */
	private final GrantType grantType;


	/**
	 * Creates a new authorisation code map key with the specified
	 * authorisation code key and tenant ID.
	 *
	 * @param codeKey  The authorisation code key. Must not be
	 *                 {@code null}.
	 * @param tenantID The tenant ID, {@code null} if the parent entity
	 *                 has no such.
	 */
	public AuthorizationCodeKey(final Base64URL codeKey, final @Nullable TID tenantID) {

		this(codeKey, GrantType.AUTHORIZATION_CODE, tenantID);
	}


	/**
	 * Creates a new authorisation code map key with the specified
	 * code key, grant type and tenant ID.
	 *
	 * @param codeKey   The code key. Must not be {@code null}.
	 * @param grantType The grant type of the code. Must not be
	 *                  {@code null}.
	 * @param tenantID  The tenant ID, {@code null} if the parent entity
	 *                  has no such.
	 */
	public AuthorizationCodeKey(final Base64URL codeKey, final GrantType grantType, final @Nullable TID tenantID) {

		super(tenantID);
		this.grantType = grantType;

		// The assert only runs with -ea.
		assert codeKey != null;

		this.codeKey = codeKey;
	}


	/**
	 * Returns the code key.
	 *
	 * @return The code key.
	 */
	public Base64URL getCodeKey() {
		return codeKey;
	}


	/**
	 * Returns the grant type of the code.
	 *
	 * @return The grant type.
	 */
	public GrantType getGrantType() {
		return grantType;
	}


	/**
	 * Returns the code key and grant type encoded into one string: the
	 * code key, followed by a dot and the grant type unless it is the
	 * authorisation code grant.
	 *
	 * @return The encoded code key and grant type.
	 */
	public String getEncodedCodeKeyAndGrantType() {
		return GrantType.AUTHORIZATION_CODE.equals(grantType) ? codeKey.toString() : codeKey + "." + grantType.getValue();
	}


	/**
	 * Decodes a code key and grant type encoded with
	 * {@link #getEncodedCodeKeyAndGrantType()}.
	 *
	 * @param s The encoded string. Must not be {@code null}.
	 *
	 * @return The code key and grant type.
	 */
	public static Pair<Base64URL, GrantType> decodeCodeKeyAndGrantType(final String s) {
		int pos = s.indexOf('.');
		if (pos < 0) {
			return Pair.of(new Base64URL(s), GrantType.AUTHORIZATION_CODE);
		}
		return Pair.of(new Base64URL(s.substring(0, pos)), new GrantType(s.substring(pos + 1)));
	}


	/**
	 * Returns a JSON array representation of this authorisation code
	 * map key.
	 *
	 * @return The JSON array.
	 */
	public JSONArray toJSONArray() {

		JSONArray jsonArray = new JSONArray();
		jsonArray.add(codeKey.toString());

		if (getTenantID() != null) {
			jsonArray.add(getTenantID().getValue());
		}

		return jsonArray;
	}


	@Override
	public String toJSONString() {
		// This must produce the same shape parse() reads: ["code"] or ["code","tid"]. Each part's
		// own JSON string form is used.
		if (getTenantID() != null) {
			return "[" + codeKey.toJSONString() + "," + getTenantID().toJSONString() + "]";
		}
		return "[" + codeKey.toJSONString() + "]";
	}


	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;

		if (!(o instanceof AuthorizationCodeKey)) return false;

		AuthorizationCodeKey that = (AuthorizationCodeKey) o;

		// Two keys with null tenant IDs are equal if their code keys match.
		return getCodeKey().equals(that.getCodeKey()) && grantType.equals(that.grantType) &&
			Objects.equals(getTenantID(), that.getTenantID());
	}


	@Override
	public int hashCode() {
		return Objects.hash(getCodeKey(), grantType, getTenantID());
	}


	/**
	 * Parses an authorisation code key from the specified JSON encoded
	 * string.
	 *
	 * @param s The JSON string to parse. Must not be {@code null}.
	 *
	 * @return The authorisation code key.
	 *
	 * @throws ParseException If the JSON string couldn't be parsed to
	 *                        an authorisation code key.
	 */
	public static AuthorizationCodeKey parse(final String s) throws ParseException {

		try {
			JSONArray jsonArray = JSONArrayUtils.parse(s);

			Base64URL keyValue = new Base64URL((String) jsonArray.get(0));

			TID tenantID = null;

			// The tenant is always read from index 1, and any further elements are ignored.
			if (jsonArray.size() >= 2) {
				tenantID = new TID((String) jsonArray.get(1));
			}

			return new AuthorizationCodeKey(keyValue, tenantID);

		} catch (Exception e) {
			// An empty array, a non-string element or malformed JSON all end up here as
			// ParseException.
			throw new ParseException("Illegal code key: " + e.getMessage(), e);
		}
	}
}
