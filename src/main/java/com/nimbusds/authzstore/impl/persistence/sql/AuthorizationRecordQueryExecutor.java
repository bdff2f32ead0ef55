/*
 * Runs match queries against the SQL table of authorisation records and passes each matching row
 * to a consumer as an Infinispan entry. init must be called first, because every query reads the
 * data source, dialect and record transformer from the stored context. The query's match map
 * becomes column-equals-value conditions joined by AND. Each row is wrapped with an Oracle flag
 * before the transformer converts it.
 */
package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.authzstore.impl.persistence.AuthorizationRecordMatchQuery;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.query.MatchQuery;
import com.nimbusds.infinispan.persistence.common.query.Query;
import com.nimbusds.infinispan.persistence.common.query.UnsupportedQueryException;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecordImpl;
import com.nimbusds.infinispan.persistence.sql.query.SQLQueryExecutor;
import com.nimbusds.infinispan.persistence.sql.query.SQLQueryExecutorInitContext;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.SelectConditionStep;
import org.jooq.SelectWhereStep;
import org.jooq.impl.DSL;

/**
 * Authorisation record query executor for generic SQL backends.
 */
@ThreadSafe
public class AuthorizationRecordQueryExecutor
	implements SQLQueryExecutor<AuthorizationKey, AuthorizationRecord> {


	/**
	 * The initialisation context.
	 */
	private @MonotonicNonNull SQLQueryExecutorInitContext<AuthorizationKey, AuthorizationRecord> initCtx;


	@Override
	public void init(final SQLQueryExecutorInitContext<AuthorizationKey, AuthorizationRecord> initCtx) {

		assert initCtx != null;
		this.initCtx = initCtx;
	}


	private RetrievedSQLRecord wrap(final Record record) {

		// The flag tells the wrapper whether the dialect is Oracle, judged by the dialect's enum
		// name.
		return new RetrievedSQLRecordImpl(record, "ORACLE".equals(initCtx.getSQLDialect().name()));
	}


	@Override
	public void executeQuery(final Query query,
				 final Consumer<InfinispanEntry<AuthorizationKey, AuthorizationRecord>> consumer) {

		// Any other query type, including null, is rejected with UnsupportedQueryException.
		if (!(query instanceof AuthorizationRecordMatchQuery)) {
			throw new UnsupportedQueryException(query);
		}

		MatchQuery<String,String> matchQuery = (MatchQuery<String, String>) query;

		SelectWhereStep selectWhereStep =
			DSL.using(initCtx.getDataSource(), initCtx.getSQLDialect()).
				selectFrom(DSL.table(initCtx.getSQLRecordTransformer().getTableName()));

		Iterator<Map.Entry<String, String>> it = matchQuery.getMatchMap().entrySet().iterator();
		SelectConditionStep conditionStep = null;
		// The first entry opens the WHERE clause and each later one is added with AND, so a map
		// {a=1, b=2} gives WHERE a = 1 AND b = 2, in the map's iteration order.
		if (it.hasNext()) {
			Map.Entry<String,String> en = it.next();
			conditionStep = selectWhereStep.where(DSL.field(en.getKey()).equal(en.getValue()));

			// Add any remaining conditions
			while (it.hasNext()) {
				en = it.next();
				conditionStep = conditionStep.and(DSL.field(en.getKey()).equal(en.getValue()));
			}
		}

		Result<Record> result;

		// conditionStep stays null only for an empty match map, in which case every row of the
		// table is fetched.
		if (conditionStep != null) {
			result = conditionStep.fetch();
		} else {
			result = selectWhereStep.fetch();
		}

		// The full result is fetched first, then each row is converted and passed to the consumer
		// in result order.
		result.forEach(record -> consumer.accept(initCtx.getSQLRecordTransformer().toInfinispanEntry(wrap(record))));
	}
}
