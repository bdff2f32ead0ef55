// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.sql;

import java.util.List;
import java.util.Map;

import org.jooq.Field;

/** An SQL record to write: its key columns and its field values. */
public interface SQLRecord {

	List<Field<?>> keyColumns();

	Map<Field<?>, Object> fields();
}
