package com.nimbusds.authzstore;

import com.nimbusds.authzstore.codecs.AuthorizationCodeGenerator;
import com.nimbusds.authzstore.codecs.IdentifierAccessTokenFacility;
import com.nimbusds.authzstore.codecs.SelfContainedAccessTokenFacility;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.store.Store;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorization store.
 */
public interface AuthorizationStore extends Store {


	/**
	 * Returns the configuration of this store instance.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The configuration.
	 */
	Configuration getConfiguration(final TenantContext tenantCtx);


	/**
	 * Returns the authorisation code generator.
	 *
	 * @return The authorization code generator.
	 */
	AuthorizationCodeGenerator getAuthorizationCodeGenerator();


	/**
	 * Returns the facility for self-contained (BASE64URL-encoded) access
	 * tokens.
	 *
	 * @return The facility for self-contained access tokens.
	 */
	SelfContainedAccessTokenFacility getSelfContainedAccessTokenFacility();


	/**
	 * Returns the facility for identifier-based access tokens.
	 *
	 * @return The facility for identifier-based access tokens.
	 */
	IdentifierAccessTokenFacility getIdentifierAccessTokenFacility();


	/**
	 * Creates and encodes new access token with metadata for the
	 * specified base authorisation, applying any token binding.
	 *
	 * @param baseAuthorization The base authorisation, containing the
	 *                          authorised subject and other details.
	 *                          Must not be {@code null}.
	 * @param tokenBinding      The token binding details. Must not be
	 *                          {@code null}.
	 * @param encoderCtx        The token encoder context, containing a
	 *                          reference to the optional claims source.
	 *                          Must not be {@code null}.
	 * @param tenantCtx         The tenant context. Must not be
	 *                          {@code null}.
	 *
	 * @return The newly minted access token with metadata.
	 */
	AccessTokenWithMetadata createAccessToken(final ReadOnlyBaseAuthorization baseAuthorization,
						  final TokenBinding tokenBinding,
						  final TokenEncoderSPIContext encoderCtx,
						  final TenantContext tenantCtx);


	/**
	 * Persists the specified base authorisation, and the initial
	 * metadata for the authorisation. The associated authorisation code
	 * is generated and returned.
	 *
	 * @param authorization The base authorisation to persist. Must not
	 *                      be {@code null}.
	 * @param tenantCtx     The tenant context. Must not be {@code null}.
	 *
	 * @return The respective authorisation code.
	 */
	AuthorizationCode putAndGetAuthorizationCode(final ReadOnlyAuthorization authorization,
						     final TenantContext tenantCtx);


	/**
	 * Persists the specified base authorisation, and the initial
	 * metadata for the base authorisation, associating it with the
	 * supplied authorisation code.
	 *
	 * @param authzCode     The authorisation code, previously created
	 *                      with
	 *                      {@link #putAndGetAuthorizationCode(ReadOnlyAuthorization, TenantContext)}.
	 *                      Must not be {@code null}.
	 * @param authorization The base authorisation. Must not be
	 *                      {@code null}.
	 * @param tenantCtx     The tenant context. Must not be {@code null}.
	 */
	void put(final AuthorizationCode authzCode,
		 final ReadOnlyAuthorization authorization,
		 final TenantContext tenantCtx);


	/**
	 * Exchanges the specified authorisation code grant for an OAuth 2.0
	 * token set consisting of an access token and refresh token. The
	 * authorisation must match the supplied client ID.
	 *
	 * @param clientID     The client ID. Must not be {@code null}.
	 * @param grant        The authorisation code grant to exchange.
	 * @param tokenBinding The token binding details. Must not be
	 *                     {@code null}.
	 * @param encoderCtx   The token encoder context, containing a
	 *                     reference to the optional claims source. Must
	 *                     not be {@code null}.
	 * @param tenantCtx    The tenant context. Must not be {@code null}.
	 *
	 * @return The tokens (access token with metadata, and refresh token
	 *         if applicable), {@code null} if no matching authorisation
	 *         was found.
	 */
	@Nullable
	Tokens exchange(final ClientID clientID,
			final AuthorizationCodeGrant grant,
			final TokenBinding tokenBinding,
			final TokenEncoderSPIContext encoderCtx,
			final TenantContext tenantCtx);


	/**
	 * Creates and returns a token set (access token with metadata, and a
	 * refresh token if applicable) for the specified base authorisation,
	 * applying any token metadata constraints. The authorisation is then
	 * updated (replaced) with the metadata for the issued tokens.
	 *
	 * @param authorization    The base authorisation. It must match the
	 *                         one persisted in the authorisation store.
	 *                         Must not be {@code null}.
	 * @param tokenBinding     The access / refresh token binding
	 *                         details. Must not be {@code null}.
	 * @param encoderCtx       The token encoder context, containing a
	 *                         reference to the optional claims source.
	 *                         Must not be {@code null}.
	 * @param tenantCtx        The tenant context. Must not be
	 *                         {@code null}.
	 *
	 * @return The tokens.
	 */
	Tokens putAndGetTokens(final ReadOnlyAuthorization authorization,
			       final TokenBinding tokenBinding,
			       final TokenEncoderSPIContext encoderCtx,
			       final TenantContext tenantCtx);


