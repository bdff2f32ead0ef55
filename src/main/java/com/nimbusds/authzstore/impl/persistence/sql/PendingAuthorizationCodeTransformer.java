/*
 * Maps pending authorisation code cache entries to rows of the pending_codes table and back. Each
 * row holds the encoded code key and grant type, an optional tenant ID, the authorisation as JSON
 * text and an acl expiry in epoch seconds. init hands over the dialect first, since the table
 * statement and the binding of the authz column both branch on it. Writing turns Infinispan expiry
 * metadata into acl. Reading rebuilds the key, the authorisation and the metadata from those
 * columns, and reads a tenant column whenever the store is multi-tenant.
 */
package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.ReadOnlyAuthorization;
import com.nimbusds.authzstore.impl.AuthorizationCodeKey;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.CustomSQLDataTypes;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.Pair;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.tenants.manager.TID;

import java.time.Instant;
import java.util.Collection;
import java.util.Date;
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
import org.jooq.Field;
import org.jooq.JSON;
import org.jooq.OrderField;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

/**
 * Pending authorisation code transformer for use with an SQL store.
 *
 * <p>Support dialects:
 *
 * <ul>
 *     <li>{@link SQLDialect#H2}
 *     <li>{@link SQLDialect#MYSQL}
 *     <li>{@link SQLDialect#POSTGRES_9_5}
 *     <li>{@link SQLDialect#ORACLE18C}
 *     <li>{@link SQLDialect#SQLSERVER2016}
 * </ul>
 */
