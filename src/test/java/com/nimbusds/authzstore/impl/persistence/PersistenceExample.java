/*
 * Sample entries come from static factories that build new objects on each call, so the entry
 * written and the entry expected are separate instances. Each backend writes through its
 * transformer, reads the entry back by its key, and compares the two through view, which turns
 * entries into JSON and evens out exp and claim name order. SQL runs through jOOQ over one JDBC
 * connection, LDAP against an in-memory directory, and DynamoDB against a HashMap through the
 * SDK's attribute conversion. The SQL and LDAP checks also run the authorisation record match
 * query for one subject through their query executors.
 */
package com.nimbusds.authzstore.impl.persistence;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.ItemUtils;
import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.ReadOnlyAuthorization;
import com.nimbusds.authzstore.codecs.LegacyRefreshTokenCodec;
import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.authzstore.impl.AccessTokenAuthorizationSupport;
import com.nimbusds.authzstore.impl.AccessTokenKey;
import com.nimbusds.authzstore.impl.AuthorizationCodeKey;
import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.authzstore.impl.ExpendedTokenKeyWithTID;
import com.nimbusds.authzstore.impl.ExpendedTokenValue;
import com.nimbusds.authzstore.impl.revocation.RevocationEvent;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntry;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntryTransformer;
import com.nimbusds.infinispan.persistence.ldap.LDAPWriteStrategy;
import com.nimbusds.infinispan.persistence.ldap.query.LDAPQueryExecutorInitContext;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecordImpl;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.SQLTableTransformer;
import com.nimbusds.infinispan.persistence.sql.query.SQLQueryExecutorInitContext;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPInterface;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ResultCode;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javax.sql.DataSource;

import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.infinispan.metadata.InternalMetadata;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.tools.jdbc.SingleConnectionDataSource;

/**
 * Does the cache stores' part for the persistence handlers: writes an entry of each kind through
 * each SQL, LDAP and DynamoDB transformer, reads it back, runs the authorisation record match
 * query, prints both and fails (exit status 1) when they differ.
 *
 * <p>Arguments (optional): JDBC URL, user, password, jOOQ dialect name (H2, POSTGRES, MYSQL);
 * in-memory H2 by default. The JDBC driver of another database must be on the class path.
 */
public class PersistenceExample {


	/** A whole second, since some backends keep dates in seconds. */
	public static final Instant T = Instant.ofEpochSecond(1_700_000_000L);


	public static void main(final String[] args) throws Exception {

		// With no arguments, an in-memory H2 database with user "sa" and an empty password is
		// used.
		String url = args.length > 0 ? args[0] : "jdbc:h2:mem:authzstore";
		String user = args.length > 1 ? args[1] : "sa";
		String password = args.length > 2 ? args[2] : "";
		// valueOf needs the exact enum constant name, so an unknown name throws
		// IllegalArgumentException.
		SQLDialect dialect = SQLDialect.valueOf(args.length > 3 ? args[3] : "H2");
		// The non-short-circuit & runs and prints all three backends even after one of them fails.
		if (! (sql(url, user, password, dialect) & ldap() & dynamoDB())) {
			throw new IllegalStateException("Some entries read back differ from those written"); // exit status 1
		}
		System.out.println("All entries read back as written");
	}


	// ---- sample entries, as the store's maps hold them