	/**
	 * Persists the specified token set (access token with metadata, and
	 * a refresh token if present) for the specified base authorisation.
	 * This replaces any existing metadata for the base authorisation in
	 * the store.
	 *
	 * @param accessToken   The access token with metadata to store. Must
	 *                      not be {@code null}.
	 * @param authorization The base authorisation. It must match the one
	 *                      persisted in the authorisation store. Must
	 *                      not be {@code null}.
	 * @param tokenBinding  The access / refresh token binding details.
	 *                      Must not be {@code null}.
	 * @param encoderCtx    The token encoder context, containing a
	 *                      reference to the optional claims source.
	 *                      Must not be {@code null}.
	 * @param tenantCtx     The tenant context. Must not be {@code null}.
	 *
	 * @return The tokens.
	 */
	Tokens put(final AccessTokenWithMetadata accessToken,
		   final ReadOnlyAuthorization authorization,
		   final TokenBinding tokenBinding,
		   final TokenEncoderSPIContext encoderCtx,
		   final TenantContext tenantCtx);


	/**
	 * Persists the specified base authorisation, and the metadata for
	 * the base authorisation, replacing any existing metadata for that
	 * ID in the store.
	 *
	 * @param authorization The base authorisation. It must match the one
	 *                      persisted in the authorisation store. Must
	 *                      not be {@code null}.
	 * @param tenantCtx     The tenant context. Must not be {@code null}.
	 */
	void put(final ReadOnlyAuthorization authorization,
		 final TenantContext tenantCtx);


	/**
	 * Inspects the specified access token. If the access token is valid
	 * the corresponding authorisation is returned, else {@code null}.
	 *
	 * @param token                   The access token to inspect. Must
	 *                                not be {@code null}.
	 * @param revokeToken             {@code true} if the token is to be
	 *                                revoked after inspection, else
	 *                                {@code false}.
	 * @param aud                     The expected audience, {@code null}
	 *                                if not applicable.
	 * @param tenantCtx               The tenant context. Must not be
	 *                                {@code null}.
	 *
	 * @return The authorisation for the access token, {@code null} if
	 *         invalid or expired.
	 */
	@Nullable
	AccessTokenAuthorization inspect(final AccessToken token,
					 final boolean revokeToken,
					 final @Nullable Audience aud,
					 final TenantContext tenantCtx);


	/**
	 * Gets the authorisation data for the specified refresh token, if
	 * exists and valid.
	 *
	 * @param refreshToken         The refresh token. Must not be
	 *                             {@code null}.
	 * @param thumbprintConfirmRef Optional atomic reference that if not
	 *                             {@code null} will receive the
	 *                             persisted JWK thumbprint confirmation
	 *                             (as a proof-of-possession binding).
	 *                             Use {@code null} to ignore persisted
	 *                             JWK thumbprint confirmations.
	 * @param tenantCtx            The tenant context. Must not be
	 *                             {@code null}.
	 *
	 * @return The associated authorisation record, {@code null} if none
	 *         exists or is expired.
	 */
	@Nullable
	AuthorizationRecord get(final RefreshToken refreshToken,
				final @Nullable AtomicReference<JWKThumbprintConfirmation> thumbprintConfirmRef,
				final TenantContext tenantCtx);


	/**
	 * Returns the most recently updated, valid, long-lived authorisation
	 * created by user for client.
	 *
	 * @param userID   The subject (end-user) ID. Must not be
	 *                 {@code null}.
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param tenantCtx     The tenant context. Must not be
	 *                      {@code null}.
	 *
	 * @return The most recently updated, valid, long-lived
	 *         authorisation, {@code null} if not found.
	 */
	@Nullable
	AuthorizationRecord get(final Subject userID,
				final ClientID clientID,
				final TenantContext tenantCtx);


	/**
	 * Returns the most recently updated, valid, long-lived authorisation
	 * created by user for client and actor.
	 *
	 * @param userID     The subject (end-user) ID. Must not be
	 *                   {@code null}.
	 * @param actor      The actor. May be {@code null}.
	 * @param clientID   The client ID. Must not be {@code null}.
	 * @param tenantCtx  The tenant context. Must not be
	 *                   {@code null}.
	 *
	 * @return The most recently updated, valid, long-lived
	 *         authorisation, {@code null} if not found.
	 */
	@Nullable
	AuthorizationRecord get(final Subject userID,
				final @Nullable Actor actor,
				final ClientID clientID,
				final TenantContext tenantCtx);


