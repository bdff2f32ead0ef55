// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.dynamodb;

import org.checkerframework.checker.nullness.qual.Nullable;

/** A DynamoDB primary key: the hash key value and the range key value, {@code null} if the table has none. */
public record PrimaryKeyValue(String hashKeyValue, @Nullable String rangeKeyValue) {
}
