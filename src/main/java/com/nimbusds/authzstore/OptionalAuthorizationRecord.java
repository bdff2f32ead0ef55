package com.nimbusds.authzstore;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An authorisation record result that may hold no record.
 */
public final class OptionalAuthorizationRecord {


	/**
	 * Holds no record.
	 */
	public static final OptionalAuthorizationRecord NONE = new OptionalAuthorizationRecord(null);


	/**
	 * The record, {@code null} if none.
	 */
	private final @Nullable AuthorizationRecord record;


	/**
	 * Creates a new optional authorisation record.
	 *
	 * @param record The record, {@code null} if none.
	 */
	public OptionalAuthorizationRecord(final @Nullable AuthorizationRecord record) {
		this.record = record;
	}


	/**
	 * Checks if no record is held.
	 *
	 * @return {@code true} if no record is held, else {@code false}.
	 */
	public boolean isNone() {
		return record == null;
	}


	/**
	 * Returns the held record.
	 *
	 * @return The record, {@code null} if none.
	 */
	public @Nullable AuthorizationRecord get() {
		return record;
	}
}
