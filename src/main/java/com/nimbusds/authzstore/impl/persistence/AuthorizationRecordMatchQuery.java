package com.nimbusds.authzstore.impl.persistence;

import com.nimbusds.infinispan.persistence.common.query.SimpleMatchQuery;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.tenants.manager.TID;

import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Match query for authorised uses. Matches any authorised uses by a given
 * subject {@code sub}, actor {@code act} or client {@code cid} ID, and
 * the tenant {@code tid} if set.
 */
@Immutable
public final class AuthorizationRecordMatchQuery extends SimpleMatchQuery<String,String> {
	
	
	/**
	 * The tenant ID, {@code null} if none.
	 */
	private final @Nullable TID tenantID;
	
	
	/**
	 * Private constructor.
	 *
	 * @param key   The key parameter to match.
	 * @param value The value parameter to match at the {@code key}.
	 * @param tenantID The tenant ID, {@code null} if none.
	 */
	private AuthorizationRecordMatchQuery(final @NonNull String key, final @NonNull String value, final @Nullable TID tenantID) {
		
		// Both arguments are kept by the superclass as the single field name and value to match
		// on.
		super(key, value);
		this.tenantID = tenantID;
	}
	
	
	/**
	 * Returns the field to match, followed by the tenant ID
	 * ({@code tid}) if set.
	 */
	@Override
	public Map<String, String> getMatchMap() {
		
		if (tenantID == null) {
			return super.getMatchMap();
		}
		Map<String, String> matchMap = new LinkedHashMap<>(super.getMatchMap());
		matchMap.put("tid", tenantID.getValue());
		return matchMap;
	}
	
	
	/**
	 * Creates a new authorised uses match query for the specified
	 * subject ID.
	 *
	 * @param subject The subject ID. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return The match query.
	 */
	public static @NonNull AuthorizationRecordMatchQuery forSubject(final @NonNull Subject subject, final @Nullable TID tenantID) {
		
		// The field names "sub", "act" and "cid" are the only field keys these factories
		// produce; getMatchMap adds "tid" when a tenant ID is set.
		return new AuthorizationRecordMatchQuery("sub", subject.getValue(), tenantID);
	}
	
	
	/**
	 * Creates a new authorised uses match query for the specified
	 * actor ID.
	 *
	 * @param actor The actor ID. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return The match query.
	 */
	public static @NonNull AuthorizationRecordMatchQuery forActor(final @NonNull Actor actor, final @Nullable TID tenantID) {
		
		// Only the actor's subject value is matched, so actors with the same subject but other
		// attributes match alike.
		return new AuthorizationRecordMatchQuery("act", actor.getSubject().getValue(), tenantID);
	}
	
	
	/**
	 * Creates a new authorised uses match query for the specified
	 * client ID.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if none.
	 *
	 * @return The match query.
	 */
	public static @NonNull AuthorizationRecordMatchQuery forClientID(final @NonNull ClientID clientID, final @Nullable TID tenantID) {
		
		return new AuthorizationRecordMatchQuery("cid", clientID.getValue(), tenantID);
	}
}
