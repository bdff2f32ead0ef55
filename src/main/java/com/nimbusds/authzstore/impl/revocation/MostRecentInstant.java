package com.nimbusds.authzstore.impl.revocation;

import java.time.Instant;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Shared mutable instant.
 */
public class MostRecentInstant {
	
	
	/**
	 * The instant value, {@code null} if not set.
	 */
	private @Nullable Instant value = null;
	
	
	/**
	 * Updates the instant if the specified instant is after the current
	 * instant.
	 *
	 * @param newInstant The new instant. May be {@code null}.
	 *
	 * @return {@code true} if the instant was changed, {@code false} if
	 *         not.
	 */
	public boolean update(@Nullable final Instant newInstant) {
		// A null argument never replaces a set value, but the first non-null one always does; a
		// null on an unset value is stored as null and still reports a change.
		if (value != null && (newInstant == null || ! newInstant.isAfter(value))) {
			return false;
		}
		
		this.value = newInstant;
		return true;
	}
	
	
	/**
	 * Gets the instant.
	 *
	 * @return The instant, {@code null} if not set.
	 */
	@Nullable
	public Instant getValue() {
		return value;
	}
	
	
	/**
	 * Returns {@code true} if this instant is after the specified
	 * reference instant.
	 *
	 * @param reference The reference instant. May be {@code null}.
	 *
	 * @return {@code true} if this instant is after the reference instant.
	 */
	public boolean isAfter(@Nullable Instant reference) {
		// An unset value is never after anything, so a journal with no entries passes the check.
		if (value == null) {
			return false;
		}
		// A null reference, such as a token without an issue time, counts as earlier than any set
		// value, so any recorded revocation rejects it.
		if (reference == null) {
			return true;
		} else {
			return value.isAfter(reference);
		}
	}
}
