/*
 * Maps expended token entries to rows of the "expended_tokens" SQL table and back, and supplies
 * the dialect-specific CREATE TABLE statement, row selection conditions, and the key columns and
 * expiry condition used to reap expired rows. A row holds the token key, an optional tenant ID, a
 * type code, the timestamp, an optional previous timestamp and the lifespan in seconds in "etl".
 * init must run before getCreateTableStatement, since that method branches on the dialect init
 * records. isMultiTenant adds the "tid" column to the table and its primary key, while toSQLRecord
 * and resolveSelectionConditions include tid whenever the key itself has a tenant ID.
 */
package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.authzstore.impl.ExpendedTokenKeyWithTID;
import com.nimbusds.authzstore.impl.ExpendedTokenValue;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.SQLTableTransformer;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.tenants.manager.TID;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.infinispan.metadata.InternalMetadata;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.DatePart;
import org.jooq.Field;
import org.jooq.OrderField;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * SQL transformer for expended tokens.
 */
public class ExpendedTokenTransformer
	extends AbstractTransformer
	implements SQLRecordTransformer<ExpendedTokenKeyWithTID, ExpendedTokenValue>, SQLTableTransformer {
	
	
	/**
	 * The table name.
	 */
	public static final String TABLE_NAME = "expended_tokens";
	
	
	/**
	 * The name of the key field (in SQL).
	 */
	public static final String KEY_FIELD_NAME = "t_key";
	
	
	@Override
	public void init(final InitParameters initParams) {

		// Only the SQL dialect is taken from the init parameters.
		super.init(initParams.sqlDialect());
	}
	
	
	@Override
	public String getCreateTableStatement() {
		
		// Define table columns
		if (SQLDialect.H2.equals(sqlDialect)) {
			// In every dialect branch the tid column and the composite primary key appear only in
			// multi-tenant mode.
			return "CREATE TABLE IF NOT EXISTS expended_tokens (t_key VARCHAR(100) NOT NULL," + (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") + "type CHAR(2) NOT NULL," +
			        "ts TIMESTAMP NOT NULL," +
			        "tsp TIMESTAMP," +
			        "dat VARCHAR(4000)," +
			        "etl BIGINT, " +
			        "PRIMARY KEY (t_key" + (isMultiTenant ? ", tid" : "") + "))";
		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS expended_tokens (t_key VARCHAR(100) NOT NULL," + (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") + "type CHAR(2) NOT NULL," +
			        "ts TIMESTAMP NOT NULL," +
			        "tsp TIMESTAMP," +
			        "dat JSON," +
			        "etl BIGINT, " +
			        "PRIMARY KEY (t_key" + (isMultiTenant ? ", tid" : "") + ")) CHARACTER SET utf8";
		} else if (SQLDialect.POSTGRES.equals(sqlDialect.family())) {
			// PostgreSQL is matched by dialect family, so any PostgreSQL variant lands here,
			// whereas SQL Server and Oracle are matched by exact dialect name.
			return "CREATE TABLE IF NOT EXISTS expended_tokens (t_key TEXT NOT NULL," + (isMultiTenant ? "tid TEXT NOT NULL, " : "") + "type TEXT NOT NULL," +
			        "ts TIMESTAMP NOT NULL," +
			        "tsp TIMESTAMP," +
			        "dat TEXT," +
			        "etl BIGINT, " +
			        "CONSTRAINT pk_expended_tokens PRIMARY KEY (t_key" + (isMultiTenant ? ", tid" : "") + "))";
		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
			// Existence is checked against sysobjects for a user table (xtype 'U') before creating
			// it.
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='expended_tokens' and xtype='U') CREATE TABLE expended_tokens (t_key VARCHAR(100) NOT NULL," + (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") + "type CHAR(2) NOT NULL," +
			        "ts DATETIME NOT NULL," +
			        "tsp DATETIME," +
			        "dat VARCHAR(2000)," +
			        "etl BIGINT, " +
			        "CONSTRAINT pk_expended_tokens PRIMARY KEY (t_key" + (isMultiTenant ? ", tid" : "") + "))";
		} else if ("ORACLE18C".equals(sqlDialect.name())) {
			// The Oracle statement has no existence guard, unlike the other branches.
			return "CREATE TABLE expended_tokens (t_key VARCHAR2(100) NOT NULL," + (isMultiTenant ? "tid VARCHAR2(50) NOT NULL, " : "") + "type CHAR(2) NOT NULL," +
			        "ts TIMESTAMP(0) NOT NULL," +
			        "tsp TIMESTAMP(0)," +
			        "dat VARCHAR2(2000)," +
			        "etl NUMBER(12,0), " +
			        "PRIMARY KEY (t_key" + (isMultiTenant ? ", tid" : "") + "))";
		} else {
			// Any dialect not matched above is rejected here rather than given a generic schema.
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}
	
	
	@Override
	public List<String> getTransformTableStatements(final List<String> columnNames) {
		
		// No migration statements are produced, so an existing table is left as it is whatever its
		// columns.
		return Collections.emptyList();
	}
	
	
	@Override
	public String getTableName() {
		
		return TABLE_NAME;
	}
	
	
	@Override
	public Collection<Condition> resolveSelectionConditions(final ExpendedTokenKeyWithTID compoundKey) {
		
		Set<Condition> conditions = new HashSet<>();
		
		conditions.add(DSL.field(KEY_FIELD_NAME, String.class).equal(compoundKey.getKey().getValue()));
		
		// The tenant condition is added only when the key has a tenant ID, so a tenant-less key
		// matches on t_key alone.
		if (compoundKey.getTenantID() != null) {
			conditions.add(DSL.field("tid", String.class).equal(compoundKey.getTenantID().getValue()));
		}
		
		return conditions;
	}
	
	
	@Override
	public Collection<OrderField<?>> getKeyColumnsForExpiredEntryReaper() {
		
		if (isMultiTenant) {
			// The column order here must match the value order from
			// getKeyValuesForExpiredEntryReaper: t_key, then tid.
			return List.of(DSL.field(KEY_FIELD_NAME), DSL.field("tid"));
		} else {
			return List.of(DSL.field(KEY_FIELD_NAME));
		}
	}
	
	
	@Override
	public List<Object> getKeyValuesForExpiredEntryReaper(final ExpendedTokenKeyWithTID compoundKey) {
		
		if (isMultiTenant) {
			// In multi-tenant mode the key must carry a tenant ID, since its value is read
			// unconditionally.
			return List.of(
				compoundKey.getKey().getValue(),
				compoundKey.getTenantID().getValue()
			);
		} else {
			return List.of(compoundKey.getKey().getValue());
		}
	}
	
	
	@Override
	public Condition getExpiredCondition(final long now) {
		
		// ts + etl <= now
		return DSL.timestampAdd(
				DSL.field("ts", Timestamp.class),
				DSL.field("etl", Long.class),
				DatePart.SECOND
		).lessOrEqual(new Timestamp(now));
	}
	
	
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<ExpendedTokenKeyWithTID, ExpendedTokenValue> infinispanEntry) {
		
		ExpendedTokenKeyWithTID compoundKey = infinispanEntry.getKey();
		
		// The key column list mirrors the fields put below, so tid is a key column exactly when it
		// is stored.
		List<Field<?>> keyCols = new LinkedList<>();
		
		keyCols.add(DSL.field(KEY_FIELD_NAME));
		if (compoundKey.getTenantID() != null) {
			keyCols.add(DSL.field("tid"));
		}
		
		Map<Field<?>, Object> fields= new HashMap<>();
		fields.put(DSL.field(KEY_FIELD_NAME), compoundKey.getKey().getValue());
		if (compoundKey.getTenantID() != null) {
			fields.put(DSL.field("tid"), compoundKey.getTenantID().getValue());
		}
		
		// The type is stored as its string form, which ExpendedTokenType.parse must accept on
		// read.
		fields.put(DSL.field("type"), infinispanEntry.getValue().getType().toString());
		
		// Timestamps are stored with millisecond input taken from the instants.
		fields.put(DSL.field("ts"), new Timestamp(infinispanEntry.getValue().getTimestamp().toEpochMilli()));
		
		if (infinispanEntry.getValue().getPreviousTimestamp() != null) {
			fields.put(DSL.field("tsp"), new Timestamp(infinispanEntry.getValue().getPreviousTimestamp().toEpochMilli()));
		} else {
			fields.put(DSL.field("tsp"), null);
		}
		
		InternalMetadata meta = infinispanEntry.getMetadata();
		// Infinispan uses -1 for no lifespan, in which case etl is left out. Otherwise the
		// lifespan is truncated to whole seconds, e.g. 90500 ms becomes 90.
		if (meta.lifespan() > -1) {
			// Store TTL in seconds
			fields.put(DSL.field("etl"), TimeUnit.MILLISECONDS.toSeconds(meta.lifespan()));
		}
		
		return new ImmutableSQLRecord(keyCols, fields);
	}
	
	
	@Override
	public InfinispanEntry<ExpendedTokenKeyWithTID, ExpendedTokenValue> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {
		
		ExpendedTokenKey key = new ExpendedTokenKey(sqlRecord.get(KEY_FIELD_NAME, String.class));
		// The tenant is read according to isMultiTenant, not according to whether the row has a
		// tid value.
		TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;
		ExpendedTokenKeyWithTID compoundKey = new ExpendedTokenKeyWithTID(key, tenantID);
		
		ExpendedTokenType type;
		try {
			type = ExpendedTokenType.parse(sqlRecord.get("type", String.class));
		} catch (ParseException e) {
			// A type code that fails to parse becomes a PersistenceException.
			throw new PersistenceException(e);
		}
		
		Instant ts = ExtendedSQLFieldTransformer.parseInstant(sqlRecord.get("ts", Timestamp.class));
		Instant tsPrevious = ExtendedSQLFieldTransformer.parseInstant(sqlRecord.get("tsp", Timestamp.class));
		
		ExpendedTokenValue value = new ExpendedTokenValue(type, ts, tsPrevious);
		
		// A missing etl maps back to -1, the unlimited lifespan that made toSQLRecord omit it.
		long lifespanSeconds = -1;
		if (sqlRecord.get("etl")  != null) {
			lifespanSeconds = sqlRecord.get("etl", Long.class);
		}
		
		// Creation time is set to the token timestamp, so the restored lifespan is counted from
		// ts, as the expiry condition does.
		InternalMetadata metadata = new InternalMetadataBuilder()
			.created(ts.toEpochMilli())
			.lifespan(lifespanSeconds, TimeUnit.SECONDS)
			.build();
		
		return new InfinispanEntry<>(compoundKey, value, metadata);
	}
}
