// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.sql;

import java.util.Locale;

import org.jooq.Field;
import org.jooq.Record;

/** Retrieved SQL record over a jOOQ record. */
public class RetrievedSQLRecordImpl implements RetrievedSQLRecord {

	private final Record record;

	private final boolean isOracle;

	public RetrievedSQLRecordImpl(final Record record, final boolean isOracle) {
		this.record = record;
		this.isOracle = isOracle;
	}

	/** Oracle returns unquoted column names in upper case (H2 too by default), so other cases are matched as well. */
	private Field<?> field(final String name) {
		Field<?> field = record.field(isOracle ? name.toUpperCase(Locale.ROOT) : name);
		if (field != null) {
			return field;
		}
		for (Field<?> f: record.fields()) {
			if (f.getName().equalsIgnoreCase(name)) {
				return f;
			}
		}
		return null;
	}

	@Override
	public Object get(final String fieldName) {
		Field<?> field = field(fieldName);
		return field != null ? record.get(field) : null;
	}

	@Override
	public <T> T get(final String fieldName, final Class<? extends T> type) {
		Field<?> field = field(fieldName);
		return field != null ? record.get(field, type) : null;
	}
}
