package com.nimbusds.authzstore.impl.revocation;

import com.nimbusds.common.json.JSON;

import java.time.Instant;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

/**
 * Revocation entry, consists of a {@link RevocationEvent} and a timestamp.
 */
@Immutable
public final class RevocationEntry implements JSONAware {
	
	
	/**
	 * The revocation event.
	 */
	private final RevocationEvent event;
	
	
	/**
	 * The revocation timestamp.
	 */
	private final Instant timestamp;
	
	
	/**
	 * Creates a revocation entry.
	 *
	 * @param event     The revocation event. Must not be {@code null}.
	 * @param timestamp The revocation timestamp. Must not be
	 *                  {@code null}.
	 */
	public RevocationEntry(final RevocationEvent event,
			       final Instant timestamp) {
		
		assert event != null;
		this.event = event;
		
		assert timestamp != null;
		this.timestamp = timestamp;
	}
	
	
	/**
	 * Returns a JSON object representation of the revocation entry.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		
		JSONObject o = new JSONObject();
		
		// Absent parts are omitted rather than written as null; the tenant ID is never written.
		if (event.getSubject() != null) {
			o.put("subject", event.getSubject().getValue());
		}
		if (event.getActor() != null) {
			o.put("actor", event.getActor().getSubject().getValue());
		}
		if (event.getClientID() != null) {
			o.put("client_id", event.getClientID().getValue());
		}
		// Whole seconds since the epoch, so sub-second precision is dropped: 1700000000.9 becomes
		// 1700000000.
		o.put("ts", timestamp.getEpochSecond());
		
		return o;
	}
	
	
	@Override
	public String toJSONString() {
		return JSON.toJSON(toJSONObject());
	}
	
	
	@Override
	public String toString() {
		return toJSONString();
	}
}
