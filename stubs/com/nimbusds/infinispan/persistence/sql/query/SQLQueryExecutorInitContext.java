// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.sql.query;

import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;

import javax.sql.DataSource;

import org.jooq.SQLDialect;

/** What the SQL store gives its query executor. */
public interface SQLQueryExecutorInitContext<K, V> {

	DataSource getDataSource();

	SQLDialect getSQLDialect();

	SQLRecordTransformer<K, V> getSQLRecordTransformer();
}