	public static InfinispanEntry<AuthorizationKey, AuthorizationRecord> authorizationRecord(final boolean withRefreshTokenSettings)
		throws LangTagException {

		Subject sub = new Subject("alice");
		// The key built at the end uses this same actor, so the key matches the record.
		Actor act = new Actor(new Subject("claire"));
		ClientID cid = new ClientID("123");
		ModifiableAuthorizationRecord r = new ModifiableAuthorizationRecord(sub, cid);
		r.setActor(act);
		r.setScope(new Scope("openid", "email"));
		r.setSavedScope(new Scope("openid"));
		r.setLongLived(true);
		r.setIssuesRefreshToken(true);
		r.setRefreshTokenLifetime(86400L);
		// The legacy codec needs no tenant keys, so the sample needs no tenant context.
		r.setRefreshToken(LegacyRefreshTokenCodec.encodeRefreshToken(sub, act, cid, new Secret("9-gXh94SuJalNj82xAM1HQ")));
		r.setRefreshTokenIssueDate(T);
		// The SQL and LDAP checks pass false, so their written and expected values both leave
		// these fields out.
		if (withRefreshTokenSettings) { // kept by the DynamoDB transformer only
			r.setRefreshTokenMaxIdle(3600L);
			r.setRotatesRefreshToken(Optional.of(true));
			r.setAllowsIDTokenRefresh(true);
		}
		r.setAccessTokenLifetime(600L);
		r.setAccessTokenEncoding(TokenEncoding.IDENTIFIER);
		r.setIssuesEncryptedAccessToken(true);
		r.setAccessTokenSubjectType(SubjectType.PAIRWISE);
		r.setIssuer(new Issuer("https://op.example.com"));
		r.setIssueDate(T);
		r.setUpdateDate(T.plusSeconds(60));
		r.setAudienceList(List.of(new Audience("https://rs.example.com")));
		r.setClaimNames(new LinkedHashSet<>(List.of("email", "email_verified")));
		r.setSavedClaimNames(new LinkedHashSet<>(List.of("email")));
		r.setClaimsLocales(List.of(LangTag.parse("en"), LangTag.parse("de-CH")));
		r.setClaimsData(json("{\"ip\":\"10.0.0.1\"}"));
		r.setPresetUserInfoClaims(json("{\"groups\":[\"admin\"]}"));
		r.setData(json("{\"note\":\"example\"}"));
		// There is no tenant and no metadata, so created and lifespan show as -1 in the
		// comparison.
		return new InfinispanEntry<>(new AuthorizationKey(sub, act, cid, null), r, null);
	}


	/** A long-lived authorisation record that leaves the optional fields out, as an import often does. */
	public static InfinispanEntry<AuthorizationKey, AuthorizationRecord> sparseAuthorizationRecord() {

		// Sits in the same SQL table as the full record and has a different subject, so it shows
		// whether the match query filters by subject.
		ModifiableAuthorizationRecord r = new ModifiableAuthorizationRecord(new Subject("zoe"), new ClientID("app9"));
		r.setScope(new Scope("openid", "calendar.read"));
		r.setLongLived(true);
		r.setAccessTokenLifetime(1800L);
		r.setAccessTokenEncoding(TokenEncoding.SELF_CONTAINED);
		r.setIssuer(new Issuer("https://op.example.com"));
		r.setIssueDate(T);
		return new InfinispanEntry<>(new AuthorizationKey(r.getSubject(), r.getClientID()), r, null);
	}


	public static InfinispanEntry<AccessTokenKey, AccessTokenAuthorization> accessToken() throws LangTagException {

		MutableAccessTokenAuthorization a = new MutableAccessTokenAuthorization()
			.withSubject(new Subject("alice"))
			.withClientID(new ClientID("123"))
			.withScope(new Scope("openid", "email"))
			.withIssueTime(T)
			.withIssuer(new Issuer("https://op.example.com"))
			.withAudienceList(List.of(new Audience("https://rs.example.com")))
			.withSubjectType(SubjectType.PUBLIC)
			.withClaimNames(new LinkedHashSet<>(List.of("email")))
			.withClaimsLocales(List.of(LangTag.parse("en")))
			.withPresetClaims(json("{\"groups\":[\"admin\"]}"))
			.withData(json("{\"note\":\"example\"}"))
			.withClaimsData(json("{\"ip\":\"10.0.0.1\"}"))
			.withOtherTopLevelParameters(json("{\"patient\":\"p-1\"}"))
			.withClientCertificateConfirmation(new X509CertificateConfirmation(Base64URL.encode("cert-thumbprint")));
		// The 600 s lifespan in the metadata sets the token's expiry, which view leaves out of the
		// comparison.
		return new InfinispanEntry<>(new AccessTokenKey(new Identifier("id-token-1"), null), a, metadata(600L));
	}


	public static InfinispanEntry<String, AuthorizationRecord> legacyAccessToken() {

		ModifiableAuthorizationRecord r = new ModifiableAuthorizationRecord(new Subject("alice"), new ClientID("123"));
		r.setScope(new Scope("openid"));
		r.setLongLived(true);
		r.setAccessTokenLifetime(600L);
		r.setAccessTokenEncoding(TokenEncoding.IDENTIFIER);
		r.setIssuer(new Issuer("https://op.example.com"));
		// Keyed by a plain string, which toJSON compares as a JSON string.
		return new InfinispanEntry<>("legacy-token-1", r, metadata(600L));
	}