	/**
	 * Gets all non-expired long-lived authorisations (and the
	 * authorisation data for each) issued for the specified end-user
	 * (subject identifier) and passes them to the supplied consumer.
	 *
	 * @param userID         The end-user (subject) ID. Must not be
	 *                       {@code null}.
	 * @param recordConsumer The consumer for the authorisations and
	 *                       their data. Must not be {@code null}.
	 * @param tenantCtx      The tenant context. Must not be
	 *                       {@code null}.
	 */
	void getAll(final Subject userID,
		    final Consumer<AuthorizationRecord> recordConsumer,
		    final TenantContext tenantCtx);


	/**
	 * Gets all non-expired long-lived authorisations (and the
	 * authorisation data for each) issued via the specified actor and
	 * passes them to the supplied consumer.
	 *
	 * @param actor          The actor. Must not be {@code null}.
	 * @param recordConsumer The consumer for the authorisations and
	 *                       their data. Must not be {@code null}.
	 * @param tenantCtx      The tenant context. Must not be
	 *                       {@code null}.
	 */
	void getAll(final Actor actor,
		    final Consumer<AuthorizationRecord> recordConsumer,
		    final TenantContext tenantCtx);


	/**
	 * Gets all non-expired long-lived authorisations (and the
	 * authorisation data for each) issued for the specified client and
	 * passes them to the supplied consumer.
	 *
	 * @param clientID       The client ID. Must not be {@code null}.
	 * @param recordConsumer The consumer for the authorisations and
	 *                       their data. Must not be {@code null}.
	 * @param tenantCtx      The tenant context. Must not be
	 *                       {@code null}.
	 */
	void getAll(final ClientID clientID,
		    final Consumer<AuthorizationRecord> recordConsumer,
		    final TenantContext tenantCtx);


	/**
	 * Refreshes an existing authorisation and its tokens.
	 *
	 * @param clientID     The client ID, {@code null} if not specified.
	 * @param refreshToken The refresh token to refresh the tokens.
	 * @param tokenBinding The access / refresh token binding details.
	 *                     Must not be {@code null}.
	 * @param encoderCtx   The token encoder context, containing a
	 *                     reference to the optional claims source. Must
	 *                     not be {@code null}.
	 * @param tenantCtx    The tenant context. Must not be
	 *                     {@code null}.
	 *
	 * @return The refreshed tokens, {@code null} if the requested token
	 *         refresh is ineligible.
	 */
	@Nullable
	Tokens refresh(final @Nullable ClientID clientID,
		       final RefreshToken refreshToken,
		       final TokenBinding tokenBinding,
		       final TokenEncoderSPIContext encoderCtx,
		       final TenantContext tenantCtx);


	/**
	 * Replaces the authorisation with the specified one and its
	 * subordinate refresh tokens.
	 *
	 * @param record    The updated authorisation and its refresh tokens.
	 *                  Must not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be
	 *                  {@code null}.
	 *
	 * @return {@code true} if the authorisation was successfully
	 *         replaced, {@code false} if the authorisation was not
	 *         found.
	 */
	boolean replace(final AuthorizationRecord record,
			final TenantContext tenantCtx);


	/**
	 * Imports the specified authorisation and its subordinate refresh
	 * tokens.
	 *
	 * @param record    The authorisation and its refresh tokens. Must
	 *                  not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be
	 *                  {@code null}.
	 */
	void doImport(final AuthorizationRecord record,
		      final TenantContext tenantCtx);


	/**
	 * Marks an authorisation code as redeemed.
	 *
	 * @param authzCode The authorisation code. Must not be
	 *                  {@code null}.
	 * @param tenantCtx The tenant context. Must not be
	 *                  {@code null}.
	 *
	 * @return The associated authorisation from the store, {@code null}
	 *         if none.
	 */
	@Nullable
	ReadOnlyAuthorization revokeAuthorizationCode(final AuthorizationCode authzCode,
						      final TenantContext tenantCtx);


	/**
	 * Deletes the specified refresh token and its associated long-lived
	 * authorisation.
	 *
	 * @param refreshToken The refresh token. Must not be {@code null}.
	 * @param tenantCtx    The tenant context. Must not be
	 *                     {@code null}.
	 *
	 * @return The deleted authorisation record, {@code null} if none.
	 */
	@Nullable
	AuthorizationRecord deleteRefreshTokenForLongLivedAuthorization(final RefreshToken refreshToken,
									final TenantContext tenantCtx);


