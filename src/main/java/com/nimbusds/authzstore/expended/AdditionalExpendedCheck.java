package com.nimbusds.authzstore.expended;

import java.time.Instant;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Additional check on a stored expended token entry, e.g. to allow reuse
 * of a rotated refresh token within a grace period.
 */
@FunctionalInterface
public interface AdditionalExpendedCheck {


	/**
	 * Tests if the token of the stored entry counts as expended.
	 *
	 * @param timestamp         The time the token was expended.
	 * @param previousTimestamp The previous timestamp, {@code null} if
	 *                          none.
	 *
	 * @return {@code true} if expended, else {@code false}.
	 */
	boolean isExpended(final Instant timestamp, final @Nullable Instant previousTimestamp);
}
