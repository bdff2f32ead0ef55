/*
 * Converts pending authorisations between Infinispan cache entries and DynamoDB items in the
 * "pending_codes" table, in both directions. resolvePrimaryKey is the single source of the key:
 * the encoded code-and-grant-type string becomes the "code" hash key, and a tenant ID, if the key
 * has one, becomes the "tid" range key. toItem writes that key, the authorisation JSON under
 * "authz" and the entry metadata, and toInfinispanEntry rebuilds all three. Whether the tenant is
 * read back depends on isMultiTenant, so items must be read under the same setting they were
 * written with.
 */
package com.nimbusds.authzstore.impl.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ReadOnlyAuthorization;
import com.nimbusds.authzstore.impl.AuthorizationCodeKey;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.MetadataUtils;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.Pair;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.tenants.manager.TID;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * DynamoDB transformer for pending authorisations (typically authorisation
 * codes).
 */
@ThreadSafe
public class PendingAuthorizationCodeTransformer
	extends AbstractTransformerWithTTL
	implements DynamoDBItemTransformer<AuthorizationCodeKey, ReadOnlyAuthorization> {
	

	@Override
	public String getTableName() {
		return "pending_codes";
	}
	
	
	@Override
	public String getHashKeyAttributeName() {
		return "code";
	}
	
	
	@Override
	public String getRangeKeyAttributeName() {
		// A null range key name tells the caller the table has a hash key alone.
		return isMultiTenant ? "tid" : null;
	}
	
	
	@Override
	public String getTTLAttributeName() {
		return "ttl";
	}
	
	
	@Override
	public String resolveHashKey(final AuthorizationCodeKey key) {
		// Delegating keeps this hash key identical to the one toItem writes.
		return resolvePrimaryKey(key).hashKeyValue();
	}
	
	
	@Override
	public PrimaryKeyValue resolvePrimaryKey(final AuthorizationCodeKey key) {
		
		// The range key value is null when the key has no tenant ID, and toItem relies on that
		// null to pick the single-attribute primary key.
		return new PrimaryKeyValue(
			key.getEncodedCodeKeyAndGrantType(),
			key.getTenantID() != null ? key.getTenantID().getValue() : null);
	}
	
	
	@Override
	public Item toItem(final InfinispanEntry<AuthorizationCodeKey, ReadOnlyAuthorization> infinispanEntry) {
		
		PrimaryKeyValue pk = resolvePrimaryKey(infinispanEntry.getKey());
		
		Item item = new Item();
		
		// The branch follows whether this particular key has a tenant ID, not the isMultiTenant
		// flag.
		if (pk.rangeKeyValue() != null) {
			// Multi-tenant
			item = item.withPrimaryKey(
				getHashKeyAttributeName(), pk.hashKeyValue(),
				getRangeKeyAttributeName(), pk.rangeKeyValue());
		} else {
			// Single-tenant
			item = item.withPrimaryKey(getHashKeyAttributeName(), pk.hashKeyValue());
		}
		
		item = item.withJSON("authz", infinispanEntry.getValue().toJSONString());
		
		MetadataUtils.addMetadata(item, infinispanEntry.getMetadata(), ttlEnabled);
		
		return item;
	}
	
	
	@Override
	public InfinispanEntry<AuthorizationCodeKey, ReadOnlyAuthorization> toInfinispanEntry(final Item item) {
		
		try {
			// Splits the stored hash key back into code key and grant type, undoing
			// getEncodedCodeKeyAndGrantType.
			Pair<Base64URL, GrantType> pair = AuthorizationCodeKey.decodeCodeKeyAndGrantType(item.getString(getHashKeyAttributeName()));
			
			Base64URL codeKey = pair.getLeft();
			
			GrantType grantType = pair.getRight();
			
			// The range key is read only in multi-tenant mode; otherwise the rebuilt key has a
			// null tenant.
			TID tenantID = isMultiTenant ?
				new TID(item.getString(getRangeKeyAttributeName())) : null;
			
			String authzJSON = item.getJSON("authz");
			
			return new InfinispanEntry<>(
				new AuthorizationCodeKey(codeKey, grantType, tenantID),
				Authorization.parse(authzJSON),
				MetadataUtils.parseMetadata(item)
			);
			
		} catch (Exception e) {
			
			// Any failure in decoding, tenant parsing or JSON parsing logs the whole item and is
			// rethrown as PersistenceException with the original cause.
			Loggers.AUTHZ_STORE_LOG.error("[AS0290] Couldn't parse pending authorization: {}", item);
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
