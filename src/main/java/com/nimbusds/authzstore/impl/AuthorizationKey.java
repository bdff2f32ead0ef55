package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.keys.CompoundKeyWithTID;

import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.query.Transformable;

/**
 * Authorisation key (which consists of a subject / client ID tuple).
 *
 * <p>For SAML2 sources the Name ID is stored as {@link Subject} format
 * entity. If there is an Actor element its value is stored as an
 * {@link Actor} format entity. Otherwise an empty string must be used.
 */
@Immutable
@Transformable(transformer = AuthorizationKeyTransformer.class)
public final class AuthorizationKey extends CompoundKeyWithTID {
	
	
	/**
	 * The subject.
	 */
	private final Subject subject;
	
	
	/**
	 * The actor, {@code null} if not specified.
	 */
	private final @Nullable Actor actor;
	
	
	/**
	 * The client ID.
	 */
	private final ClientID clientID;
	
	
	/**
	 * Creates a new authorisation key.
	 *
	 * @param subject The subject. Must not be {@code null}.
	 * @param clientID The client ID. Must not be {@code null}.
	 */
	public AuthorizationKey(final Subject subject,
				final ClientID clientID) {
		this(subject, null, clientID, null);
	}
	
	
	/**
	 * Creates a new authorisation key.
	 *
	 * @param subject  The subject. Must not be {@code null}.
	 * @param actor    The actor, {@code null} if not applicable.
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param tenantID Optional tenant ID, {@code null} if not specified
	 *                 (zero length).
	 */
	public AuthorizationKey(final Subject subject,
				final @Nullable Actor actor,
				final ClientID clientID,
				final @Nullable TID tenantID) {
		super(tenantID);
		assert subject != null;
		this.subject = subject;
		this.actor = actor;
		assert clientID != null;
		this.clientID = clientID;
	}
	
	
	/**
	 * Creates a new authorisation key from the specified read-only
	 * authorisation.
	 *
	 * @param authz    The authorisation. Must not be {@code null}.
	 * @param tenantID Optional tenant ID, {@code null} if not specified
	 *                 (zero length).
	 */
	public AuthorizationKey(final ReadOnlyBaseAuthorization authz, final @Nullable TID tenantID) {
		this(authz.getSubject(), authz.getActor(), authz.getClientID(), tenantID);
	}
	
	
	/**
	 * Returns the subject.
	 *
	 * @return The subject.
	 */
	public Subject getSubject() {
		return subject;
	}
	
	
	/**
	 * Returns the actor (SAML 2.0 only).
	 *
	 * @return The actor, {@code null} if not specified.
	 */
	public @Nullable Actor getActor() {
		return actor;
	}
	
	
	/**
	 * Returns the client ID.
	 *
	 * @return The client ID.
	 */
	public ClientID getClientID() {
		return clientID;
	}
	
	
	/**
	 * Returns a variant of this authorisation key with the specified
	 * tenant ID.
	 *
	 * @param tenantID Optional tenant ID, {@code null} if not specified
	 *                 (zero length).
	 *
	 * @return The authorisation key extended with the specified tenant
	 *         ID.
	 */
	public AuthorizationKey withTenantID(final @Nullable TID tenantID) {
		return new AuthorizationKey(getSubject(), getActor(), getClientID(), tenantID);
	}
	
	
	/**
	 * Returns the authorisation key as a JSON array.
	 *
	 * <p>Example:
	 *
	 * <pre>{@code
	 * [ "b0d0402f-8a92-4a42-9999-cb63286a620c",
	 *   "",
	 *   "as91jhgf" ]
	 * }</pre>
	 *
	 * @return The authorisation key as a JSON array.
	 */
	public JSONArray toJSONArray() {
		
		JSONArray jsonArray = new JSONArray();
		
		jsonArray.add(subject.getValue());
		// The actor slot is always written, as an empty string when absent, so the client ID stays
		// at index 2.
		jsonArray.add(actor != null ? actor.getSubject().getValue() : ""); // empty string if no actor
		jsonArray.add(clientID.getValue());
		
		// The tenant ID, when set, is the fourth element; parse relies on this position.
		if (getTenantID() != null)
			jsonArray.add(getTenantID().getValue());
		
		return jsonArray;
	}
	
	
	@Override
	public String toJSONString() {
		return JSON.toJSON(toJSONArray());
	}
	
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof AuthorizationKey)) return false;
		AuthorizationKey key = (AuthorizationKey) o;
		// The actor and tenant ID may be null and are compared with null-safe equality.
		return getSubject().equals(key.getSubject()) &&
			Objects.equals(getActor(), key.getActor()) &&
			getClientID().equals(key.getClientID()) &&
			Objects.equals(getTenantID(), key.getTenantID());
	}
	
	
	@Override
	public int hashCode() {
		return Objects.hash(getSubject(), getActor(), getClientID(), getTenantID());
	}
	
	
	/**
	 * Parses an authorisation key from a JSON array.
	 *
	 * @param jsonArray The JSON array representation of the authorisation
	 *                  key. Must not be {@code null}.
	 *
	 * @return The authorisation key.
	 *
	 * @throws ParseException On a parse exception with the JSON array
	 *                        format.
	 */
	public static AuthorizationKey parse(final JSONArray jsonArray)
		throws ParseException {

		try {
			Subject subject = new Subject((String)jsonArray.get(0));
			
			Actor actor = null; // SAML 2.0 actor
			
			// A non-string or empty actor element parses as no actor, matching the empty string
			// written by toJSONArray.
			if (jsonArray.get(1) instanceof String) {
				String actorString = (String) jsonArray.get(1);
				if (StringUtils.isNotEmpty(actorString))
					actor = new Actor(new Subject(actorString));
			}
			
			// Index 2 is required; an array with fewer than three elements fails with a parse
			// exception.
			ClientID clientID = new ClientID((String)jsonArray.get(2));
			
			TID tenantID = null;
			// Unlike the access token key, the tenant ID is read from the fixed index 3, not from
			// the last element.
			if (jsonArray.size() > 3) {
				tenantID = new TID((String) jsonArray.get(3));
			}
			
			return new AuthorizationKey(subject, actor, clientID, tenantID);
			
		} catch (Exception e) {
			// Casting and index errors are all wrapped into a parse exception.
			throw new ParseException("Couldn't parse authorization key: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Parses an authorisation key from a JSON string.
	 *
	 * @param s The JSON array string to parse. Must not be {@code null}.
	 *
	 * @return The authorisation key.
	 *
	 * @throws ParseException On a parse exception with the JSON string.
	 */
	public static AuthorizationKey parse(final String s)
		throws ParseException {
		return parse(JSONArrayUtils.parse(s));
	}
}
