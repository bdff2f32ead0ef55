package com.nimbusds.authzstore.impl.revocation;

import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.util.JSONArrayUtils;
import com.nimbusds.tenants.manager.TID;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONArray;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Revocation event, consists of a subject and / or an actor and / or a 
 * client ID, with an optional tenant ID.
 */
@Immutable
public final class RevocationEvent {
	
	
	/**
	 * The subject, {@code null} if not specified.
	 */
	private final @Nullable Subject subject;
	
	
	/**
	 * The actor, {@code null} if not specified.
	 */
	private final @Nullable Actor actor;
	
	
	/**
	 * The client ID, {@code null} if not specified.
	 */
	private final @Nullable ClientID clientID;


	/**
	 * The tenant ID, {@code null} if not specified.
	 */
	private final @Nullable TID tenantID;
	
	
	/**
	 * Creates a new subject revocation event.
	 *
	 * @param subject  The subject. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 */
	public RevocationEvent(final Subject subject, @Nullable final TID tenantID) {
		// The single-part constructors leave the other parts null, which is what lets equals and
		// hashCode match journal keys built by the lookups.
		assert subject != null;
		this.subject = subject;
		this.actor = null;
		this.clientID = null;
		this.tenantID = tenantID;
	}
	
	
	/**
	 * Creates a new actor revocation event.
	 *
	 * @param actor    The actor. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 */
	public RevocationEvent(final Actor actor, @Nullable final TID tenantID) {
		this.subject = null;
		assert actor != null;
		this.actor = actor;
		this.clientID = null;
		this.tenantID = tenantID;
	}
	
	
	/**
	 * Creates a new client ID revocation event.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 */
	public RevocationEvent(final ClientID clientID, @Nullable final TID tenantID) {
		this.subject = null;
		this.actor = null;
		assert clientID != null;
		this.clientID = clientID;
		this.tenantID = tenantID;
	}
	
	
	/**
	 * Creates a new revocation event.
	 *
	 * @param subject  The subject. Must not be {@code null}.
	 * @param actor    The actor, {@code null} if not specified.
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 */
	public RevocationEvent(final Subject subject, @Nullable final Actor actor, final ClientID clientID, @Nullable final TID tenantID) {
		assert subject != null;
		this.subject = subject;
		this.actor = actor;
		assert clientID != null;
		this.clientID = clientID;
		this.tenantID = tenantID;
	}
	
	
	/**
	 * Returns the subject.
	 *
	 * @return The subject, {@code null} if not specified.
	 */
	@Nullable
	public Subject getSubject() {
		return subject;
	}
	
	
	/**
	 * Returns the actor.
	 *
	 * @return The actor, {@code null} if not specified.
	 */
	@Nullable
	public Actor getActor() {
		return actor;
	}
	
	
	/**
	 * Returns the client ID.
	 *
	 * @return The client ID, {@code null} if not specified.
	 */
	@Nullable
	public ClientID getClientID() {
		return clientID;
	}


	/**
	 * Returns the tenant ID.
	 *
	 * @return The tenant ID, {@code null} if not specified.
	 */
	@Nullable
	public TID getTenantID() {
		return tenantID;
	}


	/**
	 * Creates a new revocation event with the specified tenant ID.
	 *
	 * @param tenantID The tenant ID, {@code null} if not specified.
	 *
	 * @return The new revocation event.
	 */
	public RevocationEvent withTenantID(@Nullable final TID tenantID) {

		// Picks the constructor with the same parts set, so the copy keeps exactly the subject,
		// actor and client ID of this event and only the tenant ID changes.
		if (getSubject() != null && getActor() == null && getClientID() == null) {
			return new RevocationEvent(subject, tenantID);
		} else if (getSubject() == null && getActor() != null && getClientID() == null) {
			return new RevocationEvent(actor, tenantID);
		} else if (getSubject() == null && getActor() == null && getClientID() != null) {
			return new RevocationEvent(clientID, tenantID);
		} else {
			// Also reached when no part is set or when subject and actor, or actor and client ID,
			// are set; the four-argument constructor's asserts then trip if assertions are
			// enabled.
			return new RevocationEvent(subject, actor, clientID, tenantID);
		}
	}


