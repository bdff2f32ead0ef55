/*
 * Converts access-token authorization cache entries to and from DynamoDB items in the
 * id_access_tokens table. The token identifier is the hash key id, and in multi-tenant mode the
 * tenant ID is the range key tid. toItem stores the authorization as one JSON attribute, authz,
 * built by AccessTokenAuthorizationSupport, and adds the Infinispan metadata. toInfinispanEntry
 * parses that JSON back with the same support class.
 */
package com.nimbusds.authzstore.impl.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.impl.AccessTokenAuthorizationSupport;
import com.nimbusds.authzstore.impl.AccessTokenKey;
import com.nimbusds.common.json.JSON;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.tenants.manager.TID;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * ID Access token to authorization DynamoDB transformer.
 *
 * <ul>
 *     <li>{@link AccessTokenKey#getIdentifier()} maps to {@code id}.
 *     <li>{@link AccessTokenKey#getTenantID()} maps to {@code tid}
 *         (multi-tenant mode only).
 *     <li>The access token authorization maps to {@code authz} (JSON).
 *     <li>Infinispan internal metadata is added with
 *         {@link MetadataUtils}, the TTL attribute is {@code ttl}.
 * </ul>
 */
@ThreadSafe
public class IDAccessTokenTransformer
	extends AbstractTransformerWithTTL
	implements DynamoDBItemTransformer<AccessTokenKey, AccessTokenAuthorization> {


	@Override
	public String getTableName() {

		return "id_access_tokens";
	}


	@Override
	public String getHashKeyAttributeName() {

		return "id";
	}


	@Override
	public String getRangeKeyAttributeName() {

		// A range key exists only in multi-tenant mode; null means items are keyed by id alone.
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
	public String resolveHashKey(final AccessTokenKey compoundKey) {

		// Delegates to resolvePrimaryKey so lookups use the same hash value that toItem writes.
		return resolvePrimaryKey(compoundKey).hashKeyValue();
	}


	@Override
	public PrimaryKeyValue resolvePrimaryKey(final AccessTokenKey compoundKey) {

		if (isMultiTenant) {
			return new PrimaryKeyValue(
				compoundKey.getIdentifier().getValue(),
				compoundKey.getTenantID().getValue());
		}
		return new PrimaryKeyValue(compoundKey.getIdentifier().getValue(), null);
	}


	@Override
	public Item toItem(final InfinispanEntry<AccessTokenKey, AccessTokenAuthorization> infinispanEntry) {

		PrimaryKeyValue pk = resolvePrimaryKey(infinispanEntry.getKey());

		Item item = new Item();

		// The range key is written only when resolvePrimaryKey returned one, which happens only in
		// multi-tenant mode.
		if (pk.rangeKeyValue() != null) {
			item = item.withPrimaryKey(
				getHashKeyAttributeName(), pk.hashKeyValue(),
				getRangeKeyAttributeName(), pk.rangeKeyValue());
		} else {
			item = item.withPrimaryKey(getHashKeyAttributeName(), pk.hashKeyValue());
		}

		// The whole authorization is serialized as a JSON object string, so its fields do not
		// appear as separate attributes.
		item = item.withJSON("authz", JSON.toJSON(AccessTokenAuthorizationSupport.toJSONObject(infinispanEntry.getValue())));

		// Metadata is added last; the ttl attribute is written only when ttlEnabled is set.
		MetadataUtils.addMetadata(item, infinispanEntry.getMetadata(), ttlEnabled);

		return item;
	}


	@Override
	public InfinispanEntry<AccessTokenKey, AccessTokenAuthorization> toInfinispanEntry(final Item item) {

		TID tenantID = null;

		if (isMultiTenant) {
			// The tenant ID is read before the try block, so a failure here escapes unlogged.
			tenantID = new TID(item.getString("tid"));
		}

		// The JSON is read before the try block so the catch can log it when parsing fails.
		final String authzJSON = item.getJSON("authz");

		try {
			return new InfinispanEntry<>(
				new AccessTokenKey(
					new Identifier(item.getString(getHashKeyAttributeName())),
					tenantID),
				AccessTokenAuthorizationSupport.parse(authzJSON),
				MetadataUtils.parseMetadata(item));

		} catch (ParseException e) {
			// Only a ParseException is logged and wrapped; any other exception propagates
			// unchanged.
			Loggers.AUTHZ_STORE_LOG.error("[AS0291] Invalid access token authorization: {}", authzJSON);
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
