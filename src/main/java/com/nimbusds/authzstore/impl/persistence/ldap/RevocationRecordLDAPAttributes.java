package com.nimbusds.authzstore.impl.persistence.ldap;

import java.util.Collections;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Authorisation revocation record LDAP attributes.
 */
@Immutable
interface RevocationRecordLDAPAttributes {


	/**
	 * The mandatory LDAP object classes attribute.
	 */
	String[] OBJECT_CLASSES = {
		"top",
		"oauth2AuthzRevocation"
	};


	/**
	 * The subject LDAP attribute (mandatory).
	 */
	String SUB = "authzSubject";


	/**
	 * The impersonating actor LDAP attribute (optional).
	 */
	String ACT = "authzActor";


	/**
	 * The client ID LDAP attribute (mandatory).
	 */
	String CID = "authzClientID";


	/**
	 * The revocation date LDAP attribute (mandatory).
	 */
	String RAT = "authzRevocationDate";


	/**
	 * The modifiable attributes.
	 */
	Set<String> MODIFIABLE_ATTRIBUTES = Collections.singleton(RAT);
}
