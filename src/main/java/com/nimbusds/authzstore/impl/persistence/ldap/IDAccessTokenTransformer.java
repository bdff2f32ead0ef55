/*
 * Stores identifier-based access tokens as LDAP entries named by the token value, and reads them
 * back. On write, the token authorization goes through JSON into an authorization record. That
 * record is turned into attributes by AuthorizationLDAPEntryComposer and pruned to
 * LDAP_ATTRIBUTES. Object classes, the token value, other top-level parameters, the certificate
 * confirmation, and the issue date and lifetime from the Infinispan metadata are then added. On
 * read, the record is parsed and the token authorization rebuilt, with issue time, expiration time
 * and cache metadata derived from the stored attributes. No attribute is modifiable and every
 * write tries an LDAP add first.
 */
package com.nimbusds.authzstore.impl.persistence.ldap;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.impl.AccessTokenAuthorizationSupport;
import com.nimbusds.authzstore.impl.AccessTokenKey;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntry;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntryTransformer;
import com.nimbusds.infinispan.persistence.ldap.LDAPWriteStrategy;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ReadOnlyEntry;
import com.unboundid.util.StaticUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.infinispan.metadata.InternalMetadata;
import org.infinispan.persistence.spi.PersistenceException;

/**
 * Transforms {@code AccessTokenKey} and {@code AccessTokenAuthorization}
 * records to and from LDAP entries.
 *
 * <ul>
 *     <li>Supports {@link LDAPWriteStrategy#TRY_LDAP_ADD_FIRST}.
 * </ul>
 */
@ThreadSafe
public class IDAccessTokenTransformer implements LDAPEntryTransformer<AccessTokenKey, AccessTokenAuthorization> {


	/**
	 * The mandatory, optional and modifiable LDAP attributes.
	 */
	public static final Set<String> LDAP_ATTRIBUTES = Set.of("authzSubject",
		"authzActor",
		"authzClientID",
		"authzScopeValue",
		"authzAccessTokenLifetime",
		"authzAccessTokenSubjectType",
		"authzIssuer",
		"authzAudience",
		"oidcClaimName",
		"oidcClaimsLocales",
		"oidcClaimsData",
		"oidcPresetUserInfoClaims",
		"authzData",
		"authzAccessToken",
		"authzAccessTokenIssueDate",
		"authzOtherTopLevelParams",
		"authzCnf"
	);


	/**
	 * The LDAP object classes.
	 */
	public static final String[] LDAP_OBJECT_CLASSES = {
		"top",
		"oauth2IdAccessToken",
		"oidcIdAccessToken"
	};


	/**
	 * The access / ID token LDAP attribute.
	 */
	public static final String LDAP_ATTRIBUTE_TOKEN = "authzAccessToken";


	/**
	 * The access / ID token issue date LDAP attribute (optional).
	 */
	public static final String LDAP_ATTRIBUTE_TOKEN_ISSUE_DATE = "authzAccessTokenIssueDate";


	/**
	 * The access / ID token other (custom) top-level parameters
	 * attribute (optional). Intended for storing any (non-standard)
	 * top-level parameters which may be semantically associated with
	 * the token (the attribute contains JSON object as string).
	 */
	public static final String LDAP_ATTRIBUTE_OTHER_TOP_LEVEL_PARAMS = "authzOtherTopLevelParams";


	/**
	 * The access / ID token X.509 certificate confirmation attribute
	 * (optional).
	 */
	public static final String LDAP_ATTRIBUTE_CNF = "authzCnf";


	@Override
	public Set<String> getModifiableAttributes() {

		// Declaring no modifiable attribute matches the add-first strategy that toLDAPEntry always
		// returns.
		return Collections.emptySet(); // No modifications!
	}


	@Override
	public boolean includesAttributesWithOptions() {

		return false;
	}


	@Override
	public RDN resolveRDN(final AccessTokenKey key) {

		// Single-valued RDN taken from the token identifier, e.g. authzAccessToken=abc;
		// toLDAPEntry also writes the same value as an attribute, and toInfinispanEntry reads the
		// key from that attribute.
		return new RDN("authzAccessToken", key.getIdentifier().getValue());
	}


