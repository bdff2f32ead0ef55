/*
 * Converts revocation events, keyed by subject, actor, client ID and an optional tenant and valued
 * by an Instant, to and from rows of the revocation_journal SQL table for an Infinispan SQL store.
 * init must run first, because it sets the multi-tenant flag and the SQL dialect that
 * getCreateTableStatement uses to pick its DDL and tid column, and that toInfinispanEntry uses to
 * decide whether to read tid. On write, an absent subject, actor or client ID is stored as an
 * empty string because all three are primary key columns. Selection conditions use the same
 * substitution so that lookups match the written rows, and reading turns blank strings back into
 * nulls.
 */
package com.nimbusds.authzstore.impl.persistence.sql;

import com.nimbusds.authzstore.impl.revocation.RevocationEvent;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantManager;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Revocation record SQL transformer.
 */
@ThreadSafe
public class RevocationRecordTransformer extends AbstractTransformer implements SQLRecordTransformer<RevocationEvent, Instant> {


    /**
     * The revocation table name.
     */
    public static final String TABLE_NAME = "revocation_journal";


    @Override
    public void init(final InitParameters initParams) {

        // The flag is taken once here, so the table layout and the reading of tid follow the
        // tenant mode that was loaded at init time.
        this.isMultiTenant = TenantManager.isLoadedMultiTenant();
        this.sqlDialect = initParams.sqlDialect();
    }


