package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.time.Instant;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Value for an expended token.
 */
@Immutable
public final class ExpendedTokenValue implements JSONAware {
	
	
	/**
	 * The type of the expended token (proofing token, authorisation code,
	 * etc).
	 */
	private final ExpendedTokenType type;
	
	
	/**
	 * The expended token timestamp (generation time).
	 */
	private final Instant timestamp;
	
	
	/**
	 * The previous expended token timestamp, {@code null} if none.
	 */
	private final @Nullable Instant previousTimestamp;
	
	
	/**
	 * Creates a new expended token value.
	 *
	 * @param type              The type of the expended token. Must not
	 *                          be {@code null}.
	 * @param timestamp         The timestamp (generation time of the
	 *                          expended token). Must not be {@code null}.
	 * @param previousTimestamp The previous timestamp (generation time of
	 *                          the previous expended token used to derive
	 *                          the current expended token), {@code null}
	 *                          if none.
	 */
	public ExpendedTokenValue(final ExpendedTokenType type,
				  final Instant timestamp,
				  final @Nullable Instant previousTimestamp) {
		assert type != null;
		this.type = type;
		assert timestamp != null;
		this.timestamp = timestamp;
		this.previousTimestamp = previousTimestamp;
	}
	
	
	/**
	 * Returns the type of the expended token.
	 *
	 * @return The expended token type.
	 */
	public ExpendedTokenType getType() {
		return type;
	}
	

	/**
	 * Returns the timestamp (generation time) of the expended token.
	 *
	 * @return The timestamp.
	 */
	public Instant getTimestamp() {
		return timestamp;
	}
	
	
	/**
	 * Returns the previous timestamp (generation time) of the previous
	 * expended token used to derive the current expended token.
	 *
	 * @return The previous timestamp, {@code null} if none.
	 */
	public @Nullable Instant getPreviousTimestamp() {
		return previousTimestamp;
	}
	
	
	/**
	 * Returns the expended token value as a JSON object.
	 *
	 * @return The JSON object representation.
	 */
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();

		o.put("type", type.toString());
		// Timestamps are stored in whole epoch seconds; sub-second parts are lost on
		// serialisation.
		o.put("ts", timestamp.getEpochSecond());
		// A missing previous timestamp is omitted rather than written as null.
		if (previousTimestamp != null) {
			o.put("tsp", previousTimestamp.getEpochSecond());
		}

		return o;
	}


	@Override
	public String toJSONString() {
		return toJSONObject().toJSONString();
	}
	
	
	@Override
	public String toString() {
		return toJSONString();
	}
	
	
	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (!(o instanceof ExpendedTokenValue)) return false;
		ExpendedTokenValue that = (ExpendedTokenValue) o;
		// Type is an enum-like value compared by identity.
		return type == that.type &&
			Objects.equals(timestamp, that.timestamp) &&
			Objects.equals(previousTimestamp, that.previousTimestamp);
	}
	
	
	@Override
	public int hashCode() {
		return Objects.hash(type, timestamp, previousTimestamp);
	}
	
	
	/**
	 * Parses an expended token value from a JSON object.
	 *
	 * @param jsonObject The JSON object to parse. Not {@code null}.
	 *
	 * @return The expended token value.
	 *
	 * @throws ParseException On a missing or invalid parameter.
	 */
	public static ExpendedTokenValue parse(final JSONObject jsonObject)
			throws ParseException {
		
		ExpendedTokenType tokenType = ExpendedTokenType.parse(JSONObjectUtils.getString(jsonObject, "type"));
		
		Instant timestamp = Instant.ofEpochSecond(JSONObjectUtils.getLong(jsonObject, "ts"));
		
		Instant previousTimestamp = null;
		// A missing tsp defaults to 0 and is read as no previous timestamp, so a previous
		// timestamp at or before the epoch cannot round-trip.
		long tsp = JSONObjectUtils.getLong(jsonObject,"tsp",0);
		if (tsp > 0) {
			previousTimestamp = Instant.ofEpochSecond(tsp);
		}
		
		return new ExpendedTokenValue(tokenType, timestamp, previousTimestamp);
	}
	
	
	/**
	 * Parses an expended token value from the specified string.
	 *
	 * @param json The string to parse. Not {@code null}.
	 *
	 * @return The expended token value.
	 *
	 * @throws ParseException On a missing or invalid parameter.
	 */
	public static ExpendedTokenValue parse(final String json)
			throws ParseException {

		return parse(JSONObjectUtils.parse(json));
	}
}