	/**
	 * Keeps, in input order, only attributes whose name is in LDAP_ATTRIBUTES, with case-sensitive
	 * matching. It drops authzAccessTokenLifetime because toLDAPEntry adds the lifetime again from
	 * the metadata lifespan.
	 */
	private static Collection<Attribute> prune(final Collection<Attribute> attrs) {

		final Collection<Attribute> out = new LinkedList<>();

		for (Attribute a: attrs) {
			if (! LDAP_ATTRIBUTES.contains(a.getName())) {
				continue;
			}

			if ("authzAccessTokenLifetime".equals(a.getName())) {
				continue; // remove, same as expiration time
			}

			out.add(a);
		}

		return out;
	}


	@Override
	public LDAPEntry toLDAPEntry(final DN baseDN, final InfinispanEntry<AccessTokenKey, AccessTokenAuthorization> infinispanEntry) {

		DN entryDN = new DN(resolveRDN(infinispanEntry.getKey()), baseDN);

		AccessTokenAuthorization tokenAuthz = infinispanEntry.getValue();

		// First convert to authz record
		AuthorizationRecord authzRecord;
		try {
			// The round trip through JSON turns the token authorization into the record type the
			// composer accepts; a ParseException is rethrown as a PersistenceException.
			authzRecord = ModifiableAuthorizationRecord.parse(AccessTokenAuthorizationSupport.toJSONObject(tokenAuthz));
		} catch (ParseException e) {
			throw new PersistenceException(e.getMessage(), e);
		}

		Collection<Attribute> attrs = AuthorizationLDAPEntryComposer.toLDAPAttributes(authzRecord);

		// Prune
		attrs = prune(attrs);

		// prune returns a new LinkedList, so attributes can be appended. objectClass is not in
		// LDAP_ATTRIBUTES, so it is added only after pruning.
		attrs.add(new Attribute("objectClass", LDAP_OBJECT_CLASSES));

		attrs.add(new Attribute(LDAP_ATTRIBUTE_TOKEN, infinispanEntry.getKey().getIdentifier().getValue()));

		// Save any non-standard top-level parameters
		if (MapUtils.isNotEmpty(tokenAuthz.getOtherTopLevelParameters())) {
			// Only a non-empty parameter map is written, as one JSON object string; with no
			// attribute, toInfinispanEntry restores nothing.
			attrs.add(new Attribute(LDAP_ATTRIBUTE_OTHER_TOP_LEVEL_PARAMS, new JSONObject(tokenAuthz.getOtherTopLevelParameters()).toJSONString()));
		}

		// Save any X.509 certificate confirmation
		if (tokenAuthz.getClientCertificateConfirmation() != null) {
			// Stores the JSON object value of the cnf claim, which toInfinispanEntry parses back
			// with parseFromConfirmationJSONObject.
			attrs.add(new Attribute(LDAP_ATTRIBUTE_CNF, tokenAuthz.getClientCertificateConfirmation().toJWTClaim().getValue().toJSONString()));
		}

		InternalMetadata meta = infinispanEntry.getMetadata();

		if (meta != null) {
			// In Infinispan metadata, -1 marks an unset created time or lifespan, so such values
			// are not written.
			if (meta.created() > -1L) {
				attrs.add(new Attribute(LDAP_ATTRIBUTE_TOKEN_ISSUE_DATE, StaticUtils.encodeGeneralizedTime(meta.created())));
			}

			if (meta.lifespan() > -1L) {
				// The lifespan in milliseconds is truncated to whole seconds: 90500 ms is stored
				// as 90, and reading it back gives a lifespan of 90000 ms.
				attrs.add(new Attribute("authzAccessTokenLifetime", "" + TimeUnit.MILLISECONDS.toSeconds(meta.lifespan())));
			}
		}

		// The strategy is always add first, whatever the metadata holds.
		return new LDAPEntry(new ReadOnlyEntry(entryDN, attrs), LDAPWriteStrategy.TRY_LDAP_ADD_FIRST);
	}


