/*
 * Converts expended-token cache entries to and from DynamoDB items in the expended_tokens table.
 * resolvePrimaryKey builds the key for both directions: hash attribute k holds the token key
 * value, and in multi-tenant mode range attribute tid holds the tenant ID. toItem writes the
 * primary key, the token type, the timestamps in epoch milliseconds and the Infinispan metadata.
 * toInfinispanEntry reads the same attributes back and rebuilds the key, value and metadata.
 */
package com.nimbusds.authzstore.impl.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.authzstore.impl.ExpendedTokenKeyWithTID;
import com.nimbusds.authzstore.impl.ExpendedTokenValue;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.tenants.manager.TID;

import java.time.Instant;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * Expended token DynamoDB transformer.
 *
 * <ul>
 *     <li>{@link ExpendedTokenKeyWithTID#getKey()} maps to {@code k}.
 *     <li>{@link ExpendedTokenValue#getType()} maps to {@code type}.
 *     <li>{@link ExpendedTokenValue#getTimestamp()} maps to {@code iat}
 *         (date-time {@code long}).
 *     <li>{@link ExpendedTokenValue#getPreviousTimestamp()} maps to
 *         {@code tsp} (date-time {@code long}, optional).
 *     <li>Infinispan internal metadata is added with
 *         {@link MetadataUtils}, the TTL attribute is {@code ttl}.
 * </ul>
 */
@ThreadSafe
public class ExpendedTokenTransformer
	extends AbstractTransformerWithTTL
	implements DynamoDBItemTransformer<ExpendedTokenKeyWithTID, ExpendedTokenValue> {


	@Override
	public String getTableName() {

		return "expended_tokens";
	}


	@Override
	public String getHashKeyAttributeName() {

		return "k";
	}


	@Override
	public String getRangeKeyAttributeName() {

		// The table has a range key only in multi-tenant mode; null tells the store to key items
		// by the hash attribute alone.
		if (isMultiTenant) {
			return "tid";
		}
		return null;
	}


	@Override
	public String getTTLAttributeName() {

		return "ttl";
	}


	@Override
	public String resolveHashKey(final ExpendedTokenKeyWithTID compoundKey) {

		// Delegates to resolvePrimaryKey so the hash value used for lookups always matches the one
		// toItem writes.
		return resolvePrimaryKey(compoundKey).hashKeyValue();
	}


	@Override
	public PrimaryKeyValue resolvePrimaryKey(final ExpendedTokenKeyWithTID compoundKey) {

		// In multi-tenant mode the compound key must carry a tenant ID, since its value becomes
		// the range key.
		if (isMultiTenant) {
			return new PrimaryKeyValue(
				compoundKey.getKey().getValue(),
				compoundKey.getTenantID().getValue());
		}
		return new PrimaryKeyValue(compoundKey.getKey().getValue(), null);
	}


	@Override
	public Item toItem(final InfinispanEntry<ExpendedTokenKeyWithTID, ExpendedTokenValue> infinispanEntry) {

		PrimaryKeyValue pk = resolvePrimaryKey(infinispanEntry.getKey());

		Item item = new Item();

		// The range key is written only when resolvePrimaryKey produced one, which happens only in
		// multi-tenant mode.
		if (pk.rangeKeyValue() != null) {
			item = item.withPrimaryKey(
				getHashKeyAttributeName(), pk.hashKeyValue(),
				getRangeKeyAttributeName(), pk.rangeKeyValue());
		} else {
			item = item.withPrimaryKey(getHashKeyAttributeName(), pk.hashKeyValue());
		}

		item = item.with("type", infinispanEntry.getValue().getType().toString());

		// Stored in epoch milliseconds and read back with ofEpochMilli, so any precision below a
		// millisecond is dropped: 1000 s plus 500 µs is stored as 1000000.
		item = item.with("iat", infinispanEntry.getValue().getTimestamp().toEpochMilli());

		// The previous timestamp is optional; an absent tsp attribute is read back as null.
		if (infinispanEntry.getValue().getPreviousTimestamp() != null) {
			item = item.with("tsp", infinispanEntry.getValue().getPreviousTimestamp().toEpochMilli());
		}

		// Adds the Infinispan metadata and, when ttlEnabled is set, the ttl attribute used for
		// expiry.
		MetadataUtils.addMetadata(item, infinispanEntry.getMetadata(), ttlEnabled);

		return item;
	}


	@Override
	public InfinispanEntry<ExpendedTokenKeyWithTID, ExpendedTokenValue> toInfinispanEntry(final Item item) {

		TID tenantID = null;

		// The tenant ID is read outside the try block, so a failure here is not logged and not
		// wrapped by the catch below.
		if (isMultiTenant) {
			tenantID = new TID(item.getString("tid"));
		}

		try {
			return new InfinispanEntry<>(
				new ExpendedTokenKeyWithTID(
					new ExpendedTokenKey(item.getString(getHashKeyAttributeName())),
					tenantID),
				new ExpendedTokenValue(
					ExpendedTokenType.parse(item.getString("type")),
					Instant.ofEpochMilli(item.getLong("iat")),
					item.hasAttribute("tsp") ? Instant.ofEpochMilli(item.getLong("tsp")) : null
				),
				MetadataUtils.parseMetadata(item));

		} catch (Exception e) {
			// Logs all item attributes, then rethrows as a PersistenceException keeping the cause.
			Loggers.AUTHZ_STORE_LOG.error("[AS0295] Invalid expended token: {}", item.asMap());
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
