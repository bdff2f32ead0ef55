package com.nimbusds.authzstore.impl;

import com.nimbusds.common.json.JSON;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.ByteUtils;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.CompoundKeyWithTID;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Access token key.
 */
@Immutable
public final class AccessTokenKey extends CompoundKeyWithTID {
	
	
	/**
	 * The access token identifier.
	 */
	private final Identifier value;
	
	
	/**
	 * Creates a new access token key.
	 *
	 * @param value    The access token identifier. Must not be
	 *                 {@code null}.
	 * @param tenantID Optional tenant ID, {@code null} if not specified
	 *                 (zero length).
	 */
	public AccessTokenKey(final Identifier value, final @Nullable TID tenantID) {
		super(tenantID);
		assert value != null;
		this.value = value;
	}
	
	
	/**
	 * Returns the access token identifier.
	 *
	 * @return The identifier.
	 */
	public Identifier getIdentifier() {
		
		return value;
	}
	
	
	/**
	 * Applies an SHA-256 hash to the specified access token identifier
	 * and returns its first half.
	 *
	 * @param id The original full access token identifier. Must not be
	 *           {@code null}
	 *
	 * @return The first half of the hash, in base64url encoding.
	 */
	public static Identifier sha256FirstHalf(final Identifier id) {
		
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new StoreException(e.getMessage(), e); // Won't happen
		}
		
		// The identifier is hashed as UTF-8 bytes; another charset would give different keys for
		// non-ASCII values.
		byte[] sha256 = md.digest(id.getValue().getBytes(StandardCharsets.UTF_8));
		
		// 16 of the 32 digest bytes are kept, encoding to 22 base64url characters.
		return new Identifier(Base64URL.encode(ByteUtils.subArray(sha256, 0, 16)).toString());
	}
	
	
	/**
	 * Applies an SHA-256 hash to the access token identifier and keeps
	 * its first half to return a truncated access token key. The
	 * tenant ID remains unchanged.
	 *
	 * @return The truncated access token key.
	 */
	public AccessTokenKey sha256FirstHalf() {
		
		// Hashing an already truncated key again gives a different key, so this should be applied
		// only once to the full identifier.
		return new AccessTokenKey(sha256FirstHalf(getIdentifier()), getTenantID());
	}
	
	
	/**
	 * Returns the access token key as a JSON array.
	 *
	 * <p>Example:
	 *
	 * <pre>{@code
	 * [ "b0d0402f-8a92-4a42-9999-cb63286a620c", "abf3" ]
	 * }</pre>
	 *
	 * @return The access token key as a JSON array.
	 */
	public JSONArray toJSONArray() {
		
		JSONArray jsonArray = new JSONArray();
		
		jsonArray.add(getIdentifier().getValue());
		
		// The tenant ID is appended only when set, so a key without a tenant serialises as a
		// one-element array.
		if (getTenantID() != null)
			jsonArray.add(getTenantID().getValue());
		
		return jsonArray;
	}
	
	
	@Override
	public String toJSONString() {
		return JSON.toJSON(toJSONArray());
	}
	
	
	@Override
	public String toString() {
		return toJSONString();
	}
	
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof AccessTokenKey)) return false;
		AccessTokenKey that = (AccessTokenKey) o;
		// Two keys with the same identifier but different tenant IDs are distinct, and a null
		// tenant matches only a null tenant.
		return getIdentifier().equals(that.getIdentifier()) && Objects.equals(getTenantID(), that.getTenantID());
	}
	
	
	@Override
	public int hashCode() {
		return Objects.hash(getIdentifier(), getTenantID());
	}
	
	
	/**
	 * Parses an access token key from a JSON array.
	 *
	 * @param jsonArray The JSON array representation of the access token
	 *                  key. Must not be {@code null}.
	 *
	 * @return The access token key.
	 *
	 * @throws ParseException On a parse exception with the JSON array
	 *                        format.
	 */
	public static AccessTokenKey parse(final JSONArray jsonArray)
		throws ParseException {

		try {
			Identifier id = new Identifier((String)jsonArray.get(0));
			
			TID tenantID = null;
			// The tenant ID is taken from the last element, so any extra middle elements are
			// ignored.
			if (jsonArray.size() > 1) {
				tenantID = new TID((String) jsonArray.get(jsonArray.size() - 1));
			}
			
			return new AccessTokenKey(id, tenantID);
			
		} catch (Exception e) {
			// Any failure, such as a non-string element or an empty array, is reported as a parse
			// exception.
			throw new ParseException("Couldn't parse access token key: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Parses an access token key from a JSON string.
	 *
	 * @param s The JSON array string to parse. Must not be {@code null}.
	 *
	 * @return The access token key.
	 *
	 * @throws ParseException On a parse exception with the JSON string.
	 */
	public static AccessTokenKey parse(final String s)
		throws ParseException {
		
		return parse(JSONArrayUtils.parse(s));
	}
}