	/**
	 * Revokes the whole authorisation (and subordinate grants and
	 * tokens) associated with the specified issued access token.
	 *
	 * @param expectedClientID The client ID expected to match the
	 *                         revoked token's, {@code null} to disable
	 *                         checking of the client ID.
	 * @param accessToken      The access token. Must not be
	 *                         {@code null}.
	 * @param tenantCtx        The tenant context. Must not be
	 *                         {@code null}.
	 *
	 * @return The revoked authorisation, {@code null} if none.
	 */
	@Nullable
	OptionalAuthorizationRecord revoke(final @Nullable ClientID expectedClientID,
					   final AccessToken accessToken,
					   final TenantContext tenantCtx);


	/**
	 * Revokes the whole authorisation (and subordinate grants and
	 * tokens) associated with the specified refresh token.
	 *
	 * @param refreshToken The refresh token. Must not be {@code null}.
	 * @param tenantCtx    The tenant context. Must not be
	 *                     {@code null}.
	 *
	 * @return The revoked authorisation, {@code null} if none.
	 */
	@Nullable
	OptionalAuthorizationRecord revoke(final RefreshToken refreshToken,
					   final TenantContext tenantCtx);


	/**
	 * Revokes the whole authorisation (and subordinate grants and
	 * tokens) associated with the specified issued refresh token.
	 *
	 * @param expectedClientID The client ID expected to match the
	 *                         revoked token's, {@code null} to disable
	 *                         checking of the client ID.
	 * @param refreshToken     The refresh token. Must not be
	 *                         {@code null}.
	 * @param tenantCtx        The tenant context. Must not be
	 *                         {@code null}.
	 *
	 * @return The revoked authorisation, {@code null} if none.
	 */
	@Nullable
	OptionalAuthorizationRecord revoke(final @Nullable ClientID expectedClientID,
					   final RefreshToken refreshToken,
					   final TenantContext tenantCtx);


	/**
	 * Revokes all authorisations for the specified client and subject
	 * (subject identifier).
	 *
	 * @param subject      The subject identifier of the user. Must not
	 *                     be {@code null}.
	 * @param clientID     The client ID. Must not be {@code null}.
	 * @param tenantCtx    The tenant context. Must not be
	 *                     {@code null}.
	 *
	 * @return The revoked authorisation record.
	 */
	OptionalAuthorizationRecord revoke(final Subject subject,
					   final ClientID clientID,
					   final TenantContext tenantCtx);


	/**
	 * Revokes all authorisations for the specified client, subject
	 * (subject identifier) and actor.
	 *
	 * @param subject      The subject identifier of the user. Must not
	 *                     be {@code null}.
	 * @param actor        The actor, {@code null} if not specified.
	 * @param clientID     The client ID. Must not be {@code null}.
	 * @param tenantCtx    The tenant context. Must not be
	 *                     {@code null}.
	 *
	 * @return The revoked authorisation record.
	 */
	OptionalAuthorizationRecord revoke(final Subject subject,
					   final @Nullable Actor actor,
					   final ClientID clientID,
					   final TenantContext tenantCtx);


	/**
	 * Revokes all authorisations for the specified subject identifier
	 * and passes the revoked authorisations to the supplied consumer.
	 *
	 * @param subject  The subject identifier. Must not be {@code null}.
	 * @param consumer The consumer of the revoked authorisations. Must
	 *                 not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void revokeAll(final Subject subject,
		       final Consumer<AuthorizationRecord> consumer,
		       final TenantContext tenantCtx);


	/**
	 * Revokes all authorisations for the specified actor and passes the
	 * revoked authorisations to the supplied consumer.
	 *
	 * @param actor    The actor. Must not be {@code null}.
	 * @param consumer The consumer of the revoked authorisations. Must
	 *                 not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void revokeAll(final Actor actor,
		       final Consumer<AuthorizationRecord> consumer,
		       final TenantContext tenantCtx);


	/**
	 * Revokes all authorisations for the specified client and passes the
	 * revoked authorisations to the supplied consumer.
	 *
	 * @param clientID The client ID. Must not be {@code null}.
	 * @param consumer The consumer of the revoked authorisations. Must
	 *                 not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void revokeAll(final ClientID clientID,
		       final Consumer<AuthorizationRecord> consumer,
		       final TenantContext tenantCtx);


	/**
	 * Revokes all authorisations and passes them to the supplied
	 * consumer.
	 *
	 * @param consumer  The consumer of the revoked authorisations. Must
	 *                  not be {@code null}.
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	void revokeAll(final Consumer<AuthorizationRecord> consumer,
		       final TenantContext tenantCtx);


	/**
	 * Removes the authorisation data for the specified or all tenants.
	 *
	 * @param tenantID The ID of the tenant for which to clear the
	 *                 authorisation data, {@code null} for all tenants.
	 */
	void clearData(final @Nullable TID tenantID);
}
