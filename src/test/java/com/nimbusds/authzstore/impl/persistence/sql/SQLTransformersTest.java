/*
 * Checks the SQL transformers against H2 in-memory databases using jOOQ. Each test opens its own
 * connection in setUp and closes it in tearDown. The db context wraps that connection, and the
 * sqlRoundTrip helper writes an entry through a transformer and reads it back. Covered are records
 * with only mandatory fields, tenant-scoped keys and queries, upgrading a table after columns were
 * dropped, an unsupported dialect, the expired-row condition, and rejection of bad column values,
 * including refresh tokens that cannot be split.
 */
package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.authzstore.impl.ExpendedTokenKeyWithTID;
import com.nimbusds.authzstore.impl.ExpendedTokenValue;
import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.impl.persistence.AuthorizationRecordMatchQuery;
import com.nimbusds.authzstore.impl.persistence.PersistenceExample;
import com.nimbusds.authzstore.impl.revocation.RevocationEvent;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.query.Query;
import com.nimbusds.infinispan.persistence.common.query.UnsupportedQueryException;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.infinispan.persistence.sql.query.SQLQueryExecutorInitContext;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.tenants.manager.TID;

import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.sql.DataSource;

import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.tools.jdbc.SingleConnectionDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.nimbusds.authzstore.impl.persistence.PersistenceExample.*;
import static org.junit.Assert.*;

public class SQLTransformersTest {


	/**
	 * The URL "jdbc:h2:mem:" names no database, so H2 gives this connection a private one that
	 * vanishes when it closes; tests therefore never see each other's tables.
	 */
	private Connection con;

	/**
	 * Bound to con, so statements run through it see exactly the tables the round trips create.
	 */
	private DSLContext db;


	@Before
	public void setUp() throws Exception {
		con = DriverManager.getConnection("jdbc:h2:mem:", "sa", "");
		db = DSL.using(con, SQLDialect.H2);
	}


	@After
	public void tearDown() throws Exception {
		con.close();
	}


	/** A retrieved record over the given column values. */
	@SuppressWarnings("unchecked")
	private static RetrievedSQLRecord record(final Map<String, Object> columns) {
		return new RetrievedSQLRecord() {
			@Override public Object get(final String name) { return columns.get(name); }
			@Override public <T> T get(final String name, final Class<? extends T> type) { return (T) columns.get(name); }
		};
	}


	@Test
	public void testExampleOnH2() throws Exception {
		// Runs the shared examples on a separate named in-memory database, not on con.
		assertTrue(sql("jdbc:h2:mem:example", "sa", "", SQLDialect.H2));
	}


	@Test
	public void testMandatoryFieldsOnly() throws Exception {
		ModifiableAuthorizationRecord r = new ModifiableAuthorizationRecord(new Subject("alice"), new ClientID("123"));
		// Apart from long-lived, the record holds only its subject and client.
		r.setLongLived(true);
		var authz = new InfinispanEntry<AuthorizationKey, AuthorizationRecord>(new AuthorizationKey(r.getSubject(), r.getClientID()), r, null);
		// beside the record of the same subject and client with an actor
		sqlRoundTrip(db, new AuthorizationRecordTransformer(), authorizationRecord(false));
		assertEquals(view(authz), view(sqlRoundTrip(db, new AuthorizationRecordTransformer(), authz)));

		// No expiry: acl keeps its -1 default and no lifespan is invented
		var code = new InfinispanEntry<>(pendingCode().getKey(), pendingCode().getValue(), null);
		// Null metadata is written, and the lifespan reads back as the default -1 rather than as a
		// value derived from another column.
		assertEquals(-1L, sqlRoundTrip(db, new PendingAuthorizationCodeTransformer(), code).getMetadata().lifespan());

		// Only the subject: the empty act and cid columns are read as absent
		var revocation = new InfinispanEntry<>(new RevocationEvent(new Subject("alice"), null), Instant.now(), null);
		// Reading back the event gives the same key, so both missing parts stay absent rather than
		// turning into empty identifiers.
		assertEquals(revocation.getKey(), sqlRoundTrip(db, new RevocationRecordTransformer(), revocation).getKey());
	}


	@Test
	public void testTenantKeys() throws Exception {
		// The flag is set in init after super.init, so it holds after every initialisation
		// whatever super.init assigns.
		AuthorizationRecordTransformer t = new AuthorizationRecordTransformer() {
			@Override public void init(final SQLRecordTransformer.InitParameters initParams) {
				super.init(initParams);
				isMultiTenant = true; // the tenant manager stand-in is single-tenant
			}
		};
		var e1 = new InfinispanEntry<>(authorizationRecord(false).getKey().withTenantID(new TID("t1")), authorizationRecord(false).getValue(), null);
		// e2 differs from e1 only in its tenant, t2 instead of t1.
		var e2 = new InfinispanEntry<>(e1.getKey().withTenantID(new TID("t2")), e1.getValue(), null);
		// Both rows coexist, and each reads back with its own tenant.
		assertEquals(view(e1), view(sqlRoundTrip(db, t, e1)));
		assertEquals(view(e2), view(sqlRoundTrip(db, t, e2)));

		// Wraps the test connection, so the executor queries the very table the round trips
		// filled.
		DataSource ds = new SingleConnectionDataSource(con);
		AuthorizationRecordQueryExecutor executor = new AuthorizationRecordQueryExecutor();
		executor.init(new SQLQueryExecutorInitContext<>() {
			@Override public DataSource getDataSource() { return ds; }
			@Override public SQLDialect getSQLDialect() { return SQLDialect.H2; }
			@Override public SQLRecordTransformer<AuthorizationKey, AuthorizationRecord> getSQLRecordTransformer() { return t; }
		});
		List<InfinispanEntry<AuthorizationKey, AuthorizationRecord>> found = new ArrayList<>();
		// Alice has records in both tenants; only the one in t2 may be returned.
		executor.executeQuery(AuthorizationRecordMatchQuery.forSubject(new Subject("alice"), new TID("t2")), found::add);
		assertEquals(List.of(view(e2)), found.stream().map(PersistenceExample::view).collect(Collectors.toList()));

		// An anonymous Query subtype that the executor cannot know.
		Query other = new Query() {};
		assertThrows(UnsupportedQueryException.class, () -> executor.executeQuery(other, found::add));
	}


