/*
 * Rebuilds an authorisation record from a read-only LDAP entry by reading each attribute named in
 * AuthorizationRecordLDAPAttributes and setting it on a ModifiableAuthorizationRecord. Subject and
 * client ID are required, and a missing one raises PersistenceException. All other attributes are
 * optional and left unset when absent, except the dates, which are set to null. An encoding or
 * subject type name that matches no enum constant also raises PersistenceException. Locale tags
 * and JSON values that fail to parse are dropped without error.
 */
package com.nimbusds.authzstore.impl.persistence.ldap;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.codecs.LegacyRefreshTokenCodec;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.unboundid.ldap.sdk.ReadOnlyEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * Authorisation record parser.
 */
@ThreadSafe
/* package-private */ class AuthorizationRecordParser {
	
	
	/**
	 * Parses an authorisation record from the specified LDAP entry.
	 *
	 * @param ldapEntry The LDAP entry. Must not be {@code null}.
	 *
	 * @return The authorisation record.
	 */
	public static AuthorizationRecord parse(final ReadOnlyEntry ldapEntry) {
		
		// Subject and client ID are read first because the record's constructor needs both, and an
		// absent value fails the whole parse.
		String value = ldapEntry.getAttributeValue(AuthorizationRecordLDAPAttributes.SUB);
		if (value == null) {
			throw new PersistenceException("Couldn't parse subject: Missing value for attribute " + AuthorizationRecordLDAPAttributes.SUB);
		}
		Subject subject = new Subject(value);
		
		value = ldapEntry.getAttributeValue(AuthorizationRecordLDAPAttributes.CID);
		if (value == null) {
			throw new PersistenceException("Couldn't parse client ID: Missing value for attribute " + AuthorizationRecordLDAPAttributes.CID);
		}
		ClientID clientID = new ClientID(value);
		
		ModifiableAuthorizationRecord authz = new ModifiableAuthorizationRecord(subject, clientID);
		
		value = ldapEntry.getAttributeValue(AuthorizationRecordLDAPAttributes.ACT);
		// The actor is also kept in a local variable because the refresh token rebuilt below
		// embeds it together with the subject and client ID; it stays null when the entry has no
		// actor.
		Actor actor = null;
		if (value != null) {
			actor = new Actor(new Subject(value));
			authz.setActor(actor);
		}
		
		// Every record read from an entry is marked long-lived; no attribute stores this flag.
		authz.setLongLived(true);
		
		// A present attribute always yields a scope, even an empty one when every value is blank,
		// since whitespace-only values are skipped.
		String[] values = ldapEntry.getAttributeValues(AuthorizationRecordLDAPAttributes.SCP);
		if (values != null) {
			Scope scope = new Scope();
			for (String scopeValue: values) {
				if (! scopeValue.trim().isEmpty()) {
					scope.add(scopeValue);
				}
			}
			authz.setScope(scope);
		}
		
		Boolean issueRefreshToken = ldapEntry.getAttributeValueAsBoolean(AuthorizationRecordLDAPAttributes.IRT);
		if (issueRefreshToken != null) {
			authz.setIssuesRefreshToken(issueRefreshToken);
		}
		
		// The first refresh token name is preferred and the second is read only when the first is
		// absent. The stored text is only the secret, so it is wrapped back into a full token with
		// subject, actor and client ID.
		value = ldapEntry.getAttributeValue(AuthorizationRecordLDAPAttributes.RTS.get(0));
		if (value == null) {
			// Try next attribute
			value = ldapEntry.getAttributeValue(AuthorizationRecordLDAPAttributes.RTS.get(1));
		}
		if (value != null) {
			authz.setRefreshToken(LegacyRefreshTokenCodec.encodeRefreshToken(subject, actor, clientID, new Secret(value)));
		}
		
		Long lifetime = ldapEntry.getAttributeValueAsLong(AuthorizationRecordLDAPAttributes.RTL);
		if (lifetime != null) {
			authz.setRefreshTokenLifetime(lifetime);
		}
		
		Date rti = ldapEntry.getAttributeValueAsDate(AuthorizationRecordLDAPAttributes.RTI);
		// A missing date sets the field to null rather than leaving it untouched; the two record
		// dates below behave the same way.
		authz.setRefreshTokenIssueDate(rti != null ? rti.toInstant() : null);
		
		lifetime = ldapEntry.getAttributeValueAsLong(AuthorizationRecordLDAPAttributes.ATL);
		if (lifetime != null) {
			authz.setAccessTokenLifetime(lifetime);
		}
		
		// The stored text must equal a TokenEncoding constant name exactly, such as IDENTIFIER;
		// any other text makes valueOf throw, and that failure is rethrown as
		// PersistenceException.
		if (ldapEntry.hasAttribute(AuthorizationRecordLDAPAttributes.ATE)) {
			try {
				authz.setAccessTokenEncoding(
					TokenEncoding.valueOf(
					ldapEntry.getAttributeValue(AuthorizationRecordLDAPAttributes.ATE)));
			} catch (Exception e) {
				throw new PersistenceException(e.getMessage(), e);
			}
		}
		
		Boolean encryptToken = ldapEntry.getAttributeValueAsBoolean(AuthorizationRecordLDAPAttributes.ATC);
		if (encryptToken != null) {
			authz.setIssuesEncryptedAccessToken(encryptToken);
		}
		
		if (ldapEntry.hasAttribute(AuthorizationRecordLDAPAttributes.ATS)) {
			try {
				authz.setAccessTokenSubjectType(
					SubjectType.valueOf(
					ldapEntry.getAttributeValue(AuthorizationRecordLDAPAttributes.ATS)));
			} catch (Exception e) {
				throw new PersistenceException(e.getMessage(), e);
			}
		}
		
		// Unlike the active scope, saved scope values are added without a blank check.
		values = ldapEntry.getAttributeValues(AuthorizationRecordLDAPAttributes.SCS);
		if (values != null) {
			Scope savedScope = new Scope();
			for (String scopeValue: values) {
				savedScope.add(new Scope.Value(scopeValue));
			}
			authz.setSavedScope(savedScope);
		}
		
		value = ldapEntry.getAttributeValue(AuthorizationRecordLDAPAttributes.ISS);
		if (value != null) {
			authz.setIssuer(new Issuer(value));
		}
		
		Date iat = ldapEntry.getAttributeValueAsDate(AuthorizationRecordLDAPAttributes.IAT);
		authz.setIssueDate(iat != null ? iat.toInstant() : null);
		
		Date uat = ldapEntry.getAttributeValueAsDate(AuthorizationRecordLDAPAttributes.UAT);
		authz.setUpdateDate(uat != null ? uat.toInstant() : null);
		
		values = ldapEntry.getAttributeValues(AuthorizationRecordLDAPAttributes.AUD);
		if (values != null) {
			List<Audience> audList = new ArrayList<>(values.length);
			for (String aud: values) {
				audList.add(new Audience(aud));
			}
			authz.setAudienceList(audList);
		}
		
		values = ldapEntry.getAttributeValues(AuthorizationRecordLDAPAttributes.CLM);
		if (values != null) {
			// Claim names go into a set, so duplicate values collapse into one.
			authz.setClaimNames(new HashSet<>(Arrays.asList(values)));
		}
		
		values = ldapEntry.getAttributeValues(AuthorizationRecordLDAPAttributes.CLS);
		if (values != null) {
			authz.setSavedClaimNames(new HashSet<>(Arrays.asList(values)));
		}
		
		value = ldapEntry.getAttributeValue(AuthorizationRecordLDAPAttributes.CLL);
		if (value != null) {
			// All locales sit in one value separated by whitespace, so "en fr-CA" yields two tags;
			// a token that fails to parse is skipped and the rest are kept.
			String[] tokens = value.split("\\s+");
			List<LangTag> langTagList = new ArrayList<>();
			for (String t: tokens) {
				try {
					langTagList.add(LangTag.parse(t));
				} catch (LangTagException e) {
					// ignore
				}
			}
			authz.setClaimsLocales(langTagList);
		}
		
		value = ldapEntry.getAttributeValue(AuthorizationRecordLDAPAttributes.CLD);
		if (value != null) {
			try {
				// Malformed JSON leaves the claims data unset instead of failing the parse; the
				// preset claims and data attributes below are handled the same way.
				authz.setClaimsData(JSONObjectUtils.parse(value));
			} catch (ParseException e) {
				// ignore
			}
		}
		
		value = ldapEntry.getAttributeValue(AuthorizationRecordLDAPAttributes.UIP);
		if (value != null) {
			try {
				authz.setPresetUserInfoClaims(JSONObjectUtils.parse(value));
			} catch (ParseException e) {
				// ignore
			}
		}
		
		value = ldapEntry.getAttributeValue(AuthorizationRecordLDAPAttributes.DAT);
		if (value != null) {
			try {
				authz.setData(JSONObjectUtils.parse(value));
			} catch (ParseException e) {
				// ignore
			}
		}
		return authz;
	}
	

	/**
	 * Private constructor.
	 */
	private AuthorizationRecordParser() {


	}
}