	@Override
	public InfinispanEntry<AccessTokenKey, AccessTokenAuthorization> toInfinispanEntry(final LDAPEntry ldapEntry) {

		// The key is read from the authzAccessToken attribute rather than from the DN.
		AccessTokenKey key = new AccessTokenKey(new Identifier(ldapEntry.getEntry().getAttributeValue(LDAP_ATTRIBUTE_TOKEN)), null);

		ModifiableAuthorizationRecord authzRec = new ModifiableAuthorizationRecord(AuthorizationRecordParser.parse(ldapEntry.getEntry()));
		// The encoding is set before the JSON conversion so that the rebuilt authorization carries
		// the IDENTIFIER encoding.
		authzRec.setAccessTokenEncoding(TokenEncoding.IDENTIFIER);

		MutableAccessTokenAuthorization tokenAuthz;
		try {
			tokenAuthz = new MutableAccessTokenAuthorization(AccessTokenAuthorizationSupport.parse(authzRec.toJSONObject()));
		} catch (ParseException e) {
			throw new PersistenceException(e.getMessage(), e);
		}

		// Set issue time
		if (ldapEntry.getEntry().hasAttribute(LDAP_ATTRIBUTE_TOKEN_ISSUE_DATE)) {
			// The generalized-time attribute becomes the issue time, which the expiration and the
			// metadata below depend on.
			tokenAuthz.withIssueTime(ldapEntry.getEntry().getAttributeValueAsDate(LDAP_ATTRIBUTE_TOKEN_ISSUE_DATE).toInstant());
		}

		// Set expiration time
		long atl = authzRec.getAccessTokenLifetime().orElse(0L);
		// Expiration is set only when both the issue time and a positive lifetime are known:
		// issued at 10:00:00 with a lifetime of 3600 gives 11:00:00. A missing lifetime counts as
		// 0 and leaves no expiration.
		if (tokenAuthz.getIssueTime() != null && atl > 0) {
			tokenAuthz.withExpirationTime(tokenAuthz.getIssueTime().plusSeconds(atl));
		}

		// Restore any non-standard top-level parameters
		String ldapAttrValue = ldapEntry.getEntry().getAttributeValue(LDAP_ATTRIBUTE_OTHER_TOP_LEVEL_PARAMS);
		if (ldapAttrValue != null) {
			try {
				// Invalid JSON stops the load with a PersistenceException instead of dropping the
				// parameters.
				tokenAuthz.withOtherTopLevelParameters(JSONObjectUtils.parse(ldapAttrValue));
			} catch (ParseException e) {
				throw new PersistenceException(e.getMessage(), e);
			}
		}

		// Restore any X.509 certificate confirmation
		ldapAttrValue = ldapEntry.getEntry().getAttributeValue(LDAP_ATTRIBUTE_CNF);
		if (ldapAttrValue != null) {
			try {
				// A bad confirmation value also stops the load with a PersistenceException.
				tokenAuthz.withClientCertificateConfirmation(X509CertificateConfirmation.parseFromConfirmationJSONObject(JSONObjectUtils.parse(ldapAttrValue)));
			} catch (ParseException e) {
				throw new PersistenceException(e.getMessage(), e);
			}
		}

		// Mirrors the write path: created comes from the issue time and lifespan is the lifetime
		// in seconds times 1000, e.g. 3600 s gives 3600000 ms. Each field is left unset when its
		// source is absent.
		InternalMetadataBuilder metadataBuilder = new InternalMetadataBuilder();
		if (tokenAuthz.getIssueTime() != null) {
			metadataBuilder = metadataBuilder.created(tokenAuthz.getIssueTime().toEpochMilli());
		}
		if (atl > 0) {
			metadataBuilder = metadataBuilder.lifespan(atl * 1_000L);
		}

		return new InfinispanEntry<>(key, tokenAuthz, metadataBuilder.build());
	}
}
