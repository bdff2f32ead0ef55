/*
 * Stores revocation events with the instant of revocation in the DynamoDB "revocation_journal"
 * table and reads them back. The event, serialised as JSON, is itself the hash key. In
 * multi-tenant mode the tenant is removed from that JSON and kept as the "tid" range key instead,
 * then put back onto the event on read. The instant is kept only as epoch seconds in "ts", and no
 * Infinispan metadata is stored.
 */
package com.nimbusds.authzstore.impl.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.impl.revocation.RevocationEvent;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.tenants.manager.TID;

import java.time.Instant;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * DynamoDb transformer for revocation records.
 */
@ThreadSafe
public class RevocationRecordTransformer
	extends AbstractTransformer
	implements DynamoDBItemTransformer<RevocationEvent, Instant> {
	
	
	@Override
	public String getTableName() {
		return "revocation_journal";
	}
	
	
	@Override
	public String getHashKeyAttributeName() {
		return "r";
	}
	
	
	@Override
	public String getRangeKeyAttributeName() {
		return isMultiTenant ? "tid" : null;
	}
	
	
	@Override
	public String resolveHashKey(final RevocationEvent key) {

		return resolvePrimaryKey(key).hashKeyValue();
	}
	
	
	@Override
	public PrimaryKeyValue resolvePrimaryKey(final RevocationEvent key) {

		if (isMultiTenant) {
			// Clearing the tenant keeps it out of the hash key JSON so it lives only in the range
			// key; this branch expects the event to carry a tenant ID.
			return new PrimaryKeyValue(key.withTenantID(null).toJSONString(), key.getTenantID().getValue());
		}

		return new PrimaryKeyValue(key.toJSONString(), null);
	}
	
	
	@Override
	public Item toItem(final InfinispanEntry<RevocationEvent, Instant> infinispanEntry) {

		PrimaryKeyValue pk = resolvePrimaryKey(infinispanEntry.getKey());

		Item item = new Item();
		
		if (pk.rangeKeyValue() != null) {
			// Multi-tenant
			item = item.withPrimaryKey(
				getHashKeyAttributeName(), pk.hashKeyValue(),
				getRangeKeyAttributeName(), pk.rangeKeyValue());
		} else {
			// Single-tenant
			item = item.withPrimaryKey(getHashKeyAttributeName(), pk.hashKeyValue());
		}

		// Stored as whole epoch seconds, so sub-second precision is lost: an instant 12.7 s after
		// the epoch is saved as 12.
		return item
			.withLong("ts", infinispanEntry.getValue().getEpochSecond());
	}
	
	
	@Override
	public InfinispanEntry<RevocationEvent, Instant> toInfinispanEntry(final Item item) {
		
		try {
			RevocationEvent revocationEvent = RevocationEvent.parse(item.getString(getHashKeyAttributeName()));
			// Restores the tenant that resolvePrimaryKey stripped from the hash key JSON.
			if (isMultiTenant) {
				revocationEvent = revocationEvent.withTenantID(
					new TID(item.getString(getRangeKeyAttributeName())));
			}

			// Metadata is null because toItem writes none.
			return new InfinispanEntry<>(
				revocationEvent,
				Instant.ofEpochSecond(item.getLong("ts")),
				null
			);
		} catch (Exception e) {

			// Parse failures log the raw item and surface as PersistenceException with the cause
			// attached.
			Loggers.AUTHZ_STORE_LOG.error("[AS0293] Couldn't parse revocation event: {}", item);
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
