package com.nimbusds.authzstore.impl.persistence.ldap;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.codecs.CodecException;
import com.nimbusds.authzstore.codecs.IdentifierRefreshTokenCodec;
import com.nimbusds.authzstore.impl.Utils;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.util.StaticUtils;

import java.time.Instant;
import java.util.Collection;
import java.util.LinkedList;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.persistence.spi.PersistenceException;

/**
 * Utility class for composing modifiable authorisation records in remote LDAP
 * form.
 */
@ThreadSafe
/* package-private */ class AuthorizationLDAPEntryComposer {
	
	
	/**
	 * Creates an LDAP attribute for the specified name and value.
	 *
	 * @param name  The attribute name. May be {@code null}.
	 * @param value The attribute value. May be {@code null}.
	 *
	 * @return The LDAP attribute, {@code null} if not created.
	 */
	@Nullable
	static Attribute createAttr(@Nullable final String name, @Nullable final String value) {
		if (name == null || value == null) {
			return null;
		}
		return new Attribute(name, value);
	}
	
	
	/**
	 * Creates an LDAP attribute for the specified name and Boolean value.
	 *
	 * @param name  The attribute name. May be {@code null}.
	 * @param value The attribute value. May be {@code null}.
	 *
	 * @return The LDAP attribute, {@code null} if not created.
	 */
	@Nullable
	static Attribute createAttr(@Nullable final String name, @Nullable final Boolean value) {
		if (name == null || value == null) {
			return null;
		}
		// LDAP Boolean syntax expects upper case, so true is written as "TRUE".
		return new Attribute(name, value.toString().toUpperCase());
	}
	
	
	/**
	 * Creates an LDAP attribute for the specified name and long value.
	 *
	 * @param name  The attribute name. May be {@code null}.
	 * @param value The attribute value. Not created unless positive.
	 *
	 * @return The LDAP attribute, {@code null} if not created.
	 */
	@Nullable
	static Attribute createAttr(@Nullable final String name, final long value) {
		// Zero and negative values are treated as unset and produce no attribute.
		if (name == null || value <= 0) {
			return null;
		}
		return new Attribute(name, Long.toString(value));
	}
	
	
	/**
	 * Creates an LDAP attribute for the specified name and collection of
	 * values. The individual values of the collection will be converted to
	 * strings.
	 *
	 * @param name  The attribute name. May be {@code null}.
	 * @param value The attribute values. May be {@code null}.
	 *
	 * @return The LDAP attribute, {@code null} if not created.
	 */
	@Nullable
	static Attribute createAttr(@Nullable final String name, @Nullable final Collection<?> value) {
		if (name == null || CollectionUtils.isEmpty(value)) {
			return null;
		}
		String[] stringValues = Utils.collectionToStringArray(value);
		// The collection may hold values that don't convert to strings, so an empty result still
		// yields no attribute.
		if (stringValues.length > 0) {
			return new Attribute(name, stringValues);
		} else {
			return null;
		}
	}
	
	
	/**
	 * Creates an LDAP attribute for the specified name and refresh token.
	 * 
	 * @param name         The attribute name. May be {@code null}.
	 * @param refreshToken The refresh token. May be {@code null}.
	 *
	 * @return The LDAP attribute, {@code null} if not created.
	 */
	@Nullable
	static Attribute createAttr(@Nullable final String name, @Nullable final RefreshToken refreshToken) {
	
		if (name == null || refreshToken == null) {
			return null;
		}
		
		Secret secret;
		
		try {
			// Only the secret part of the refresh token is stored. An encoding that can't be
			// decoded aborts composing the whole entry.
			secret = IdentifierRefreshTokenCodec.decodeSecret(refreshToken);
		} catch (CodecException e) {
			throw new PersistenceException("Bad refresh token encoding: " + e.getMessage());
		}
		
		return new Attribute(name, secret.getValue());
	}
	
	
	/**
	 * Creates an LDAP attribute for the specified name and generalised
	 * time value.
	 *
	 * @param name  The attribute name. May be {@code null}.
	 * @param value The attribute value. May be {@code null}.
	 *
	 * @return The LDAP attribute, {@code null} if not created.
	 */
	@Nullable
	static Attribute createAttr(@Nullable final String name, @Nullable final Instant value) {
		if (name == null || value == null) {
			return null;
		}
		// Written as LDAP generalised time with millisecond precision.
		return new Attribute(name, StaticUtils.encodeGeneralizedTime(value.toEpochMilli()));
	}
	
	
	/**
	 * Creates the LDAP attributes corresponding to a modifiable
	 * authorisation record.
	 *
	 * @param authz The authorisation record. Its subject and client ID
	 *              must be set.
	 *
	 * @return The LDAP attributes.
	 */
	static Collection<Attribute> toLDAPAttributes(final AuthorizationRecord authz) {
		
		// This list drops null adds, so each optional createAttr result can be added without a
		// null check.
		Collection<Attribute> attrs = new LinkedList<Attribute>() {
			@Override
			public boolean add(final Attribute a) {
				if (a != null) {
					return super.add(a);
				}
				return false;
			}
		};
		
		// Mandatory object class attributes
		attrs.add(new Attribute("objectClass", AuthorizationRecordLDAPAttributes.OBJECT_CLASSES));
		
		// Mandatory authorisation record core attributes
		attrs.add(createAttr("authzSubject", authz.getSubject().getValue()));
		// Subject and client ID are dereferenced directly, so a record without them fails with a
		// NullPointerException.
		attrs.add(createAttr("authzClientID", authz.getClientID().getValue()));
		
		// A null or empty scope adds nothing.
		attrs.add(createAttr("authzScopeValue", authz.getScope()));
		
		if (authz.getActor() != null) {
			attrs.add(createAttr("authzActor", authz.getActor().getSubject().getValue()));
		}
		
		// Both the flag and the token secret are written only when refresh tokens are issued. A
		// false flag is never stored and is left to the reader's default.
		if (authz.issuesRefreshToken()) {
		
			attrs.add(createAttr("authzIssueRefreshToken", authz.issuesRefreshToken()));
			
			// Refresh token
			attrs.add(createAttr(AuthorizationRecordLDAPAttributes.RTS.get(0), authz.getRefreshToken()));
		}
		
		// A lifetime of zero or less is treated as unset and not stored.
		attrs.add(createAttr("authzRefreshTokenLifetime", authz.getRefreshTokenLifetime().orElse(-1L)));
		attrs.add(createAttr("authzRefreshTokenIssueDate", authz.getRefreshTokenIssueDate()));
		
		attrs.add(createAttr("authzSavedScopeValue", authz.getSavedScope()));
		
		// Access token attributes
		attrs.add(createAttr("authzAccessTokenLifetime", authz.getAccessTokenLifetime().orElse(0L)));
		// Only non-default settings are stored: identifier encoding, encryption enabled and
		// pairwise subject type. Other values are omitted, so reading them back gives the
		// defaults.
		if (TokenEncoding.IDENTIFIER.equals(authz.getAccessTokenEncoding())) {
			attrs.add(createAttr("authzAccessTokenEncoding", authz.getAccessTokenEncoding().name()));
		}
		if (authz.issuesEncryptedAccessToken()) {
			attrs.add(createAttr("authzAccessTokenEncrypt", authz.issuesEncryptedAccessToken()));
		}
		if (SubjectType.PAIRWISE.equals(authz.getAccessTokenSubjectType())) {
			attrs.add(createAttr("authzAccessTokenSubjectType", authz.getAccessTokenSubjectType().name()));
		}
		attrs.add(createAttr("authzIssuer", Utils.encodeToString(authz.getIssuer())));
		attrs.add(createAttr("authzIssueDate", authz.getIssueDate()));
		attrs.add(createAttr("authzUpdateDate", authz.getUpdateDate()));
		attrs.add(createAttr("authzAudience", authz.getAudienceList()));
		attrs.add(createAttr("oidcClaimName", authz.getClaimNames()));
		
		attrs.add(createAttr("oidcSavedClaimName", authz.getSavedClaimNames()));
		
		// OIDC attributes
		attrs.add(createAttr("oidcClaimsLocales", Utils.encodeToString(authz.getClaimsLocales())));
		attrs.add(createAttr("oidcClaimsData", Utils.encodeToString(authz.getClaimsData())));
		attrs.add(createAttr("oidcPresetUserInfoClaims", Utils.encodeToString(authz.getPresetUserInfoClaims())));
		
		// Data
		attrs.add(createAttr("authzData", Utils.encodeToString(authz.getData())));
		
		// Copied into a plain list so callers don't receive the null-filtering subclass.
		return new LinkedList<>(attrs);
	}
	
	
	/**
	 * Private constructor.
	 */
	private AuthorizationLDAPEntryComposer() {
	
	}
}