    @Override
    public String getCreateTableStatement() {

        // H2 and MySQL must match the dialect exactly, Postgres matches by dialect family so any
        // Postgres variant qualifies, and SQL Server is matched by the dialect's name. Any other
        // dialect throws a PersistenceException.
        if (SQLDialect.H2.equals(sqlDialect)) {

            return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" +
                "sub VARCHAR(500) NOT NULL, " +
                "act VARCHAR(500) NOT NULL, " +
                "cid VARCHAR(500) NOT NULL, " +
                (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
                "ts TIMESTAMP NOT NULL, " +
                "PRIMARY KEY (sub, act, cid" + (isMultiTenant ? ", tid" : "") + ")" +
                ")";

        } else if (SQLDialect.MYSQL.equals(sqlDialect)) {

            // The MySQL variant uses narrower 324-character key columns and sets the utf8
            // character set on the table.
            return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" +
                "sub VARCHAR(324) NOT NULL, " +
                "act VARCHAR(324) NOT NULL, " +
                "cid VARCHAR(324) NOT NULL, " +
                (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
                "ts TIMESTAMP NOT NULL, " +
                "PRIMARY KEY (sub, act, cid" + (isMultiTenant ? ", tid" : "") + ")" +
                ") CHARACTER SET = utf8";

        } else if (SQLDialect.POSTGRES.equals(sqlDialect.family())) {

            return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                " (" +
                "sub VARCHAR(500) NOT NULL, " +
                "act VARCHAR(500) NOT NULL, " +
                "cid VARCHAR(500) NOT NULL, " +
                (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
                "ts TIMESTAMP NOT NULL, " +
                "CONSTRAINT pk_revocation_journal PRIMARY KEY (sub, act, cid" + (isMultiTenant ? ", tid" : "") + ")" +
                ")";

        } else if ("SQLSERVER2016".equals(sqlDialect.name())) {

            // SQL Server's CREATE TABLE has no IF NOT EXISTS clause, so the statement first checks
            // sysobjects for a user table ('U') of this name. The client ID column is only 80
            // characters here, and ts is a DATETIME.
            return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='" + TABLE_NAME + "' and xtype='U') CREATE TABLE " + TABLE_NAME +
                " (" +
                "sub VARCHAR(500) NOT NULL, " +
                "act VARCHAR(500) NOT NULL, " +
                "cid VARCHAR(80) NOT NULL, " +
                (isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
                "ts DATETIME NOT NULL, " +
                "CONSTRAINT pk_revocation_journal PRIMARY KEY (sub, act, cid" + (isMultiTenant ? ", tid" : "") + ")" +
                ")";

        } else {
            throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
        }
    }


    @Override
    public String getTableName() {

        return TABLE_NAME;
    }


    @Override
    public Collection<Condition> resolveSelectionConditions(final RevocationEvent key) {

        // The result holds one equality condition per key column. A missing subject, actor or
        // client ID is matched against the empty string that toSQLRecord writes in its place.
        Set<Condition> conditions = new HashSet<>();

        // The primary keys
        if (key.getSubject() != null) {
            conditions.add(DSL.field("sub", String.class).equal(key.getSubject().getValue()));
        } else {
            // Not allowed to be null since part of PK
            conditions.add(DSL.field("sub", String.class).equal(""));
        }

        if (key.getActor() != null) {
            // An actor is identified in the table by its subject's value alone.
            conditions.add(DSL.field("act", String.class).equal(key.getActor().getSubject().getValue()));
        } else {
            conditions.add(DSL.field("act", String.class).equal(""));
        }

        if (key.getClientID() != null) {
            conditions.add(DSL.field("cid", String.class).equal(key.getClientID().getValue()));
        } else {
            // Not allowed to be null since part of PK
            conditions.add(DSL.field("cid", String.class).equal(""));
        }

        // The tid condition is added only when the key carries a tenant, so a key without a tenant
        // is matched on the other three columns alone.
        if (key.getTenantID() != null)
            conditions.add(DSL.field("tid", String.class).equal(key.getTenantID().getValue()));

        return conditions;
    }


    @Override
    public SQLRecord toSQLRecord(final InfinispanEntry<RevocationEvent, Instant> infinispanEntry) {

        // Composite primary key cols
        List<Field<?>> keyCols = new LinkedList<>();
        // The first three key columns are always present, in this order, and tid is appended only
        // when the event has a tenant.
        keyCols.add(DSL.field("sub")); // 1st
        keyCols.add(DSL.field("act")); // 2nd
        keyCols.add(DSL.field("cid")); // 3rd

        if (infinispanEntry.getKey().getTenantID() != null) {
            keyCols.add(DSL.field("tid")); // 4th
        }

        Map<Field<?>, Object> fields = new HashMap<>();

        if (infinispanEntry.getKey().getTenantID() != null) {
            fields.put(DSL.field("tid"), infinispanEntry.getKey().getTenantID().getValue());
        }

        RevocationEvent revocationEvent = infinispanEntry.getKey();

        // Nulls become empty strings here, matching both the NOT NULL key columns and the
        // conditions built in resolveSelectionConditions.
        String subValue = revocationEvent.getSubject() != null ? revocationEvent.getSubject().getValue() : "";
        fields.put(DSL.field("sub"), subValue);

        String actValue = revocationEvent.getActor() != null ? revocationEvent.getActor().getSubject().getValue() : "";
        fields.put(DSL.field("act"), actValue);

        String cidValue = revocationEvent.getClientID() != null ? revocationEvent.getClientID().getValue() : "";
        fields.put(DSL.field("cid"), cidValue);

        // The Instant is cut to millisecond precision. For example, an Instant of 10 seconds plus
        // 1,500,000 nanoseconds gives 10001 milliseconds and reads back as 10.001 seconds, so the
        // extra half millisecond is lost.
        final Timestamp tsValue = new Timestamp(infinispanEntry.getValue().toEpochMilli());
        fields.put(DSL.field("ts"), tsValue);

        return new ImmutableSQLRecord(keyCols, fields);
    }


    @Override
    public InfinispanEntry<RevocationEvent, Instant> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {

        Subject subject = null;
        String subjectString = sqlRecord.get("sub", String.class);
        // isNotBlank treats empty and whitespace-only values as absent, which reverses the
        // empty-string substitution made on write.
        if (StringUtils.isNotBlank(subjectString)) {
            subject = new Subject(subjectString);
        }

        Actor actor = null;
        String actorString = sqlRecord.get("act", String.class);
        if (StringUtils.isNotBlank(actorString)) {
            actor = new Actor(new Subject(actorString));
        }

        ClientID clientID = null;
        String clientIDString = sqlRecord.get("cid", String.class);
        if (StringUtils.isNotBlank(clientIDString)) {
            clientID = new ClientID(clientIDString);
        }


        // In multi-tenant mode tid is read from every row. Otherwise the tenant is null even if
        // the row has such a column.
        final TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;

        final Timestamp tsValue = sqlRecord.get("ts", Timestamp.class);
        Instant timestamp = Instant.ofEpochMilli(tsValue.getTime());
        RevocationEvent revocationEvent;

        // When exactly one of subject, actor or client ID is present, the matching single-value
        // constructor is used; every other combination goes to the four-argument one. For example,
        // sub "alice" with act "" and cid "" yields a subject-only event.
        if (subject != null && actor == null && clientID == null) {
            revocationEvent = new RevocationEvent(subject, tenantID);
        } else if (subject == null && actor != null && clientID == null) {
            revocationEvent = new RevocationEvent(actor, tenantID);
        } else if (subject == null && actor == null && clientID != null) {
            revocationEvent = new RevocationEvent(clientID, tenantID);
        } else {
            revocationEvent = new RevocationEvent(subject, actor, clientID, tenantID);
        }

        return new InfinispanEntry<>(revocationEvent, timestamp, null);
    }
}
