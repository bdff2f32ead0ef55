// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;

import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.metadata.InternalMetadata;

/**
 * Stores Infinispan metadata in DynamoDB item attributes (ms, each only where set) and the
 * expiry in the {@code ttl} attribute (epoch seconds) where DynamoDB TTL is enabled.
 */
public final class MetadataUtils {

	private static final String CREATED = "_created", LAST_USED = "_lastUsed", LIFESPAN = "_lifespan", MAX_IDLE = "_maxIdle", TTL = "ttl";

	public static void addMetadata(final Item item, final @Nullable InternalMetadata metadata, final boolean ttlEnabled) {
		if (metadata == null) {
			return;
		}
		addIfSet(item, CREATED, metadata.created());
		addIfSet(item, LAST_USED, metadata.lastUsed());
		addIfSet(item, LIFESPAN, metadata.lifespan());
		addIfSet(item, MAX_IDLE, metadata.maxIdle());
		if (ttlEnabled) {
			addIfSet(item, TTL, metadata.expiryTime() > -1L ? TimeUnit.MILLISECONDS.toSeconds(metadata.expiryTime()) : -1L);
		}
	}

	private static void addIfSet(final Item item, final String name, final long value) {
		if (value > -1L) {
			item.withLong(name, value);
		}
	}

	private static long get(final Item item, final String name) {
		return item.hasAttribute(name) ? item.getLong(name) : -1L;
	}

	public static InternalMetadata parseMetadata(final Item item) {
		return new InternalMetadataBuilder()
			.created(get(item, CREATED))
			.lastUsed(get(item, LAST_USED))
			.lifespan(get(item, LIFESPAN))
			.maxIdle(get(item, MAX_IDLE))
			.build();
	}

	private MetadataUtils() {
	}
}
