/*
 * Maps access-token authorizations, keyed by an identifier plus an optional tenant ID, to rows of
 * the id_access_tokens table and back, and builds the table's DDL for each supported SQL dialect.
 * init must run first: it sets the inherited isMultiTenant and sqlDialect fields and the
 * dialect-bound sqlTransformer, and every other method reads them. getCreateTableStatement creates
 * the table, and getTransformTableStatements adds the columns that older tables lack. toSQLRecord
 * writes an entry into a column map, toInfinispanEntry rebuilds an entry from a retrieved row, and
 * resolveSelectionConditions locates a row by its key columns.
 */
package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.authzstore.impl.AccessTokenKey;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.SQLTableTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.CustomSQLDataTypes;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.infinispan.metadata.InternalMetadata;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * SQL transformer for ID access tokens.
 */
public class IDAccessTokenTransformer
        extends AbstractTransformer
        implements SQLRecordTransformer<AccessTokenKey,AccessTokenAuthorization>,
                   SQLTableTransformer {


	/**
	 * The name of the ID access tokens table.
	 */
	public final static String TABLE_NAME = "id_access_tokens";


	/**
	 * The name of the key (ID) field in the ID access tokens table.
	 */
	public final static String KEY_FIELD_NAME = "id";


	/**
	 * The SQL field list transformer.
	 */
	private @MonotonicNonNull ExtendedSQLFieldTransformer sqlTransformer;


	/**
	 * Must be called before any other method, since they all dereference sqlDialect or
	 * sqlTransformer, which are only assigned here. Multi-tenancy is read from the TenantManager,
	 * not from initParams.
	 */
	@Override
	public void init(final InitParameters initParams) {

		this.isMultiTenant = TenantManager.isLoadedMultiTenant();
		this.sqlDialect = initParams.sqlDialect();
		this.sqlTransformer = new ExtendedSQLFieldTransformer(initParams.sqlDialect());
	}


	/**
	 * Picks the DDL by dialect: H2 and MySQL are matched by exact equality, PostgreSQL by dialect
	 * family, and SQL Server only when the dialect name is SQLSERVER2016. In multi-tenant mode a
	 * tid column is added and the primary key becomes (id, tid), so the same token ID may exist
	 * once per tenant.
	 */
	@Override
	public String getCreateTableStatement() {

		if (SQLDialect.H2.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " VARCHAR(500) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"sub VARCHAR(500) NOT NULL, " +
				"act VARCHAR(500), " +
				"cid VARCHAR(500) NOT NULL, " +
				"scp ARRAY, " +
				"atl BIGINT DEFAULT -1, " +
				"ats ENUM('PUBLIC','PAIRWISE') DEFAULT 'PUBLIC' NOT NULL, " +
				"iss VARCHAR(500), " +
				"iat TIMESTAMP NULL, " +
				"aud ARRAY, " +
				"clm ARRAY, " +
				"cll ARRAY, " +
				"cld VARCHAR(10000), " +
				"uip VARCHAR(10000), " +
				"dat VARCHAR(10000), " +
				"oth VARCHAR(10000), " +
				"cnf VARCHAR(100), " +
				"PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + "))";

		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			// MySQL stores the collections (scp, aud, clm, cll) and the JSON documents (cld, uip,
			// dat, oth, cnf) as JSON columns, with the table character set utf8.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " VARCHAR(500) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"sub VARCHAR(324) NOT NULL, " +
				"act VARCHAR(324), " +
				"cid VARCHAR(324) NOT NULL, " +
				"scp JSON, " +
				"atl BIGINT DEFAULT -1, " +
				"ats ENUM('PUBLIC','PAIRWISE') NOT NULL DEFAULT 'PUBLIC', " +
				"iss VARCHAR(341), " +
				"iat TIMESTAMP NULL, " +
				"aud JSON, " +
				"clm JSON, " +
				"cll JSON, " +
				"cld JSON, " +
				"uip JSON, " +
				"dat JSON, " +
				"oth JSON, " +
				"cnf JSON, " +
				"PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + ")) CHARACTER SET = utf8";

		} else if (SQLDialect.POSTGRES.equals(sqlDialect.family())) {
			// PostgreSQL keeps the collections in TEXT[] arrays and the documents in JSON. ats is
			// a VARCHAR here rather than an ENUM, so its value set is not enforced by the column.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " TEXT NOT NULL, " +
				(isMultiTenant ? "tid TEXT NOT NULL, " : "") +
				"sub TEXT NOT NULL, " +
				"act TEXT, " +
				"cid TEXT NOT NULL, " +
				"scp TEXT[], " +
				"atl BIGINT DEFAULT -1, " +
				"ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC', " +
				"iss TEXT, " +
				"iat TIMESTAMP NULL, " +
				"aud TEXT[], " +
				"clm TEXT[], " +
				"cll TEXT[], " +
				"cld JSON, " +
				"uip JSON, " +
				"dat JSON, " +
				"oth JSON, " +
				"cnf JSON, " +
				"CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + "))";

		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
			// The table is created only when sysobjects has no user table (xtype 'U') with this
			// name. On this dialect the collections are stored as plain VARCHAR/NVARCHAR strings,
			// not arrays.
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') " +
				"CREATE TABLE " + TABLE_NAME + " (" +
				KEY_FIELD_NAME + " VARCHAR(500) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"sub VARCHAR(500) NOT NULL, " +
				"act VARCHAR(500), " +
				"cid VARCHAR(80) NOT NULL, " +
				"scp VARCHAR(2000), " +
				"atl BIGINT DEFAULT -1, " +
				"ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC', " +
				"iss VARCHAR(200), " +
				"iat DATETIME NULL, " +
				"aud VARCHAR(500), " +
				"clm NVARCHAR(2000), " +
				"cll VARCHAR(200), " +
				"cld NVARCHAR(2000), " +
				"uip NVARCHAR(2000), " +
				"dat NVARCHAR(2000), " +
				"oth NVARCHAR(2000), " +
				"cnf NVARCHAR(100), " +
				"CONSTRAINT pk_" + TABLE_NAME + " PRIMARY KEY (" + KEY_FIELD_NAME + (isMultiTenant ? ", tid" : "") + "))";

		} else {
			// Any other dialect fails here, so the store cannot create its table on an unsupported
			// database.
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}


	/**
	 * Returns the ALTER statements that add whichever of oth, cnf, cld and ats are missing from
	 * columnNames, or an empty list when all four are present. The lookup uses List.contains, so
	 * the names must match exactly, in lower case. For example, a table lacking oth and cnf gets
	 * two statements, with oth first.
	 */
	@Override
	public List<String> getTransformTableStatements(final List<String> columnNames) {

		List<String> alterStatements = new LinkedList<>();

		// On H2 and MySQL the new column is placed after dat. Other dialects append it at the end
		// of the table.
		if (! columnNames.contains("oth")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS " +
					"oth VARCHAR(10000) AFTER dat");
			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN " +
					"oth JSON AFTER dat");
			} else if (SQLDialect.POSTGRES.equals(sqlDialect.family())) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN " +
					"oth JSON");
			} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD " +
					"oth NVARCHAR(2000)");
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}

		// This check comes after the oth one because the H2 and MySQL statements place cnf AFTER
		// oth. That column must already exist, or be added by the earlier statement in the same
		// list.
		if (! columnNames.contains("cnf")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS " +
					"cnf VARCHAR(100) AFTER oth");
			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN " +
					"cnf JSON AFTER oth");
			} else if (SQLDialect.POSTGRES.equals(sqlDialect.family())) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN " +
					"cnf JSON");
			} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD " +
					"cnf NVARCHAR(100)");
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}

		// On H2 and MySQL, cld is positioned after cll.
		if (! columnNames.contains("cld")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS " +
					"cld VARCHAR(10000) AFTER cll");
			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN " +
					"cld JSON AFTER cll");
			} else if (SQLDialect.POSTGRES.equals(sqlDialect.family())) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN " +
					"cld JSON");
			} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD " +
					"cld NVARCHAR(2000)");
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}

		// The column is NOT NULL with default 'PUBLIC', so existing rows get PUBLIC. That value
		// parses back through SubjectType.valueOf in toInfinispanEntry.
		if (! columnNames.contains("ats")) {
			if (SQLDialect.H2.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS " +
					"ats ENUM('PUBLIC','PAIRWISE') DEFAULT 'PUBLIC' NOT NULL AFTER atl");
			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN " +
					"ats ENUM('PUBLIC','PAIRWISE') NOT NULL DEFAULT 'PUBLIC' AFTER atl");
			} else if (SQLDialect.POSTGRES.equals(sqlDialect.family())) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN " +
					"ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC'");
			} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD " +
					"ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC'");
			} else {
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}

		return alterStatements;
	}


	@Override
	public String getTableName() {

		return TABLE_NAME;
	}


	/**
	 * Yields one condition on id, plus a second on tid only when the key carries a tenant ID. This
	 * mirrors the key columns toSQLRecord declares for the same key.
	 */
	@Override
	public Collection<Condition> resolveSelectionConditions(final AccessTokenKey compositeKey) {

		Set<Condition> conditions = new HashSet<>();

		conditions.add(DSL.field(KEY_FIELD_NAME, String.class).equal(compositeKey.getIdentifier().getValue()));

		if (compositeKey.getTenantID() != null) {
			conditions.add(DSL.field("tid", String.class).equal(compositeKey.getTenantID().getValue()));
		}
		return conditions;
	}


	/**
	 * Builds two structures: keyCols, naming the primary-key columns, and fields, holding every
	 * column value to write. tid appears in both only when the key has a tenant ID.
	 */
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<AccessTokenKey,AccessTokenAuthorization> entry) {

		AccessTokenKey compositeKey = entry.getKey();

		List<Field<?>> keyCols = new LinkedList<>();
		keyCols.add(DSL.field(KEY_FIELD_NAME));
		if (compositeKey.getTenantID() != null) {
			keyCols.add(DSL.field("tid"));
		}

		Map<Field<?>,Object> fields = new HashMap<>();
		fields.put(DSL.field(KEY_FIELD_NAME), compositeKey.getIdentifier().getValue());
		if (compositeKey.getTenantID() != null) {
			fields.put(DSL.field("tid"), compositeKey.getTenantID().getValue());
		}

		AccessTokenAuthorization tokenAuthz = entry.getValue();

		fields.put(DSL.field("sub"), tokenAuthz.getSubject().getValue());

		// Only the actor's subject value is stored. toInfinispanEntry rebuilds an Actor from that
		// subject alone.
		String actorStr = tokenAuthz.getActor() != null ? tokenAuthz.getActor().getSubject().getValue() : null;
		fields.put(DSL.field("act"), actorStr);

		fields.put(DSL.field("cid"), tokenAuthz.getClientID().getValue());
		// Collections go through sqlTransformer, which was built with the dialect. It therefore
		// produces the array, JSON or string form matching the column types in the DDL.
		fields.put(DSL.field("scp"), sqlTransformer.toSQLCollection(tokenAuthz.getScope()));

		fields.put(DSL.field("iss"), ExtendedSQLFieldTransformer.toString(tokenAuthz.getIssuer()));

		fields.put(DSL.field("aud"), sqlTransformer.toSQLCollection(tokenAuthz.getAudienceList()));

		fields.put(DSL.field("ats"), ExtendedSQLFieldTransformer.toUpperCaseString(tokenAuthz.getSubjectType()));

		// Microsoft SQL server
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			// For the SQL Server family, the value is bound through the custom NVARCHAR data type
			// to match the NVARCHAR column; other dialects use an untyped field. The check uses
			// the family name SQLSERVER, while the DDL requires the exact name SQLSERVER2016.
			fields.put(DSL.field("clm", CustomSQLDataTypes.SQLSERVER_NVARCHAR), sqlTransformer.toSQLCollection(tokenAuthz.getClaimNames()));
		} else {
			fields.put(DSL.field("clm"), sqlTransformer.toSQLCollection(tokenAuthz.getClaimNames()));
		}

		fields.put(DSL.field("cll"), sqlTransformer.toSQLCollection(tokenAuthz.getClaimsLocales()));

		// Microsoft SQL server
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			// The cld, uip and dat documents are serialized to strings, with the same SQL Server
			// NVARCHAR binding as clm.
			fields.put(DSL.field("cld", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getClaimsData()));
		} else {
			fields.put(DSL.field("cld"), ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getClaimsData()));
		}

		// Microsoft SQL server
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("uip", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getPresetClaims()));
		} else {
			fields.put(DSL.field("uip"), ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getPresetClaims()));
		}

		// Microsoft SQL server
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("dat", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getData()));
		} else {
			fields.put(DSL.field("dat"), ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getData()));
		}

		// oth
		JSONObject oth = tokenAuthz.getOtherTopLevelParameters() != null ? new JSONObject(tokenAuthz.getOtherTopLevelParameters()) : null;

		// Microsoft SQL server
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("oth", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString(oth));
		} else {
			fields.put(DSL.field("oth"), ExtendedSQLFieldTransformer.toSQLString(oth));
		}

		// cnf is added to the map only when a certificate confirmation exists. It holds the JSON
		// value of the confirmation's cnf claim, which toInfinispanEntry parses back.
		if (tokenAuthz.getClientCertificateConfirmation() != null) {
			fields.put(DSL.field("cnf"), ExtendedSQLFieldTransformer.toSQLString(tokenAuthz.getClientCertificateConfirmation().toJWTClaim().getValue()));
		}

		// In this metadata, -1 marks created and lifespan as unset. In that case iat or atl is
		// left out of the map, and atl falls back to its column default of -1 on insert.
		InternalMetadata meta = entry.getMetadata();

		if (meta != null) {

			if (meta.created() > -1) {
				fields.put(DSL.field("iat"), new Timestamp(meta.created()));
			}

			// The conversion truncates: a lifespan of 3600000 ms is stored as atl 3600, and 1500
			// ms is stored as 1.
			if (meta.lifespan() > -1) {
				// Convert TTL in millis to second
				fields.put(DSL.field("atl"), TimeUnit.MILLISECONDS.toSeconds(meta.lifespan()));
			}
		}

		return new ImmutableSQLRecord(keyCols, fields);
	}

	/**
	 * Reverses toSQLRecord. tid is read only in multi-tenant mode, and each column is copied into
	 * a MutableAccessTokenAuthorization. Optional columns that are null leave the matching
	 * authorization field unset.
	 */
	@Override
	public InfinispanEntry<AccessTokenKey, AccessTokenAuthorization> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {

		Identifier id = new Identifier(sqlRecord.get("id", String.class));

		// In single-tenant mode the tenant ID is null, giving a key equal to one written without a
		// tid column.
		final TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;

		AccessTokenKey compositeKey = new AccessTokenKey(id, tenantID);

		MutableAccessTokenAuthorization tokenAuthz = new MutableAccessTokenAuthorization();

		tokenAuthz.withSubject(new Subject(sqlRecord.get("sub", String.class)));

		tokenAuthz.withClientID(new ClientID(sqlRecord.get("cid", String.class)));

		// act
		Actor actor = null;
		String actString = sqlRecord.get("act", String.class);
		// A null or blank act column means no actor.
		if (StringUtils.isNotBlank(actString)) {
			actor = new Actor(new Subject(actString));
		}
		tokenAuthz.withActor(actor);

		tokenAuthz.withScope(sqlTransformer.parseScope("scp", sqlRecord));

		// A null iss column leaves the issuer unset instead of creating an Issuer from null.
		if (sqlRecord.get("iss") != null) {
			tokenAuthz.withIssuer(new Issuer(sqlRecord.get("iss", String.class)));
		}

		tokenAuthz.withIssueTime(ExtendedSQLFieldTransformer.parseInstant(sqlRecord.get("iat", Timestamp.class)));

		tokenAuthz.withAudienceList(Audience.create(sqlTransformer.parseSQLStringCollection("aud", sqlRecord)));

		// The stored text must be an exact SubjectType constant name, such as PUBLIC or PAIRWISE
		// as written by toUpperCaseString. Enum.valueOf throws IllegalArgumentException for any
		// other text.
		if (sqlRecord.get("ats") != null) {
			tokenAuthz.withSubjectType(SubjectType.valueOf(SubjectType.class, sqlRecord.get("ats", String.class)));
		}

		tokenAuthz.withClaimNames(sqlTransformer.parseSQLStringCollectionToSet("clm", sqlRecord));

		// Claims locales are parsed as language tags only when the column holds a value.
		if (sqlRecord.get("cll") != null) {
			tokenAuthz.withClaimsLocales(sqlTransformer.parseLangTagList("cll", sqlRecord));
		}

		if (sqlRecord.get("uip") != null) {
			tokenAuthz.withPresetClaims(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("uip", String.class)));
		}

		if (sqlRecord.get("cld") != null) {
			tokenAuthz.withClaimsData(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("cld", String.class)));
		}

		if (sqlRecord.get("dat") != null) {
			tokenAuthz.withData(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("dat", String.class)));
		}

		if (sqlRecord.get("oth") != null) {
			tokenAuthz.withOtherTopLevelParameters(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("oth", String.class)));
		}

		// cnf holds the claim value written by toSQLRecord. It is parsed to a JSON object and then
		// into an X509CertificateConfirmation.
		if (sqlRecord.get("cnf") != null) {
			tokenAuthz.withClientCertificateConfirmation(X509CertificateConfirmation.parseFromConfirmationJSONObject(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("cnf", String.class))));
		}

		// The metadata is rebuilt from the row: the creation time comes from the issue time in
		// epoch milliseconds, and the lifespan from atl in seconds. For example, atl 3600 gives a
		// one-hour lifespan, while atl -1 carries through the -1 that toSQLRecord treats as unset.
		InternalMetadataBuilder metadataBuilder = new InternalMetadataBuilder();
		if (tokenAuthz.getIssueTime() != null) {
			metadataBuilder = metadataBuilder.created(tokenAuthz.getIssueTime().toEpochMilli());
		}
		long lifetimeSeconds = sqlRecord.get("atl", Long.class);
		metadataBuilder = metadataBuilder.lifespan(lifetimeSeconds, TimeUnit.SECONDS);
		return new InfinispanEntry<>(compositeKey, tokenAuthz, metadataBuilder.build());
	}
}
