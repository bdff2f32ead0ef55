package com.nimbusds.authzstore.impl.persistence;

import com.nimbusds.infinispan.persistence.common.query.SimpleMatchQuery;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Match query for authorised uses. Matches any authorised uses by a given
 * subject {@code sub}, actor {@code act} or client {@code cid} ID.
 */
@Immutable
public final class MatchQuery extends SimpleMatchQuery<String,String> {
	
	
	/**
	 * Private constructor.
	 *
	 * @param key   The key parameter to match.
	 * @param value The value parameter to match at the {@code key}.
	 */
	private MatchQuery(final @NonNull String key, final @NonNull String value) {
		
		// Both arguments are kept by the superclass as the single field name and value to match
		// on.
		super(key, value);
	}
	
	
	/**
	 * Creates a new authorised uses match query for the specified
	 * subject ID.
	 *
	 * @param subject The subject ID. Must not be {@code null}.
	 *
	 * @return The match query.
	 */
	public static @NonNull MatchQuery forSubject(final @NonNull Subject subject) {
		
		// The field names "sub", "act" and "cid" are the only keys these factories produce.
		return new MatchQuery("sub", subject.getValue());
	}
	
	
	/**
	 * Creates a new authorised uses match query for the specified
	 * actor ID.
	 *
	 * @param actor The actor ID. Must not be {@code null}.
	 *
	 * @return The match query.
	 */
	public static @NonNull MatchQuery forActor(final @NonNull Actor actor) {
		
		// Only the actor's subject value is matched, so actors with the same subject but other
		// attributes match alike.
		return new MatchQuery("act", actor.getSubject().getValue());
	}
	
	
	/**
	 * Creates a new authorised uses match query for the specified
	 * client ID.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 *
	 * @return The match query.
	 */
	public static @NonNull MatchQuery forClientID(final @NonNull ClientID clientID) {
		
		return new MatchQuery("cid", clientID.getValue());
	}
}
