// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.sql;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jooq.Field;

/** Immutable SQL record; field values may be {@code null}. */
public record ImmutableSQLRecord(List<Field<?>> keyColumns, Map<Field<?>, Object> fields) implements SQLRecord {

	public ImmutableSQLRecord {
		keyColumns = List.copyOf(keyColumns);
		fields = Collections.unmodifiableMap(new HashMap<>(fields));
	}
}