public class PendingAuthorizationCodeTransformer
	extends AbstractTransformer
	implements SQLRecordTransformer<AuthorizationCodeKey, ReadOnlyAuthorization> {

	
	/**
	 * The table name.
	 */
	public static final String TABLE_NAME = "pending_codes";
	
	
	/**
	 * The key field name.
	 */
	public static final String KEY_FIELD_NAME = "code";
	
	
	/**
	 * Forwards only the SQL dialect from the init parameters to the base class init; the dialect
	 * branches below rely on it.
	 */
	@Override
	public void init(final InitParameters initParams) {
		super.init(initParams.sqlDialect());
	}
	
	
	@Override
	public String getCreateTableStatement() {
		
		// H2 and MySQL are matched by exact dialect, PostgreSQL by family so any Postgres dialect
		// passes, and SQL Server and Oracle only by the exact names SQLSERVER2016 and ORACLE18C.
		// Any other dialect reaches the exception at the end. In multi-tenant mode tid joins the
		// primary key, so one code value can exist once per tenant.
		if (SQLDialect.H2.equals(sqlDialect)) {
			
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " VARCHAR(80) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"authz VARCHAR(30000) NOT NULL, " +
				"acl BIGINT DEFAULT -1, " +
				"PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + "))";
		}
		
		if (SQLDialect.MYSQL.equals(sqlDialect)) {
			
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " VARCHAR(80) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"authz TEXT NOT NULL, " +
				"acl BIGINT DEFAULT -1, " +
				"PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + ")) CHARACTER SET = utf8";
		}
		
		if (SQLDialect.POSTGRES.equals(sqlDialect.family())) {
			
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " TEXT NOT NULL, " +
				(isMultiTenant ? "tid TEXT NOT NULL, " : "") +
				"authz JSON NOT NULL, " +
				"acl BIGINT DEFAULT -1, " +
				"CONSTRAINT pk_pending_codes PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + "))";
		}
		
		if ("SQLSERVER2016".equals(sqlDialect.name())) {
			// The guard looks in sysobjects for a user table (xtype 'U') with this name, and
			// CREATE TABLE runs only when none exists.
			return "IF NOT EXISTS " +
				"(SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') CREATE TABLE " + TABLE_NAME +
				" (" +
					KEY_FIELD_NAME + " VARCHAR(80) NOT NULL, " +
					(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
					"authz NVARCHAR(MAX) NOT NULL, " +
					"acl BIGINT DEFAULT -1, " +
					"CONSTRAINT pk_pending_codes PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + "))";
		}
		
		if ("ORACLE18C".equals(sqlDialect.name())) {
			
			return "CREATE TABLE " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " VARCHAR2(80) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR2(50) NOT NULL, " : "") +
				"authz NCLOB NOT NULL, " +
				"acl NUMBER(12,0) DEFAULT -1, " +
				"PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + "))";
		}
		
		throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
	}
	
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	
	@Override
	public Collection<Condition> resolveSelectionConditions(final AuthorizationCodeKey key) {
		
		Set<Condition> conditions = new HashSet<>();
		
		// The code column holds the key's code key and grant type encoded as one string, the same
		// value toSQLRecord writes, so lookups match stored rows.
		conditions.add(DSL.field(KEY_FIELD_NAME, String.class).equal(key.getEncodedCodeKeyAndGrantType()));
		
		// A tenant condition is added only when the key carries a tenant ID; a key without one
		// matches on code alone.
		if (key.getTenantID() != null) {
			conditions.add(DSL.field("tid", String.class).equal(key.getTenantID().getValue()));
		}
		
		return conditions;
	}
	
	
	/**
	 * The column order here must match the value order in getKeyValuesForExpiredEntryReaper: code
	 * first, then tid in multi-tenant mode.
	 */
	@Override
	public Collection<OrderField<?>> getKeyColumnsForExpiredEntryReaper() {
		if (isMultiTenant) {
			return List.of(DSL.field(KEY_FIELD_NAME), DSL.field("tid"));
		} else {
			return List.of(DSL.field(KEY_FIELD_NAME));
		}
	}
	
	
	@Override
	public List<Object> getKeyValuesForExpiredEntryReaper(final AuthorizationCodeKey compoundKey) {
		// In multi-tenant mode every key must carry a tenant ID, because its value is read here
		// without a null check.
		if (isMultiTenant) {
			return List.of(
				compoundKey.getEncodedCodeKeyAndGrantType(),
				compoundKey.getTenantID().getValue());
		} else {
			return List.of(compoundKey.getEncodedCodeKeyAndGrantType());
		}
	}
	
	
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<AuthorizationCodeKey, ReadOnlyAuthorization> infinispanEntry) {
		
		// tid becomes part of the record key only when the entry's key has a tenant ID, mirroring
		// resolveSelectionConditions.
		List<Field<?>> keyCols = new LinkedList<>();
		
		keyCols.add(DSL.field(KEY_FIELD_NAME));
		
		if (infinispanEntry.getKey().getTenantID() != null) {
			keyCols.add(DSL.field("tid"));
		}
		
		Map<Field<?>, Object> fields = new HashMap<>();
		
		fields.put(DSL.field(KEY_FIELD_NAME), infinispanEntry.getKey().getEncodedCodeKeyAndGrantType());
		if (infinispanEntry.getKey().getTenantID() != null) {
			fields.put(DSL.field("tid"), infinispanEntry.getKey().getTenantID().getValue());
		}
		
		ReadOnlyAuthorization authz = infinispanEntry.getValue();
		
		// The JSON is bound per dialect family to fit the column created above: NVARCHAR for SQL
		// Server, a JSON value for the PostgreSQL JSON column, a CLOB value for Oracle's NCLOB
		// column, and a plain string for H2 and MySQL.
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("authz", CustomSQLDataTypes.SQLSERVER_NVARCHAR), authz.toJSONString());
			
		} else if (SQLDialect.POSTGRES.family().equals(sqlDialect.family())) {
			fields.put(DSL.field("authz"), JSON.json(authz.toJSONString()));
			
		} else if ("ORACLE".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("authz", SQLDataType.CLOB), DSL.val(authz.toJSONString(), SQLDataType.CLOB));
			
		} else {
			fields.put(DSL.field("authz"), authz.toJSONString());
		}
		
		InternalMetadata meta = infinispanEntry.getMetadata();
		// Infinispan reports -1 as the expiry time of an entry that never expires, so only a real
		// expiry is stored. It is cut from milliseconds to whole seconds, e.g. 1700000000500 ms
		// becomes 1700000000. Otherwise acl is left out and the column default of -1 applies.
		if (meta != null && meta.expiryTime() > -1l) {
			fields.put(DSL.field("acl"), TimeUnit.MILLISECONDS.toSeconds(meta.expiryTime()));
		}
		
		return new ImmutableSQLRecord(keyCols, fields);
	}
	
	
	@Override
	public InfinispanEntry<AuthorizationCodeKey, ReadOnlyAuthorization> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {
		
		// Splits the code column back into the code key and the grant type that toSQLRecord
		// joined.
		Pair<Base64URL, GrantType> pair = AuthorizationCodeKey.decodeCodeKeyAndGrantType(sqlRecord.get(KEY_FIELD_NAME, String.class));
		Base64URL codeKey = pair.getLeft();
		GrantType grantType = pair.getRight();
		
		// The tenant ID is read from tid only in multi-tenant mode; otherwise the key is rebuilt
		// without one.
		TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;
		
		ReadOnlyAuthorization authz;
		try {
			// A stored authorisation that fails to parse surfaces as a PersistenceException with
			// the parse error as its cause.
			authz = Authorization.parse(sqlRecord.get("authz", String.class));
		} catch (ParseException e) {
			throw new PersistenceException(e.getMessage(), e);
		}
		
		InternalMetadataBuilder metadataBuilder = new InternalMetadataBuilder();
		long acl = sqlRecord.get("acl", Long.class);
		// Only a positive acl gives an expiry. The default -1, or 0, yields metadata with no
		// lifespan.
		if (acl > 0) {
			Instant exp = Instant.ofEpochSecond(acl);
			// Creation time and lifespan are not stored, so a fixed 600 s lifespan is assumed and
			// the creation time is set that far before the expiry, keeping created plus lifespan
			// equal to acl. For example, acl 1700000000 gives created 1699999400 and lifespan 600.
			int inventedLifetimeSeconds = 600;
			Instant created = exp.minusSeconds(inventedLifetimeSeconds);
			metadataBuilder = metadataBuilder.created(Date.from(created));
			metadataBuilder = metadataBuilder.lifespan(inventedLifetimeSeconds, TimeUnit.SECONDS);
		}
		
		return new InfinispanEntry<>(
			new AuthorizationCodeKey(codeKey, grantType, tenantID),
			authz,
			metadataBuilder.build());
	}
}
