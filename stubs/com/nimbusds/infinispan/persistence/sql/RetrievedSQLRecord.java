// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.sql;

/** An SQL record as read from the database, its fields looked up by column name. */
public interface RetrievedSQLRecord {

	/** The value of a column, {@code null} if SQL NULL or no such column. */
	Object get(String fieldName);

	/** The value of a column converted to the given type, {@code null} if SQL NULL or no such column. */
	<T> T get(String fieldName, Class<? extends T> type);
}