	/**
	 * Returns a JSON compliant string representation of this revocation
	 * event.
	 *
	 * @return The JSON string.
	 */
	public String toJSONString() {
		// Always three positional slots with "*" for an absent part, then the tenant ID only when
		// set; for example a client-only event is ["*","*","c1"], or ["*","*","c1","t1"] with a
		// tenant. A part whose value is literally "*" reads back as absent.
		List<String> jsonArray = new LinkedList<>();
		if (subject != null) {
			jsonArray.add(subject.getValue());
		} else {
			jsonArray.add("*");
		}
		if (actor != null) {
			// Only the actor's subject is stored, so parse rebuilds the actor from that subject
			// alone.
			jsonArray.add(actor.getSubject().getValue());
		} else {
			jsonArray.add("*");
		}
		if (clientID != null) {
			jsonArray.add(clientID.getValue());
		} else {
			jsonArray.add("*");
		}
		if (tenantID != null) {
			jsonArray.add(tenantID.getValue());
		}
		return JSON.toJSON(jsonArray);
	}
	
	
	/**
	 * Events are used as journal keys, so all four parts, tenant included, take part in equality
	 * and hashing; the same revocation under two tenants is two keys.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof RevocationEvent)) return false;
		RevocationEvent that = (RevocationEvent) o;
		return Objects.equals(subject, that.subject) &&
			Objects.equals(actor, that.actor) &&
			Objects.equals(clientID, that.clientID) &&
			Objects.equals(tenantID, that.tenantID);
	}
	
	
	@Override
	public int hashCode() {
		return Objects.hash(subject, actor, clientID, tenantID);
	}



	/**
	 * Parses a revocation event from the specified JSON array.
	 *
	 * @param jsonArray The JSON array.
	 *
	 * @return The parsed revocation event.
	 *
	 */
	public static RevocationEvent parse(final List<String> jsonArray) {

		// Expects at least three elements; a shorter list throws IndexOutOfBoundsException, which
		// the string overload turns into a ParseException.
		Subject subject = null;
		if (! jsonArray.get(0).equals("*")) {
			subject = new Subject(jsonArray.get(0));
		}
		Actor actor = null;
		if (! jsonArray.get(1).equals("*")) {
			actor = new Actor(new Subject(jsonArray.get(1)));
		}
		ClientID clientID = null;
		if (! jsonArray.get(2).equals("*")) {
			clientID = new ClientID(jsonArray.get(2));
		}
		TID tenantID = null;
		// Any fourth element is taken as the tenant ID; elements past the fourth are ignored.
		if (jsonArray.size() > 3) {
			tenantID = new TID(jsonArray.get(3));
		}

		// Same part-to-constructor mapping as withTenantID, so a parsed event equals the one it
		// was written from.
		if (subject != null && actor == null && clientID == null) {
			return new RevocationEvent(subject, tenantID);
		} else if (subject == null && actor != null && clientID == null) {
			return new RevocationEvent(actor, tenantID);
		} else if (subject == null && actor == null && clientID != null) {
			return new RevocationEvent(clientID, tenantID);
		} else {
			return new RevocationEvent(subject, actor, clientID, tenantID);
		}
	}


	/**
	 * Parses a revocation event from the specified JSON array string.
	 *
	 * @param json The JSON array string.
	 *
	 * @return The parsed revocation event.
	 *
	 * @throws ParseException On a JSON array parsing error.
	 */
	public static RevocationEvent parse(final String json)
		throws ParseException {
		
		try {
			JSONArray jsonArray = JSONArrayUtils.parse(json);
			List<String> stringList = new LinkedList<>();
			// Non-string items are dropped rather than rejected, which shifts the later positions;
			// for example [null,"*","c1"] becomes a two-element list and then fails on the missing
			// third element.
			for (Object item: jsonArray) {
				if (item instanceof String) {
					stringList.add((String) item);
				}
			}
			return parse(stringList);
			
		} catch (Exception e) {
			throw new ParseException("Couldn't parse revocation event: " + e.getMessage() + ": Input: " + json, e);
		}
	}
}
