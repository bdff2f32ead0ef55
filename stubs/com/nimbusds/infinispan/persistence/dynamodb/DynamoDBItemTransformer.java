// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;

import org.checkerframework.checker.nullness.qual.Nullable;

/** Transforms cache entries to and from DynamoDB items; loaded by the DynamoDB store by class name. */
public interface DynamoDBItemTransformer<K, V> {

	String getTableName();

	String getHashKeyAttributeName();

	/** The range key attribute, {@code null} if the table has none. */
	@Nullable String getRangeKeyAttributeName();

	/** The TTL attribute (expiry in epoch seconds), {@code null} if none. */
	default @Nullable String getTTLAttributeName() {
		return null;
	}

	String resolveHashKey(K key);

	PrimaryKeyValue resolvePrimaryKey(K key);

	Item toItem(InfinispanEntry<K, V> infinispanEntry);

	InfinispanEntry<K, V> toInfinispanEntry(Item item);
}