	public static InfinispanEntry<AuthorizationCodeKey, ReadOnlyAuthorization> pendingCode() {

		Authorization a = new Authorization(new Subject("alice"), new ClientID("123"));
		a.setScope(new Scope("openid", "email"));
		a.setRedirectionURI(URI.create("https://app.example.com/cb"));
		a.setClaimNames(new LinkedHashSet<>(List.of("email")));
		// The SQL transformer keeps the expiry and makes the lifespan 600 s again
		return new InfinispanEntry<>(new AuthorizationCodeKey(Base64URL.encode("code-key-1"), null), a, metadata(600L));
	}


	public static InfinispanEntry<RevocationEvent, Instant> revocation() {

		// The value is the instant T, and there is no metadata.
		return new InfinispanEntry<>(new RevocationEvent(new Subject("alice"), null, new ClientID("123"), null), T, null);
	}


	public static InfinispanEntry<ExpendedTokenKeyWithTID, ExpendedTokenValue> expendedToken() {

		// The value holds the type, T, and T minus one hour, and the entry lives for a day.
		return new InfinispanEntry<>(
			new ExpendedTokenKeyWithTID(new ExpendedTokenKey("expended-1"), null),
			new ExpendedTokenValue(ExpendedTokenType.ROTATED_REFRESH_TOKEN, T, T.minusSeconds(3600)),
			metadata(86400L));
	}


	public static InternalMetadata metadata(final long lifespanSeconds) {

		// Created at T in milliseconds with the given lifespan. Every backend must give back both
		// values exactly for the comparison to pass.
		return new InternalMetadataBuilder().created(T.toEpochMilli()).lifespan(lifespanSeconds, TimeUnit.SECONDS).build();
	}


	// ---- SQL: create each table from the transformer's statement, upsert the record, select it by key

	public static boolean sql(final String url, final String user, final String password, final SQLDialect dialect)
		throws SQLException, LangTagException {

		Properties props = new Properties();
		props.setProperty("user", user);
		props.setProperty("password", password);
		if (SQLDialect.POSTGRES.equals(dialect.family())) {
			props.setProperty("stringtype", "unspecified"); // lets the text values into the JSON columns
		}
		try (Connection con = DriverManager.getConnection(url, props)) {

			// All table creation, upserts, selects and the executor's query run on this one
			// connection.
			DataSource ds = new SingleConnectionDataSource(con);
			DSLContext db = DSL.using(ds, dialect);
			// The same transformer writes the records and serves the match query, so the query
			// reads rows in the layout it expects.
			var authzTransformer = new com.nimbusds.authzstore.impl.persistence.sql.AuthorizationRecordTransformer();

			// false because the SQL record comparison is made without the refresh token settings.
			boolean ok = check("SQL authorisation record", authorizationRecord(false),
				sqlRoundTrip(db, authzTransformer, authorizationRecord(false)));
			ok &= check("SQL authorisation record without optional fields", sparseAuthorizationRecord(),
				sqlRoundTrip(db, authzTransformer, sparseAuthorizationRecord()));
			ok &= check("SQL ID access token", accessToken(),
				sqlRoundTrip(db, new com.nimbusds.authzstore.impl.persistence.sql.IDAccessTokenTransformer(), accessToken()));
			ok &= check("SQL pending code", pendingCode(),
				sqlRoundTrip(db, new com.nimbusds.authzstore.impl.persistence.sql.PendingAuthorizationCodeTransformer(), pendingCode()));
			ok &= check("SQL revocation", revocation(),
				sqlRoundTrip(db, new com.nimbusds.authzstore.impl.persistence.sql.RevocationRecordTransformer(), revocation()));
			ok &= check("SQL expended token", expendedToken(),
				sqlRoundTrip(db, new com.nimbusds.authzstore.impl.persistence.sql.ExpendedTokenTransformer(), expendedToken()));

			// The executor gets the same data source and dialect as the writes, so it sees the
			// rows written above.
			var executor = new com.nimbusds.authzstore.impl.persistence.sql.AuthorizationRecordQueryExecutor();
			executor.init(new SQLQueryExecutorInitContext<>() {
				@Override public DataSource getDataSource() { return ds; }
				@Override public SQLDialect getSQLDialect() { return dialect; }
				@Override public SQLRecordTransformer<AuthorizationKey, AuthorizationRecord> getSQLRecordTransformer() { return authzTransformer; }
			});
			List<InfinispanEntry<AuthorizationKey, AuthorizationRecord>> found = new ArrayList<>();
			// Both authorisation records are in the table, so the result must be the full record
			// alone to match the expected list.
			executor.executeQuery(AuthorizationRecordMatchQuery.forSubject(new Subject("alice"), null), found::add);
			return ok & check("SQL match query sub=alice", List.of(authorizationRecord(false)), found);
		}
	}


