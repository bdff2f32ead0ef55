/*
 * Abstract base for an authorisation store: it holds the authorisation code generator and the two
 * access token facilities, fixed at construction and returned unchanged by the getters. Its get
 * and revoke overloads fill in null for the argument they omit and delegate to wider overloads
 * that subclasses implement. Those wider overloads must therefore accept null in the omitted
 * position.
 */
package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.AuthorizationStore;
import com.nimbusds.authzstore.OptionalAuthorizationRecord;
import com.nimbusds.authzstore.codecs.AuthorizationCodeGenerator;
import com.nimbusds.authzstore.codecs.IdentifierAccessTokenFacility;
import com.nimbusds.authzstore.codecs.SelfContainedAccessTokenFacility;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorization store.
 */
public abstract class AbstractAuthorizationStore implements AuthorizationStore {
	
	
	/**
	 * The generator to use for authorisation codes.
	 */
	private final AuthorizationCodeGenerator codeGen;
	
	
	/**
	 * The self-contained JWT-based access token codec / facility.
	 */
	private final SelfContainedAccessTokenFacility jwtCodec;
	
	
	/**
	 * The identifier-based access token generator / facility.
	 */
	private final IdentifierAccessTokenFacility idCodec;
		
	
	/**
	 * Creates a new authorisation store.
	 */
	protected AbstractAuthorizationStore(final AuthorizationCodeGenerator codeGen,
					  final SelfContainedAccessTokenFacility tokenCodec,
					  final IdentifierAccessTokenFacility tokenGenerator) {
			
		// These null checks run only when assertions are enabled with -ea; otherwise a null
		// argument is stored and later returned by its getter.
		assert codeGen != null;
		this.codeGen = codeGen;
		
		assert tokenCodec != null;
		this.jwtCodec = tokenCodec;
		
		assert tokenGenerator != null;
		this.idCodec = tokenGenerator;
	}
	
	
	@Override
	public AuthorizationCodeGenerator getAuthorizationCodeGenerator() {
		
		return codeGen;
	}
	
	
	@Override
	public SelfContainedAccessTokenFacility getSelfContainedAccessTokenFacility() {
		
		return jwtCodec;
	}
	
	
	@Override
	public IdentifierAccessTokenFacility getIdentifierAccessTokenFacility() {
		
		return idCodec;
	}
	
	
	@Override
	public @Nullable AuthorizationRecord get(final Subject subject,
		                                 final ClientID clientID, TenantContext tenantContext) {
		
		// Null fills the omitted second argument of the four-argument get.
		return get(subject, null, clientID, tenantContext);
	}
	
	@Override
	public @Nullable OptionalAuthorizationRecord revoke(final RefreshToken refreshToken,
							    TenantContext tenantContext) {
		
		// Java picks the overload whose second parameter accepts a RefreshToken, not the (Subject,
		// ClientID, TenantContext) one below; null fills its first argument.
		return revoke(null, refreshToken, tenantContext);
	}

	@Override
	public OptionalAuthorizationRecord revoke(final Subject subject,
						  final ClientID clientID,
						  TenantContext tenantContext) {

		// Null fills the omitted second argument of the four-argument revoke.
		return revoke(subject, null, clientID, tenantContext);
	}
}
