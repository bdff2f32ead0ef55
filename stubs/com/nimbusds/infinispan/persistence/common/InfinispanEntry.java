// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.common;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.metadata.InternalMetadata;

/** A cache entry (key, value and optional metadata) as passed between a cache store and its transformers. */
public final class InfinispanEntry<K, V> {

	private final K key;

	private final V value;

	private final @Nullable InternalMetadata metadata;

	public InfinispanEntry(final K key, final V value, final @Nullable InternalMetadata metadata) {
		this.key = key;
		this.value = value;
		this.metadata = metadata;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	public @Nullable InternalMetadata getMetadata() {
		return metadata;
	}
}