	public static <K, V> InfinispanEntry<K, V> sqlRoundTrip(final DSLContext db,
							 final SQLRecordTransformer<K, V> transformer,
							 final InfinispanEntry<K, V> entry) {

		// The transformer is given the dialect before its table statement is asked for.
		transformer.init(new SQLRecordTransformer.InitParameters(db.dialect()));
		db.execute(transformer.getCreateTableStatement());
		// For a transformer that can change an existing table, the current column names are read
		// with an empty select and passed in lower case. The statements it returns are then run.
		if (transformer instanceof SQLTableTransformer) {
			List<String> columns = Arrays.stream(db.selectFrom(DSL.table(transformer.getTableName())).limit(0).fetch().fields())
				.map(f -> f.getName().toLowerCase())
				.collect(Collectors.toList());
			((SQLTableTransformer) transformer).getTransformTableStatements(columns).forEach(db::execute);
		}

		SQLRecord sqlRecord = transformer.toSQLRecord(entry);
		// Null values as a plain null: jOOQ binds them as varchar, which PostgreSQL refuses for TEXT[] and JSON columns
		Map<Field<?>, Object> fields = new HashMap<>(sqlRecord.fields());
		fields.replaceAll((field, value) -> value != null ? value : DSL.inline((Object) null));
		// The insert updates the row on a key clash, so a second run against the same database
		// rewrites rows rather than failing.
		db.insertInto(DSL.table(transformer.getTableName()))
			.set(fields)
			.onConflict(sqlRecord.keyColumns())
			.doUpdate()
			.set(fields)
			.execute();

		// Selects by the transformer's conditions for the key, and fetchOne expects at most one
		// row.
		Record record = db.selectFrom(DSL.table(transformer.getTableName()))
			.where(transformer.resolveSelectionConditions(entry.getKey()))
			.fetchOne();
		// The flag is true only for the Oracle dialect.
		return transformer.toInfinispanEntry(new RetrievedSQLRecordImpl(record, "ORACLE".equals(db.dialect().name())));
	}


	// ---- LDAP: UnboundID's in-memory directory, one branch per cache

	public static boolean ldap() throws LDAPException, LangTagException {

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setSchema(null); // the entries' object classes belong to the maker's schema
		// The directory lives only as long as this object, so each run starts empty.
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		ldap.add(new Entry(new DN("dc=example,dc=com"), new Attribute("objectClass", "domain"), new Attribute("dc", "example")));

		var authzTransformer = new com.nimbusds.authzstore.impl.persistence.ldap.AuthorizationRecordTransformer();
		// Kept so that the query executor's connector searches the same branch the records were
		// written to.
		DN authzBranch = branch(ldap, "authorizations");

		boolean ok = check("LDAP authorisation record", authorizationRecord(false),
			ldapRoundTrip(ldap, authzBranch, authzTransformer, authorizationRecord(false)));
		ok &= check("LDAP ID access token", accessToken(),
			ldapRoundTrip(ldap, branch(ldap, "tokens"), new com.nimbusds.authzstore.impl.persistence.ldap.IDAccessTokenTransformer(), accessToken()));
		ok &= check("LDAP legacy access token", legacyAccessToken(),
			ldapRoundTrip(ldap, branch(ldap, "legacyTokens"), new com.nimbusds.authzstore.impl.persistence.ldap.LegacyIDAccessTokenTransformer(), legacyAccessToken()));
		ok &= check("LDAP revocation", revocation(),
			ldapRoundTrip(ldap, branch(ldap, "revocations"), new com.nimbusds.authzstore.impl.persistence.ldap.RevocationRecordTransformer(), revocation()));

		var executor = new com.nimbusds.authzstore.impl.persistence.ldap.AuthorizationRecordQueryExecutor();
		executor.init(new LDAPQueryExecutorInitContext<>() {
			// Built on each call over the same server and branch.
			@Override public LDAPConnector getLDAPConnector() { return new LDAPConnector(ldap, authzBranch); }
			@Override public LDAPEntryTransformer<AuthorizationKey, AuthorizationRecord> getLDAPEntryTransformer() { return authzTransformer; }
		});
		List<InfinispanEntry<AuthorizationKey, AuthorizationRecord>> found = new ArrayList<>();
		executor.executeQuery(AuthorizationRecordMatchQuery.forSubject(new Subject("alice"), null), found::add);
		return ok & check("LDAP match query sub=alice", List.of(authorizationRecord(false)), found);
	}


