// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;

import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.jooq.Condition;
import org.jooq.OrderField;
import org.jooq.SQLDialect;

/** Transforms cache entries to and from SQL records of one table; loaded by the SQL store by class name. */
public interface SQLRecordTransformer<K, V> {

	/** The initialisation parameters. */
	record InitParameters(SQLDialect sqlDialect) {
	}

	void init(InitParameters initParams);

	String getCreateTableStatement();

	String getTableName();

	/** The conditions selecting the record of a key. */
	Collection<Condition> resolveSelectionConditions(K key);

	SQLRecord toSQLRecord(InfinispanEntry<K, V> infinispanEntry);

	InfinispanEntry<K, V> toInfinispanEntry(RetrievedSQLRecord sqlRecord);

	/** The key columns by which the store's expired entry reaper pages, {@code null} if none. */
	default @Nullable Collection<OrderField<?>> getKeyColumnsForExpiredEntryReaper() {
		return null;
	}

	/** The values of {@link #getKeyColumnsForExpiredEntryReaper} for a key, {@code null} if none. */
	default @Nullable List<Object> getKeyValuesForExpiredEntryReaper(final K key) {
		return null;
	}

	/** The condition that the records expired at the given time (ms) meet, {@code null} if none. */
	default @Nullable Condition getExpiredCondition(final long now) {
		return null;
	}
}
