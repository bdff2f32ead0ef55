/*
 * Holds the LDAP object classes and attribute names under which an authorisation record is stored;
 * the parser and the query executor read these constants to look attributes up, and the composer's
 * refresh token name and object classes come from here.
 */
package com.nimbusds.authzstore.impl.persistence.ldap;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Authorisation record LDAP attributes.
 */
@Immutable
/* package-private */ interface AuthorizationRecordLDAPAttributes {


	/**
	 * The object class values.
	 */
	String[] OBJECT_CLASSES = { "top", "oauth2Authz", "oidcAuthz" };
	
	
	String SUB = "authzSubject";
	
	String ACT = "authzActor";
	
	String CID = "authzClientID";
	
	String SCP = "authzScopeValue";
	
	String SCS = "authzSavedScopeValue";
	
	String IRT = "authzIssueRefreshToken";

	/**
	 * The refresh token attribute names, the first one preferred.
	 */
	List<String> RTS = Arrays.asList("authzRefreshTokenSecret", "authzRefreshTokenSalt");
	
	String RTL = "authzRefreshTokenLifetime";
	
	String RTI = "authzRefreshTokenIssueDate";
	
	String ATL = "authzAccessTokenLifetime";
	
	String ATE = "authzAccessTokenEncoding";
	
	String ATC = "authzAccessTokenEncrypt";
	
	String ATS = "authzAccessTokenSubjectType";
	
	String ISS = "authzIssuer";
	
	String IAT = "authzIssueDate";
	
	String UAT = "authzUpdateDate";
	
	String AUD = "authzAudience";
	
	String CLM = "oidcClaimName";
	
	String CLS = "oidcSavedClaimName";
	
	String CLD = "oidcClaimsData";
	
	String CLL = "oidcClaimsLocales";
	
	String UIP = "oidcPresetUserInfoClaims";
	
	String DAT = "authzData";
	

	/**
	 * Names of the attributes treated as modifiable: subject, actor, client ID and the object
	 * classes are not in the set. Both refresh token names are listed, so an entry using either
	 * one is covered.
	 */
	Set<String> MODIFIABLE_ATTRIBUTES = Set.of(
		ATL, ATE, ATC, ATS, RTS.get(0), RTS.get(1), IRT, RTL, RTI, ISS, IAT, UAT, AUD, SCP, SCS, DAT, CLM, CLS,
		CLL, CLD, UIP
	);
}