	public static DN branch(final LDAPInterface ldap, final String name) throws LDAPException {

		// Each branch is an organizationalUnit directly under the base entry.
		DN dn = new DN("ou=" + name + ",dc=example,dc=com");
		ldap.add(new Entry(dn, new Attribute("objectClass", "organizationalUnit"), new Attribute("ou", name)));
		return dn;
	}


	public static <K, V> InfinispanEntry<K, V> ldapRoundTrip(final LDAPInterface ldap,
							  final DN baseDN,
							  final LDAPEntryTransformer<K, V> transformer,
							  final InfinispanEntry<K, V> entry)
		throws LDAPException {

		LDAPEntry ldapEntry = transformer.toLDAPEntry(baseDN, entry);
		// The first write of a new entry takes the add path, or falls back to add if the strategy
		// tries modify first.
		write(ldap, transformer, ldapEntry);
		if (! transformer.getModifiableAttributes().isEmpty()) {
			// The second write finds the entry present and so takes the modify path. The read back
			// must still equal the sample.
			write(ldap, transformer, transformer.toLDAPEntry(baseDN, entry)); // again: an update
		}
		// The entry is read at the DN made from the key's RDN and the base.
		return transformer.toInfinispanEntry(new LDAPEntry(ldap.getEntry(new DN(transformer.resolveRDN(entry.getKey()), baseDN).toString())));
	}


	/** Writes an entry as its write strategy says: modify or add first, then the other. */
	static void write(final LDAPInterface ldap, final LDAPEntryTransformer<?, ?> transformer, final LDAPEntry ldapEntry)
		throws LDAPException {

		// With modify tried first, a missing entry falls through to add; with add tried first, an
		// existing entry falls back to modify.
		try {
			if (LDAPWriteStrategy.TRY_LDAP_MODIFY_FIRST == ldapEntry.getWriteStrategy()) {
				modify(ldap, transformer, ldapEntry);
				return;
			}
		} catch (LDAPException e) {
			// Only "no such object" moves on to add; any other error is rethrown.
			if (e.getResultCode() != ResultCode.NO_SUCH_OBJECT) {
				throw e;
			}
		}
		try {
			ldap.add(ldapEntry.getEntry());
		} catch (LDAPException e) {
			// Only "entry already exists" leads to a modify; any other error is rethrown.
			if (e.getResultCode() != ResultCode.ENTRY_ALREADY_EXISTS) {
				throw e;
			}
			modify(ldap, transformer, ldapEntry);
		}
	}


	static void modify(final LDAPInterface ldap, final LDAPEntryTransformer<?, ?> transformer, final LDAPEntry ldapEntry)
		throws LDAPException {

		// Only the transformer's modifiable attributes are replaced. One absent from the new entry
		// is replaced with no values, which deletes it from the stored entry.
		List<Modification> mods = new ArrayList<>();
		for (String name: transformer.getModifiableAttributes()) {
			Attribute a = ldapEntry.getEntry().getAttribute(name);
			mods.add(a != null ? new Modification(ModificationType.REPLACE, name, a.getValues()) : new Modification(ModificationType.REPLACE, name));
		}
		ldap.modify(ldapEntry.getEntry().getDN(), mods);
	}


	// ---- DynamoDB: items kept in a map keyed by the transformer's primary key values

	public static boolean dynamoDB() throws LangTagException {

		boolean ok = check("DynamoDB authorisation record", authorizationRecord(true),
			dynamoDBRoundTrip(new com.nimbusds.authzstore.impl.persistence.dynamodb.AuthorizationRecordTransformer(), authorizationRecord(true)));
		ok &= check("DynamoDB ID access token", accessToken(),
			dynamoDBRoundTrip(new com.nimbusds.authzstore.impl.persistence.dynamodb.IDAccessTokenTransformer(), accessToken()));
		ok &= check("DynamoDB pending code", pendingCode(),
			dynamoDBRoundTrip(new com.nimbusds.authzstore.impl.persistence.dynamodb.PendingAuthorizationCodeTransformer(), pendingCode()));
		ok &= check("DynamoDB revocation", revocation(),
			dynamoDBRoundTrip(new com.nimbusds.authzstore.impl.persistence.dynamodb.RevocationRecordTransformer(), revocation()));
		return ok & check("DynamoDB expended token", expendedToken(),
			dynamoDBRoundTrip(new com.nimbusds.authzstore.impl.persistence.dynamodb.ExpendedTokenTransformer(), expendedToken()));
	}


