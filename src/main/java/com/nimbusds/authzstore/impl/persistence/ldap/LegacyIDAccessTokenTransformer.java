/*
 * Deprecated transformer that keys LDAP entries by the raw token string and stores the
 * authorization record directly. Writing composes attributes from the record, prunes them to
 * LDAP_ATTRIBUTES, and adds object classes, the token value, and the issue date and lifetime from
 * the Infinispan metadata, always with an add-first strategy. Reading parses the record back,
 * restores the created time and lifespan into new metadata, and marks the token encoding as
 * identifier. Unlike IDAccessTokenTransformer, its attribute set has no subject type, claims data,
 * other top-level parameters or certificate confirmation, so pruning drops them.
 */
package com.nimbusds.authzstore.impl.persistence.ldap;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.InternalMetadataBuilder;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntry;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntryTransformer;
import com.nimbusds.infinispan.persistence.ldap.LDAPWriteStrategy;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ReadOnlyEntry;
import com.unboundid.util.StaticUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.metadata.InternalMetadata;

/**
 * Transforms ID access token keys and authorization records to and from
 * LDAP.
 *
 * @deprecated In favour of {@code AccessTokenKey} and
 *             {@code AccessTokenAuthorization}
 */
@ThreadSafe
@Deprecated
public class LegacyIDAccessTokenTransformer implements LDAPEntryTransformer<String, AuthorizationRecord> {

	
	/**
	 * The mandatory, optional and modifiable LDAP attributes.
	 */
	public static final Set<String> LDAP_ATTRIBUTES;


	static {
		// A LinkedHashSet keeps insertion order, and the unmodifiable wrapper stops callers from
		// changing the public constant.
		Set<String> set = new LinkedHashSet<>();
		set.add("authzSubject");
		set.add("authzActor");
		set.add("authzClientID");
		set.add("authzScopeValue");
		set.add("authzAccessTokenLifetime");
		set.add("authzIssuer");
		set.add("authzAudience");
		set.add("oidcClaimName");
		set.add("oidcClaimsLocales");
		set.add("oidcPresetUserInfoClaims");
		set.add("authzData");
		set.add("authzAccessToken");
		set.add("authzAccessTokenIssueDate");

		LDAP_ATTRIBUTES = Collections.unmodifiableSet(set);
	}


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
	public RDN resolveRDN(final String key) {

		// The key string is used directly as the RDN value, e.g. authzAccessToken=abc.
		return new RDN("authzAccessToken", key);
	}


	/**
	 * Keeps only attributes named in LDAP_ATTRIBUTES, with exact-case matching. It drops the
	 * lifetime attribute because toLDAPEntry adds it again from the metadata lifespan.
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
	public LDAPEntry toLDAPEntry(final DN baseDN, final InfinispanEntry<String, AuthorizationRecord> infinispanEntry) {

		DN entryDN = new DN(resolveRDN(infinispanEntry.getKey()), baseDN);

		Collection<Attribute> attrs = AuthorizationLDAPEntryComposer.toLDAPAttributes(infinispanEntry.getValue());

		// Prune
		attrs = prune(attrs);

		// objectClass is not in LDAP_ATTRIBUTES, so it is appended to the mutable list from prune
		// only after pruning.
		attrs.add(new Attribute("objectClass", LDAP_OBJECT_CLASSES));

		attrs.add(new Attribute(LDAP_ATTRIBUTE_TOKEN, infinispanEntry.getKey()));

		InternalMetadata meta = infinispanEntry.getMetadata();

		// -1 marks an unset value. The lifespan is truncated to whole seconds, so 1500 ms is
		// stored as 1.
		if (meta != null) {
			if (meta.created() > -1L) {
				attrs.add(new Attribute(LDAP_ATTRIBUTE_TOKEN_ISSUE_DATE, StaticUtils.encodeGeneralizedTime(meta.created())));
			}

			if (meta.lifespan() > -1L) {
				attrs.add(new Attribute("authzAccessTokenLifetime", "" + TimeUnit.MILLISECONDS.toSeconds(meta.lifespan())));
			}
		}

		return new LDAPEntry(new ReadOnlyEntry(entryDN, attrs), LDAPWriteStrategy.TRY_LDAP_ADD_FIRST);
	}


	@Override
	public InfinispanEntry<String, AuthorizationRecord> toInfinispanEntry(final LDAPEntry ldapEntry) {

		// The key is read from the token attribute, not from the DN.
		String key = ldapEntry.getEntry().getAttributeValue(LDAP_ATTRIBUTE_TOKEN);

		ModifiableAuthorizationRecord authzRec = new ModifiableAuthorizationRecord(AuthorizationRecordParser.parse(ldapEntry.getEntry()));

		InternalMetadataBuilder metadataBuilder = new InternalMetadataBuilder();
		if (ldapEntry.getEntry().hasAttribute("authzAccessTokenIssueDate")) {
			// The stored generalized time becomes the created time in epoch milliseconds.
			metadataBuilder = metadataBuilder.created(ldapEntry.getEntry().getAttributeValueAsDate("authzAccessTokenIssueDate").toInstant().toEpochMilli());
		}
		// A lifetime in seconds becomes a lifespan in milliseconds, e.g. 600 gives 600000; a
		// lifetime that is zero or absent leaves the lifespan unset.
		if (authzRec.getAccessTokenLifetime().orElse(0L) > 0) {
			metadataBuilder = metadataBuilder.lifespan(authzRec.getAccessTokenLifetime().get() * 1_000L);
		}

		// Set token encoding on load
		authzRec.setAccessTokenEncoding(TokenEncoding.IDENTIFIER);

		// Metadata built with neither field set is still attached.
		return new InfinispanEntry<>(key, authzRec, metadataBuilder.build());
	}
}
