/*
 * Maps long-lived authorisation records between the Infinispan cache and one SQL table, with one
 * row per subject, actor and client, plus tenant when multi-tenant. init must run first, because
 * it sets the isMultiTenant and sqlDialect fields and builds the field transformer that the other
 * methods use. The two DDL methods emit dialect-specific SQL. resolveSelectionConditions turns a
 * key into column matches, toSQLRecord flattens a record into column values, and toInfinispanEntry
 * rebuilds the key and record from a retrieved row. Refresh tokens are kept only as their secret
 * in rts, and reading rebuilds a token from the subject, actor, client and that secret.
 */
package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.codecs.LegacyRefreshTokenCodec;
import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.SQLTableTransformer;
import com.nimbusds.infinispan.persistence.sql.transformers.CustomSQLDataTypes;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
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

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * SQL authorisation record transformer.
 */
@ThreadSafe
public class AuthorizationRecordTransformer
	extends AbstractTransformer

	implements SQLRecordTransformer<AuthorizationKey,AuthorizationRecord>, SQLTableTransformer {


	/**
	 * The table name.
	 */
	public static final String TABLE_NAME = "long_lived_authorizations";


	/**
	 * The SQL field transformer.
	 */
	private @MonotonicNonNull ExtendedSQLFieldTransformer sqlTransformer;
	
	
	@Override
	public void init(final SQLRecordTransformer.InitParameters initParams) {

		// Multi-tenancy is fixed once here, and it decides both whether the DDL declares a tid
		// column and key part and whether toInfinispanEntry reads tid back from each row.
		isMultiTenant = TenantManager.isLoadedMultiTenant();
		sqlDialect = initParams.sqlDialect();

		// sqlDialect must be set before creating the sqlTransformer
		sqlTransformer = new ExtendedSQLFieldTransformer(sqlDialect);
	}
	
	
	/**
	 * Picks the DDL by dialect: H2 and MySQL by exact dialect, PostgreSQL by family so its
	 * variants also match, and SQL Server only when the dialect name is SQLSERVER2016. Any other
	 * dialect gets a PersistenceException. In every variant the primary key is sub, act, cid, with
	 * tid placed first when multi-tenant. Because act is part of the key and NOT NULL, a record
	 * without an actor is stored with an empty act.
	 */
	@Override
	public String getCreateTableStatement() {

		if (SQLDialect.H2.equals(sqlDialect)) {
			// H2 stores the collection columns as ARRAY and the JSON object columns as
			// VARCHAR(10000) text.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"sub VARCHAR(500) NOT NULL, " +
				"act VARCHAR(500) NOT NULL, " +
				"cid VARCHAR(500) NOT NULL, " +
				"scp ARRAY, " +
				"scs ARRAY, " +
				"irt BOOLEAN NOT NULL, " +
				"rtl BIGINT DEFAULT 0, " +
				"rts VARCHAR(255), " +
				"rti TIMESTAMP NULL, " +
				"atl BIGINT DEFAULT 0, " +
				"ate VARCHAR(20) NOT NULL, " +
				"atc BOOLEAN NOT NULL, " +
				"ats ENUM('PUBLIC','PAIRWISE') DEFAULT 'PUBLIC' NOT NULL, " +
				"iss VARCHAR(500), " +
				"iat TIMESTAMP NULL, " +
				"uat TIMESTAMP NULL, " +
				"aud ARRAY, " +
				"clm ARRAY, " +
				"cll ARRAY, " +
				"cls ARRAY, " +
				"cld VARCHAR(10000), " +
				"uip VARCHAR(10000), " +
				"dat VARCHAR(10000), " +
				"PRIMARY KEY (" + (isMultiTenant ? "tid, " : "") + "sub, act, cid))";

		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			// MySQL uses JSON columns for both collections and objects, and declares the table
			// character set as utf8.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"sub VARCHAR(324) NOT NULL, " +
				"act VARCHAR(324) NOT NULL, " +
				"cid VARCHAR(324) NOT NULL, " +
				"scp JSON, " +
				"scs JSON, " +
				"irt BOOLEAN NOT NULL, " +
				"rtl BIGINT DEFAULT 0, " +
				"rts VARCHAR(255), " +
				"rti TIMESTAMP NULL, " +
				"atl BIGINT DEFAULT 0, " +
				"ate VARCHAR(20) NOT NULL, " +
				"atc BOOLEAN NOT NULL, " +
				"ats ENUM('PUBLIC','PAIRWISE') NOT NULL DEFAULT 'PUBLIC', " +
				"iss VARCHAR(341), " +
				"iat TIMESTAMP NULL, " +
				"uat TIMESTAMP NULL, " +
				"aud JSON, " +
				"clm JSON, " +
				"cll JSON, " +
				"cls JSON, " +
				"cld JSON, " +
				"uip JSON, " +
				"dat JSON, " +
				"PRIMARY KEY (" + (isMultiTenant ? "tid, " : "") + "sub, act, cid)) CHARACTER SET = utf8";

		}  else if (SQLDialect.POSTGRES.equals(sqlDialect.family())) {
			// PostgreSQL stores the collections as TEXT[] arrays and the JSON objects as JSON. It
			// keeps ats as VARCHAR(10) with a PUBLIC default instead of an enum.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
				(isMultiTenant ? "tid TEXT NOT NULL, " : "") +
				"sub TEXT NOT NULL, " +
				"act TEXT NOT NULL, " +
				"cid TEXT NOT NULL, " +
				"scp TEXT[], " +
				"scs TEXT[], " +
				"irt BOOLEAN NOT NULL, " +
				"rtl BIGINT DEFAULT 0, " +
				"rts TEXT, " +
				"rti TIMESTAMP NULL, " +
				"atl BIGINT DEFAULT 0, " +
				"ate VARCHAR(20) NOT NULL, " +
				"atc BOOLEAN NOT NULL, " +
				"ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC', " +
				"iss TEXT, " +
				"iat TIMESTAMP NULL, " +
				"uat TIMESTAMP NULL, " +
				"aud TEXT[], " +
				"clm TEXT[], " +
				"cll TEXT[], " +
				"cls TEXT[], " +
				"cld JSON, " +
				"uip JSON, " +
				"dat JSON, " +
				"CONSTRAINT pk_long_lived_authorizations PRIMARY KEY (" + (isMultiTenant ? "tid, " : "") + "sub, act, cid))";

		} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
			// SQL Server's CREATE TABLE has no IF NOT EXISTS, so the statement first looks for a
			// user table (xtype 'U') of this name in sysobjects. The clm, cls, cld, uip and dat
			// columns are NVARCHAR, which matches the NVARCHAR-typed fields that toSQLRecord binds
			// for this family.
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') CREATE TABLE " + TABLE_NAME + " (" +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"sub VARCHAR(500) NOT NULL, " +
				"act VARCHAR(500) NOT NULL, " +
				"cid VARCHAR(80) NOT NULL, " +
				"scp VARCHAR(2000), " +
				"scs VARCHAR(2000), " +
				"irt BIT NOT NULL, " +
				"rtl BIGINT DEFAULT 0, " +
				"rts VARCHAR(100), " +
				"rti DATETIME NULL, " +
				"atl BIGINT DEFAULT 0, " +
				"ate VARCHAR(20) NOT NULL, " +
				"atc BIT NOT NULL, " +
				"ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC', " + // Similar as ENUM in ANSI enabled MySQL
				"iss VARCHAR(200), " +
				"iat DATETIME NULL, " +
				"uat DATETIME NULL, " +
				"aud VARCHAR(500), " +
				"clm NVARCHAR(2000), " +
				"cll VARCHAR(200), " +
				"cls NVARCHAR(2000), " +
				"cld NVARCHAR(2000), " +
				"uip NVARCHAR(2000), " +
				"dat NVARCHAR(2000), " +
				"CONSTRAINT pk_long_lived_authorizations PRIMARY KEY (" + (isMultiTenant ? "tid, " : "") + "sub, act, cid))";

		} else {
			// SQLDialect not supported
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}


	/**
	 * Upgrades an existing table from its current column names by adding cld and ats only when
	 * each is missing. For example, a table that has ats but lacks cld yields one ALTER statement,
	 * and a table with both yields an empty list. The names are checked with an exact,
	 * case-sensitive List.contains, and an unsupported dialect throws only when a column actually
	 * has to be added.
	 */
	@Override
	public List<String> getTransformTableStatements(final List<String> columnNames) {

		// Adds the cld (claims data) and ats columns if not present
		
		List<String> alterStatements = new LinkedList<>();

		if (! columnNames.contains("cld")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				// H2 and MySQL place the new column after cll, while the PostgreSQL and SQL Server
				// statements append it at the end of the table.
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS cld VARCHAR(10000) AFTER cll");

			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN cld JSON AFTER cll");

			} else if (SQLDialect.POSTGRES.equals(sqlDialect.family())) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN cld JSON");

			} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE "  + TABLE_NAME + " ADD cld NVARCHAR(2000)");

			} else {
				// SQLDialect not supported
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}

		if (! columnNames.contains("ats")) {

			if (SQLDialect.H2.equals(sqlDialect)) {
				// ats is added as NOT NULL with default PUBLIC, so rows that already exist get
				// PUBLIC and still satisfy the constraint.
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN IF NOT EXISTS ats ENUM('PUBLIC','PAIRWISE') DEFAULT 'PUBLIC' NOT NULL AFTER atc");
          
			} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
				alterStatements.add("ALTER TABLE  " + TABLE_NAME + " ADD COLUMN ats ENUM('PUBLIC','PAIRWISE') NOT NULL DEFAULT 'PUBLIC' AFTER atc");

			} else if (SQLDialect.POSTGRES.equals(sqlDialect.family())) {
				alterStatements.add("ALTER TABLE IF EXISTS " + TABLE_NAME + " ADD COLUMN ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC'");

			} else if ("SQLSERVER2016".equals(sqlDialect.name())) {
				alterStatements.add("ALTER TABLE " + TABLE_NAME + " ADD ats VARCHAR(10) NOT NULL DEFAULT 'PUBLIC'");

			} else {
				// SQLDialect not supported
				throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
			}
		}

		return alterStatements;
	}


	@Override
	public String getTableName() {
	
		return TABLE_NAME;
	}


	@Override
	public Collection<Condition> resolveSelectionConditions(final AuthorizationKey key) {
		
		// The conditions are collected in a set, so their order carries no meaning.
		Set<Condition> conditions = new HashSet<>();

		// sub, act and cid are always matched, a key without an actor matching the empty act that
		// stands for none; tid is matched only when the key carries a tenant.
		conditions.add(DSL.field("sub", String.class).equal(key.getSubject().getValue()));

		if (key.getActor() != null) {
			conditions.add(DSL.field("act", String.class).equal(key.getActor().getSubject().getValue()));
		} else {
			conditions.add(DSL.field("act", String.class).equal(""));
		}

		conditions.add(DSL.field("cid", String.class).equal(key.getClientID().getValue()));

		// Without a tenant on the key no tid condition is added, so in a multi-tenant table the
		// match then spans every tenant's rows with the same sub, act and cid.
		if (key.getTenantID() != null) {
			conditions.add(DSL.field("tid", String.class).equal(key.getTenantID().getValue()));
		}

		return conditions;
	}


	/**
	 * Builds an ImmutableSQLRecord from two parts: keyCols names the primary-key columns, and
	 * fields maps every column, key columns included, to its value. Nullable record parts become
	 * SQL NULL through the static helpers that handle null.
	 */
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<AuthorizationKey, AuthorizationRecord> infinispanEntry) {
		
		// Set up composite key field / value pairs
		List<Field<?>> keyCols = new LinkedList<>();
		keyCols.add(DSL.field("sub"));
		keyCols.add(DSL.field("act"));
		keyCols.add(DSL.field("cid"));
		
		// The tid key column and its value are added only when the key carries a tenant, which
		// keeps the record consistent with resolveSelectionConditions for the same key.
		if (infinispanEntry.getKey().getTenantID() != null) {
			// Add tid column
			keyCols.add(DSL.field("tid"));
		}
		
		Map<Field<?>, Object> fields = new HashMap<>();
		
		if (infinispanEntry.getKey().getTenantID() != null) {
			fields.put(DSL.field("tid"), infinispanEntry.getKey().getTenantID().getValue());
		}
		
	
		// Set up non-key field / value pairs
		
		AuthorizationRecord authzRec = infinispanEntry.getValue();

		// We store long-lived records only, business logic shouldn't change that
		assert authzRec.isLongLived();
		
		fields.put(DSL.field("sub"), authzRec.getSubject().getValue());
		// A missing actor is written as the empty string. This satisfies the NOT NULL act column,
		// matches the empty-act condition in resolveSelectionConditions, and is read back as no
		// actor because toInfinispanEntry drops blank values.
		String actValue = authzRec.getActor() != null ? authzRec.getActor().getSubject().getValue() : "";
		fields.put(DSL.field("act"), actValue);
		fields.put(DSL.field("cid"), authzRec.getClientID().getValue());
		fields.put(DSL.field("scp"), sqlTransformer.toSQLCollection(authzRec.getScope()));
		fields.put(DSL.field("scs"), sqlTransformer.toSQLCollection(authzRec.getSavedScope()));
		fields.put(DSL.field("irt"), authzRec.issuesRefreshToken());
		// An absent refresh token lifetime is stored as -1, while an absent access token lifetime
		// is stored as 0. Both numbers go back into the setters unchanged when read.
		fields.put(DSL.field("rtl"), authzRec.getRefreshTokenLifetime().orElse(-1L));
		// Only the refresh token secret is stored in the rts column
		fields.put(DSL.field("rts"), ExtendedSQLFieldTransformer.toRefreshTokenSecret(authzRec.getRefreshToken()));
		fields.put(DSL.field("rti"), ExtendedSQLFieldTransformer.toTimestamp(authzRec.getRefreshTokenIssueDate()));
		fields.put(DSL.field("atl"), authzRec.getAccessTokenLifetime().orElse(0L));
		fields.put(DSL.field("ate"), ExtendedSQLFieldTransformer.toString(authzRec.getAccessTokenEncoding()));
		fields.put(DSL.field("atc"), authzRec.issuesEncryptedAccessToken());
		// The subject type is uppercased so the stored text fits the uppercase PUBLIC or PAIRWISE
		// values the column allows. toInfinispanEntry passes that text back to Enum.valueOf.
		fields.put(DSL.field("ats"), ExtendedSQLFieldTransformer.toUpperCaseString(authzRec.getAccessTokenSubjectType()));
		fields.put(DSL.field("iss"), ExtendedSQLFieldTransformer.toString(authzRec.getIssuer()));
		fields.put(DSL.field("iat"), ExtendedSQLFieldTransformer.toTimestamp(authzRec.getIssueDate()));
		fields.put(DSL.field("uat"), ExtendedSQLFieldTransformer.toTimestamp(authzRec.getUpdateDate()));
		fields.put(DSL.field("aud"), sqlTransformer.toSQLCollection(authzRec.getAudienceList()));
		// For the SQL Server family these text columns are bound as NVARCHAR, so Unicode claim
		// names and JSON keep their characters in the NVARCHAR columns. Other dialects use the
		// untyped field.
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("clm", CustomSQLDataTypes.SQLSERVER_NVARCHAR), sqlTransformer.toSQLCollection(authzRec.getClaimNames()));
		} else {
			fields.put(DSL.field("clm"), sqlTransformer.toSQLCollection(authzRec.getClaimNames()));
		}
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("cls", CustomSQLDataTypes.SQLSERVER_NVARCHAR), sqlTransformer.toSQLCollection(authzRec.getSavedClaimNames()));
		} else {
			fields.put(DSL.field("cls"), sqlTransformer.toSQLCollection(authzRec.getSavedClaimNames()));
		}
		fields.put(DSL.field("cll"), sqlTransformer.toSQLCollection(authzRec.getClaimsLocales()));
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("cld", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString(authzRec.getClaimsData()));
		} else {
			fields.put(DSL.field("cld"), ExtendedSQLFieldTransformer.toSQLString(authzRec.getClaimsData()));
		}
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("uip", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString(authzRec.getPresetUserInfoClaims()));
		} else {
			fields.put(DSL.field("uip"), ExtendedSQLFieldTransformer.toSQLString(authzRec.getPresetUserInfoClaims()));
		}
		if ("SQLSERVER".equals(sqlDialect.family().name())) {
			fields.put(DSL.field("dat", CustomSQLDataTypes.SQLSERVER_NVARCHAR), ExtendedSQLFieldTransformer.toSQLString(authzRec.getData()));
		} else {
			fields.put(DSL.field("dat"), ExtendedSQLFieldTransformer.toSQLString(authzRec.getData()));
		}

		return new ImmutableSQLRecord(keyCols, fields);
	}


	/**
	 * Rebuilds the record and its key from one row. NULL optional columns are skipped, so the
	 * record's defaults are kept for them, while required columns are passed straight to the
	 * setters.
	 */
	@Override
	public InfinispanEntry<AuthorizationKey,AuthorizationRecord> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {
		
		Subject sub = new Subject(sqlRecord.get("sub", String.class));
		
		Actor actor = null;
		String actString = sqlRecord.get("act", String.class);
		// An empty or whitespace act means no actor, mirroring the empty string that toSQLRecord
		// writes for a record without one.
		if (StringUtils.isNotBlank(actString)) {
			actor = new Actor(new Subject(actString));
		}
		
		ClientID clientID = new ClientID(sqlRecord.get("cid", String.class));

		// tid is read only in multi-tenant mode. Otherwise the key gets a null tenant even if the
		// row happens to have such a column.
		TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;
		
		ModifiableAuthorizationRecord authzRec = new ModifiableAuthorizationRecord(sub, clientID);
		
		authzRec.setActor(actor);
		authzRec.setScope(sqlTransformer.parseScope("scp", sqlRecord));
		authzRec.setSavedScope(sqlTransformer.parseScope("scs", sqlRecord));
		// Every row is marked long-lived because only long-lived records are written to this
		// table.
		authzRec.setLongLived(true);
		authzRec.setIssuesRefreshToken(sqlRecord.get("irt", Boolean.class));
		authzRec.setRefreshTokenLifetime(sqlRecord.get("rtl", Long.class));
		// The token is rebuilt with LegacyRefreshTokenCodec from the row's subject, actor and
		// client together with the stored secret. An actor change therefore changes the rebuilt
		// token value.
		if (sqlRecord.get("rts") != null) {
			String refreshTokenSecret = sqlRecord.get("rts", String.class);
			RefreshToken refreshToken = LegacyRefreshTokenCodec.encodeRefreshToken(
				sub,
				actor,
				clientID,
				new Secret(refreshTokenSecret));
			authzRec.setRefreshToken(refreshToken);
		}
		authzRec.setRefreshTokenIssueDate(ExtendedSQLFieldTransformer.parseInstant(sqlRecord.get("rti", Timestamp.class)));
		authzRec.setAccessTokenLifetime(sqlRecord.get("atl", Long.class));
		// ate must hold the exact name of a TokenEncoding constant, because Enum.valueOf throws
		// IllegalArgumentException for any other text.
		authzRec.setAccessTokenEncoding(TokenEncoding.valueOf(TokenEncoding.class, sqlRecord.get("ate", String.class)));
		authzRec.setIssuesEncryptedAccessToken(sqlRecord.get("atc", Boolean.class));
		// ats may be NULL only in rows that existed before the NOT NULL column was added
		// elsewhere. The check leaves the record's default subject type in place for such rows.
		if (sqlRecord.get("ats") != null) {
			authzRec.setAccessTokenSubjectType(SubjectType.valueOf(SubjectType.class, sqlRecord.get("ats", String.class)));
		}
		if (sqlRecord.get("iss") != null) {
			authzRec.setIssuer(new Issuer(sqlRecord.get("iss", String.class)));
		}
		authzRec.setIssueDate(ExtendedSQLFieldTransformer.parseInstant(sqlRecord.get("iat", Timestamp.class)));
		authzRec.setUpdateDate(ExtendedSQLFieldTransformer.parseInstant(sqlRecord.get("uat", Timestamp.class)));
		authzRec.setAudienceList(Audience.create(sqlTransformer.parseSQLStringCollection("aud", sqlRecord)));
		authzRec.setClaimNames(sqlTransformer.parseSQLStringCollectionToSet("clm", sqlRecord));
		authzRec.setSavedClaimNames(sqlTransformer.parseSQLStringCollectionToSet("cls", sqlRecord));
		// cll, cld, uip and dat are optional and are set only when present. The JSON columns are
		// parsed from their string form into JSON objects.
		if (sqlRecord.get("cll") != null) {
			authzRec.setClaimsLocales(sqlTransformer.parseLangTagList("cll", sqlRecord));
		}
		if (sqlRecord.get("cld") != null) {
			authzRec.setClaimsData(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("cld", String.class)));
		}
		if (sqlRecord.get("uip") != null) {
			authzRec.setPresetUserInfoClaims(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("uip", String.class)));
		}
		if (sqlRecord.get("dat") != null) {
			authzRec.setData(ExtendedSQLFieldTransformer.parseJSONObject(sqlRecord.get("dat", String.class)));
		}

		// The key is rebuilt from the same subject, actor, client and tenant used for the record,
		// so it equals the key that selected this row.
		return new InfinispanEntry<>(
			new AuthorizationKey(sub, actor, clientID, tenantID),
			authzRec,
			null);
	}
}