	public static <K, V> InfinispanEntry<K, V> dynamoDBRoundTrip(final DynamoDBItemTransformer<K, V> transformer,
							      final InfinispanEntry<K, V> entry) {

		// A new map per call stands in for the table, so entries from different transformers never
		// meet.
		Map<PrimaryKeyValue, Item> table = new HashMap<>();
		// Stored and read back through the attribute values that DynamoDB keeps
		table.put(transformer.resolvePrimaryKey(entry.getKey()), ItemUtils.toItem(ItemUtils.toAttributeValues(transformer.toItem(entry))));
		// The item is fetched again by recomputing the primary key from the entry's key.
		return transformer.toInfinispanEntry(table.get(transformer.resolvePrimaryKey(entry.getKey())));
	}


	// ---- comparison

	public static JSONObject json(final String s) {

		// The cast assumes the text is a JSON object; any other JSON value would throw
		// ClassCastException.
		return (JSONObject) JSONValue.parse(s);
	}


	/**
	 * The entry as JSON: key, value, created and lifespan. An access token's {@code exp} is left
	 * out (the map sets it from the metadata); claim name sets are sorted.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject view(final InfinispanEntry<?, ?> entry) {

		JSONObject o = new JSONObject();
		o.put("key", toJSON(entry.getKey()));
		// Access token authorisations are turned into JSON by AccessTokenAuthorizationSupport, and
		// other values go straight through toJSON.
		Object value = toJSON(entry.getValue() instanceof AccessTokenAuthorization ?
			AccessTokenAuthorizationSupport.toJSONObject((AccessTokenAuthorization) entry.getValue()) : entry.getValue());
		if (value instanceof JSONObject) {
			((JSONObject) value).remove("exp");
			// JSONObject is a HashMap, so member order does not affect equality, but list order
			// does. The claim name lists are therefore sorted in place, so a set read back in
			// another order still compares equal.
			for (String name: List.of("clm", "cls")) {
				if (((JSONObject) value).get(name) instanceof List) {
					((List<String>) ((JSONObject) value).get(name)).sort(null);
				}
			}
		}
		o.put("value", value);
		// Entries without metadata show -1 for both created and lifespan, so these must be stored
		// and read back without metadata too.
		o.put("created", entry.getMetadata() != null ? entry.getMetadata().created() : -1L);
		o.put("lifespan", entry.getMetadata() != null ? entry.getMetadata().lifespan() : -1L);
		return o;
	}


	static Object toJSON(final Object o) {

		// A RevocationEvent is compared through its own JSON string.
		if (o instanceof RevocationEvent) {
			return JSONValue.parse(((RevocationEvent) o).toJSONString());
		}
		// JSON-aware values give their JSON text. Anything else becomes a JSON string of its
		// toString, so an Instant compares by its text.
		return JSONValue.parse(o instanceof JSONAware ? ((JSONAware) o).toJSONString() : JSONValue.toJSONString(o.toString()));
	}


	static boolean check(final String name, final InfinispanEntry<?, ?> written, final InfinispanEntry<?, ?> read) {

		// A single entry is wrapped as a one-element list for the list comparison.
		return check(name, List.of(written), List.of(read));
	}


	static boolean check(final String name, final List<? extends InfinispanEntry<?, ?>> written, final List<? extends InfinispanEntry<?, ?>> read) {

		List<JSONObject> w = written.stream().map(PersistenceExample::view).collect(Collectors.toList());
		List<JSONObject> r = read.stream().map(PersistenceExample::view).collect(Collectors.toList());
		// List equality depends on order, so a query returning several entries must return them in
		// the order expected.
		boolean same = w.equals(r);
		// Both sides are printed every time, so the output shows where a DIFFERS result departs
		// from what was written.
		System.out.println(name + (same ? ": OK" : ": DIFFERS") + "\n  wrote " + w + "\n  read  " + r);
		return same;
	}
}
