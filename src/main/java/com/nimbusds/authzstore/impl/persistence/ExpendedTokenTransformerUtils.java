package com.nimbusds.authzstore.impl.persistence;

import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;

import java.time.Instant;

import org.infinispan.metadata.InternalMetadata;

/**
 * Expended token transformer utilities.
 */
public class ExpendedTokenTransformerUtils {


	/**
	 * Recalculates the creation time of the specified metadata based on
	 * the issue time of the token, extending the lifespan (if any) by the
	 * same shift.
	 *
	 * @param in  The original metadata. Must not be {@code null}.
	 * @param iat The issue time of the token. Must not be
	 *            {@code null}.
	 *
	 * @return The adjusted metadata.
	 */
	public static InternalMetadata shiftCreatedTime(final InternalMetadata in, final Instant iat) {

		final long diffMillis = in.created() - iat.toEpochMilli();

		// This reduces to the issue time in milliseconds.
		final long shiftedCreatedTime = in.created() - diffMillis;

		// Expiry stays at the same instant. For example, created 10000, iat 4000 and lifespan 3000
		// give diff 6000, created 4000 and lifespan 9000, so expiry stays at 13000. A negative
		// lifespan stays -1.
		final long shiftedLifespan = in.lifespan() > -1L ? in.lifespan() + diffMillis : -1L;

		return new InternalMetadataBuilder()
			.created(shiftedCreatedTime)
			.lifespan(shiftedLifespan)
			.maxIdle(in.maxIdle())
			.lastUsed(in.lastUsed())
			.build();
	}


	/**
	 * Private constructor.
	 */
	private ExpendedTokenTransformerUtils() {
	}
}
