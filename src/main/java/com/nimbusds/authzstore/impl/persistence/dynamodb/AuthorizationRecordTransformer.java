package com.nimbusds.authzstore.impl.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.authzstore.codecs.CodecException;
import com.nimbusds.authzstore.codecs.IdentifierRefreshTokenCodec;
import com.nimbusds.authzstore.codecs.LegacyRefreshTokenCodec;
import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.tenants.manager.TID;

import java.time.Instant;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * Authorization record DynamoDB transformer.
 *
 * <ul>
 *     <li>{@link ReadOnlyAuthorizationRecord#getSubject()} maps to
 *         {@code sub}
 *     <li>{@link ReadOnlyAuthorizationRecord#getActor()} maps to
 *         {@code act}
 *     <li>{@link ReadOnlyAuthorizationRecord#getScope()} maps to
 *         {@code scp}
 *     <li>{@link ReadOnlyAuthorizationRecord#getSavedScope()} maps to
 *         {@code scs}
 *     <li>{@link ReadOnlyAuthorizationRecord#getClientID()} maps to
 *         {@code cid}
 *     <li>{@link ReadOnlyAuthorizationRecord#issuesRefreshToken()} maps
 *         to {@code irt}
 *     <li>{@link ReadOnlyAuthorizationRecord#getRefreshToken()} maps to
 *         {@code rts}.
 *     <li>{@link ReadOnlyAuthorizationRecord#getRefreshTokenIssueDate()}
 *         maps to {@code rti}.
 *     <li>{@link ReadOnlyAuthorizationRecord#getRefreshTokenLifetime()}
 *         maps to {@code rtl}.
 *     <li>{@link ReadOnlyAuthorizationRecord#getRefreshTokenMaxIdleTime()}
 *         maps to {@code rtm}.
 *     <li>{@link ReadOnlyAuthorizationRecord#rotatesRefreshToken()} maps
 *         to {@code rtr}.
 *     <li>{@link ReadOnlyAuthorizationRecord#allowsIDTokenRefresh()} maps
 *         to {@code idr}.
 *     <li>{@link ReadOnlyAuthorizationRecord#getAccessTokenLifetime()}
 *         maps to {@code atl}.
 *     <li>{@link ReadOnlyAuthorizationRecord#issuesEncryptedAccessToken()}
 *         maps to {@code atc}.
 *     <li>{@link ReadOnlyAuthorizationRecord#getAccessTokenEncoding()}
 *         maps to {@code ate}.
 *     <li>{@link ReadOnlyAuthorizationRecord#getAccessTokenSubjectType()}
 *         maps to {@code ats}.
 *     <li>{@link ReadOnlyAuthorizationRecord#getIssuer()} maps to
 *         {@code iss}.
 *     <li>{@link ReadOnlyAuthorizationRecord#getAudienceList()} maps to
 *         {@code aud}.
 *     <li>{@link ReadOnlyAuthorizationRecord#getClaimNames()} maps to
 *         {@code clm}.
 *     <li>{@link ReadOnlyAuthorizationRecord#getSavedClaimNames()} maps
 *         to {@code cls}.
 *     <li>{@link ReadOnlyAuthorizationRecord#getClaimsLocales()} maps to
 *         {@code cll}.
 *     <li>{@link ReadOnlyAuthorizationRecord#getClaimsData()} maps to
 *         {@code cld}.
 *     <li>{@link ReadOnlyAuthorizationRecord#getPresetUserInfoClaims()}
 *         maps to {@code uip}.
 *     <li>{@link ReadOnlyAuthorizationRecord#getData()} maps to
 *         {@code dat}.
 *     <li>{@link ReadOnlyAuthorizationRecord#getIssueDate()} maps to
 *         {@code iat}.
 *     <li>{@link ReadOnlyAuthorizationRecord#getUpdateDate()} maps to
 *         {@code uat}.
 * </ul>
 */
@ThreadSafe
public class AuthorizationRecordTransformer
	extends AbstractTransformer
	implements DynamoDBItemTransformer<AuthorizationKey, AuthorizationRecord> {


	@Override
	public String getTableName() {

		return "long_lived_authorizations";
	}


	@Override
	public String getHashKeyAttributeName() {

		return "k";
	}


	@Override
	public String getRangeKeyAttributeName() {

		if (isMultiTenant) {
			return "tid";
		}
		return null;
	}


	@Override
	public String resolveHashKey(final AuthorizationKey key) {

		return resolvePrimaryKey(key).hashKeyValue();
	}


	@Override
	public PrimaryKeyValue resolvePrimaryKey(final AuthorizationKey key) {

		if (isMultiTenant) {
			// In multi-tenant mode the tenant ID is stripped from the JSON hash key and stored
			// separately as the range key, so the same authorization for two tenants gets the same
			// hash key but distinct items.
			return new PrimaryKeyValue(key.withTenantID(null).toJSONString(), key.getTenantID().getValue());
		}
		// Single-tenant keys keep whatever the JSON form of the key holds; no range key is set.
		return new PrimaryKeyValue(key.toJSONString(), null);
	}


	private static Item toItem(final AuthorizationRecord ar) {

		Item item = BaseAuthorizationTransformer.toItem(ar);

		// Only the secret part of the refresh token is stored under rts; subject, actor and client
		// ID are already in the item and are used to rebuild the token on load.
		if (ar.getRefreshToken() != null) {
			try {
				item.withString("rts", IdentifierRefreshTokenCodec.decodeSecret(ar.getRefreshToken()).getValue());
			} catch (CodecException e) {
				// A token that the identifier codec can't decode aborts the whole write rather
				// than storing the item without rts.
				throw new PersistenceException("Invalid refresh token encoding: " + e.getMessage());
			}
		}
		if (ar.getRefreshTokenIssueDate() != null) {
			// Stored as whole epoch seconds, so sub-second precision is lost on a round trip.
			item.withLong("rti", ar.getRefreshTokenIssueDate().getEpochSecond());
		}
		if (ar.getUpdateDate() != null) {
			item.withLong("uat", ar.getUpdateDate().getEpochSecond());
		}
		return item;
	}


	@Override
	public Item toItem(final InfinispanEntry<AuthorizationKey, AuthorizationRecord> infinispanEntry) {

		PrimaryKeyValue pk = resolvePrimaryKey(infinispanEntry.getKey());

		AuthorizationRecord ar = infinispanEntry.getValue();

		Item item = toItem(ar);

		// The range key attribute is written only in multi-tenant mode, matching
		// getRangeKeyAttributeName returning null otherwise.
		if (isMultiTenant) {
			return item.withPrimaryKey(
				getHashKeyAttributeName(), pk.hashKeyValue(),
				getRangeKeyAttributeName(), pk.rangeKeyValue());
		}

		return item.withPrimaryKey(
			getHashKeyAttributeName(), pk.hashKeyValue());
	}


	private static AuthorizationRecord toAuthorizationRecord(final Item item) throws ParseException {

		ReadOnlyBaseAuthorization baseAuthz = BaseAuthorizationTransformer.toBaseAuthorization(item);

		ModifiableAuthorizationRecord ar = new ModifiableAuthorizationRecord(baseAuthz);

		try {
			// Every record loaded from this table is marked long-lived, regardless of item
			// content.
			ar.setLongLived(true);

			if (item.hasAttribute("rts")) {
				// The rebuilt token uses the legacy codec with subject, actor and client ID read
				// back from the item, so those must be parsed before this step.
				ar.setRefreshToken(
					LegacyRefreshTokenCodec.encodeRefreshToken(
						ar.getSubject(),
						ar.getActor(),
						ar.getClientID(),
						new Secret(item.getString("rts")))
				);
			}

			if (item.hasAttribute("rti")) {
				ar.setRefreshTokenIssueDate(Instant.ofEpochSecond(item.getLong("rti")));
			}

			if (item.hasAttribute("uat")) {
				ar.setUpdateDate(Instant.ofEpochSecond(item.getLong("uat")));
			}

		} catch (Exception e) {
			// Any failure while restoring the record-specific fields, including a malformed rts
			// secret, surfaces as a ParseException.
			throw new ParseException(e.getMessage(), e);
		}

		return ar;
	}


	@Override
	public InfinispanEntry<AuthorizationKey, AuthorizationRecord> toInfinispanEntry(final Item item) {

		try {
			// A missing tid in multi-tenant mode fails here and is handled by the catch below like
			// any other parse error.
			TID tenantID = isMultiTenant ? new TID(item.getString("tid")) : null;

			return new InfinispanEntry<>(
				AuthorizationKey.parse(item.getString(getHashKeyAttributeName())).withTenantID(tenantID),
				toAuthorizationRecord(item),
				null);

		} catch (Exception e) {
			// The item map is logged for diagnosis; rts is removed first so the refresh token
			// secret never reaches the log.
			Map<String, Object> loggedAttributes = item != null ? item.asMap() : null;
			if (loggedAttributes != null) {
				// Keep the refresh token secret out of the log
				loggedAttributes.remove("rts");
			}
			Loggers.AUTHZ_STORE_LOG.error("[AS0292] Couldn't parse authorization record: {}", loggedAttributes);
			// Parse failures are rethrown as the Infinispan persistence exception after logging.
			throw new PersistenceException(e.getMessage(), e);
		}
	}
}
