package com.nimbusds.authzstore;

import com.nimbusds.authzstore.impl.revocation.RevocationEntry;
import com.nimbusds.common.util.TriConsumer;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Inspectable authorization store.
 */
public interface InspectableAuthorizationStore extends AuthorizationStore {
	
	
	/**
	 * Gets the authorisation for the specified authorisation code.
	 *
	 * @param authzCode The authorisation code to inspect. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The stored authorisation code details, {@code null} if
	 *         none.
	 */
	@Nullable
	ReadOnlyAuthorization get(final AuthorizationCode authzCode, final TenantContext tenantCtx);


	/**
	 * Gets all authorisation codes.
	 *
	 * @param consumer  The consumer of the authorisation codes. Must not
	 *                  be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void getAuthorizationCodes(final Consumer<AuthorizationCode> consumer, final TenantContext tenantCtx);


	/**
	 * Gets all refresh tokens.
	 *
	 * @param consumer  The consumer of the refresh tokens. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void getRefreshTokens(final Consumer<RefreshToken> consumer, final TenantContext tenantCtx);


	/**
	 * Gets all authorisations (and the authorisation data for each) and
	 * passes them to the supplied consumer.
	 *
	 * @param consumer  The consumer of the authorisations and their
	 *                  data. Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void getAll(final Consumer<AuthorizationRecord> consumer, final TenantContext tenantCtx);


	/**
	 * Returns all subject identifiers for authorisations.
	 *
	 * @param consumer  The consumer of the subject identifiers. Must not
	 *                  be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void getSubjects(final Consumer<Subject> consumer, final TenantContext tenantCtx);


	/**
	 * Returns all actors for authorisations.
	 *
	 * @param consumer  The consumer of the actors. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void getActors(final Consumer<Actor> consumer, final TenantContext tenantCtx);


	/**
	 * Returns all client identifiers for authorisations.
	 *
	 * @param consumer  The consumer of the client identifiers. Must not
	 *                  be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void getClients(final Consumer<ClientID> consumer, final TenantContext tenantCtx);


	/**
	 * Returns the revocations.
	 *
	 * @param consumer  The consumer for the revocations. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void getRevocations(final Consumer<RevocationEntry> consumer, final TenantContext tenantCtx);


	/**
	 * Sets a consumer for access token issue events.
	 *
	 * @param consumer the consumer of access token issue events.
	 */
	void setAccessTokenIssueEventConsumer(final TriConsumer<JWTClaimsSet, OIDCClientInformation, JWTSigner> consumer);
}
