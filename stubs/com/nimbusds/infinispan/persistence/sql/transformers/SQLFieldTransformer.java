// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.sql.transformers;

import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import net.minidev.json.parser.ParseException;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.SQLDialect;

/**
 * Converts values to and from SQL fields. Collections are SQL arrays on H2 and PostgreSQL, JSON
 * arrays (as text) on the other dialects.
 */
public class SQLFieldTransformer {

	private final boolean sqlArrays;

	public SQLFieldTransformer(final SQLDialect sqlDialect) {
		sqlArrays = SQLDialect.H2.equals(sqlDialect.family()) || SQLDialect.POSTGRES.equals(sqlDialect.family());
	}

	public static @Nullable String toString(final @Nullable Object o) {
		return o != null ? o.toString() : null;
	}

	public static @Nullable Timestamp toTimestamp(final @Nullable Instant instant) {
		return instant != null ? new Timestamp(instant.toEpochMilli()) : null;
	}

	public static @Nullable Instant parseInstant(final @Nullable Timestamp timestamp) {
		return timestamp != null ? timestamp.toInstant() : null;
	}

	public static @Nullable String toSQLString(final @Nullable Map<String, ?> jsonObject) {
		return jsonObject != null ? JSONObject.toJSONString(jsonObject) : null;
	}

	/** Parses a JSON object, {@code null} if the string is; invalid JSON throws a persistence exception. */
	public static @Nullable JSONObject parseJSONObject(final @Nullable String json) {
		if (json == null) {
			return null;
		}
		try {
			Object o = JSONValue.parseStrict(json);
			if (o instanceof JSONObject) {
				return (JSONObject) o;
			}
		} catch (ParseException e) {
			throw new PersistenceException("Invalid JSON object: " + e.getMessage(), e);
		}
		throw new PersistenceException("Invalid JSON object: " + json);
	}

	/** The collection's items as strings, as an SQL array or JSON array text per dialect. */
	public @Nullable Object toSQLCollection(final @Nullable Collection<?> collection) {
		if (collection == null) {
			return null;
		}
		String[] values = collection.stream().map(Object::toString).toArray(String[]::new);
		return sqlArrays ? values : JSONArray.toJSONString(List.of(values));
	}

	/** Reads a collection field written by {@link #toSQLCollection}, {@code null} if SQL NULL. */
	public String[] parseSQLStringCollection(final String fieldName, final RetrievedSQLRecord sqlRecord) {
		Object value = sqlRecord.get(fieldName);
		try {
			if (value instanceof Array) {
				value = ((Array) value).getArray();
			}
			if (value == null) {
				return null;
			}
			if (! (value instanceof Object[])) {
				value = ((JSONArray) JSONValue.parseStrict(value.toString())).toArray();
			}
		} catch (SQLException | ParseException | ClassCastException e) {
			throw new PersistenceException("Invalid " + fieldName + " collection: " + e.getMessage(), e);
		}
		Object[] items = (Object[]) value;
		String[] out = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			out[i] = items[i] != null ? items[i].toString() : null;
		}
		return out;
	}
}