	@Test
	public void testTableUpgrade() throws Exception {
		AuthorizationRecordTransformer t = new AuthorizationRecordTransformer();
		// The transformer must be initialised with a dialect before it can produce any statement.
		t.init(new SQLRecordTransformer.InitParameters(SQLDialect.H2));
		db.execute(t.getCreateTableStatement());
		// Dropping cld and ats leaves a table like one from an older schema.
		db.execute("ALTER TABLE " + t.getTableName() + " DROP COLUMN cld");
		db.execute("ALTER TABLE " + t.getTableName() + " DROP COLUMN ats");
		assertEquals(2, t.getTransformTableStatements(List.of("sub", "act", "cid")).size());
		// the round trip applies the upgrade statements
		assertEquals(view(authorizationRecord(false)), view(sqlRoundTrip(db, t, authorizationRecord(false))));

		// Re-initialising with SQLite replaces the dialect, and building the create statement for
		// it fails.
		t.init(new SQLRecordTransformer.InitParameters(SQLDialect.SQLITE));
		assertThrows(PersistenceException.class, t::getCreateTableStatement);
	}


	@Test
	public void testExpiredCondition() {
		ExpendedTokenTransformer t = new ExpendedTokenTransformer();
		sqlRoundTrip(db, t, expendedToken()); // ts + 1 day is past
		// Same type and metadata as the example token, but stamped now, so only the timestamp
		// differs.
		var recent = new InfinispanEntry<>(
			new ExpendedTokenKeyWithTID(new ExpendedTokenKey("recent"), null),
			new ExpendedTokenValue(expendedToken().getValue().getType(), Instant.now(), null),
			expendedToken().getMetadata());
		sqlRoundTrip(db, t, recent);
		// At the current time the condition selects only the example token expended-1; the token
		// stamped now is not yet expired.
		assertEquals(List.of("expended-1"), db.select(DSL.field(ExpendedTokenTransformer.KEY_FIELD_NAME, String.class))
			.from(DSL.table(t.getTableName())).where(t.getExpiredCondition(System.currentTimeMillis())).fetch().getValues(0, String.class));
	}


	@Test
	public void testBadValues() throws Exception {
		ExpendedTokenTransformer expended = new ExpendedTokenTransformer();
		expended.init(new SQLRecordTransformer.InitParameters(SQLDialect.H2));
		// The type column holds a code that is not a known token type.
		assertThrows(PersistenceException.class, () -> expended.toInfinispanEntry(record(Map.of(
			"t_key", "k", "type", "XX", "ts", new java.sql.Timestamp(0L)))));

		AuthorizationRecordTransformer authz = new AuthorizationRecordTransformer();
		authz.init(new SQLRecordTransformer.InitParameters(SQLDialect.H2));
		// Copied into a HashMap because the map is changed below and Map.of maps cannot be
		// changed. An empty act column means no actor.
		Map<String, Object> columns = new HashMap<>(Map.of("sub", "alice", "act", "", "cid", "123", "irt", false, "rtl", -1L,
			"atl", 0L, "ate", "IDENTIFIER", "atc", false, "cll", new Object[]{"en", "-bad-"}));
		assertThrows(PersistenceException.class, () -> authz.toInfinispanEntry(record(columns)));
		columns.remove("cll");
		columns.put("ate", "OPAQUE");
		// With the locale problem gone, an unknown encoding name fails as
		// IllegalArgumentException, not wrapped in PersistenceException.
		assertThrows(IllegalArgumentException.class, () -> authz.toInfinispanEntry(record(columns)));

		// Only refresh tokens that the codec can split are stored
		ModifiableAuthorizationRecord r = new ModifiableAuthorizationRecord(authorizationRecord(false).getValue());
		// A single-segment value gives the token codec nothing to split.
		r.setRefreshToken(new RefreshToken("opaque"));
		var entry = new InfinispanEntry<AuthorizationKey, AuthorizationRecord>(authorizationRecord(false).getKey(), r, null);
		// The check happens on write, in toSQLRecord, so such a record never reaches the table.
		PersistenceException e = assertThrows(PersistenceException.class, () -> authz.toSQLRecord(entry));
		assertTrue(e.getMessage().startsWith("Invalid refresh token encoding"));
	}
}
