package com.nimbusds.authzstore.expended;

import com.nimbusds.tenants.manager.TID;

import java.time.Instant;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Expended token registry. To support revocation of authorisation
 * references for refresh and access tokens.
 */
@ThreadSafe
public interface ExpendedTokenRegistry {
	
	
	/**
	 * Stores the specified expended token with the specified type,
	 * expiration time and optional tenant ID.
	 *
	 * <p>Note the proofing tokens, authorisation codes and authorisation
	 * request ID's are one-time targets as per their grant / authorisation
	 * flows and hence don't need to be kept long-term in the
	 * registry: the moment they expire. For rotated refresh tokens
	 * re-use, on the other hand the expended token should be kept until
	 * the rotated refresh token expires, since all authorisation grants
	 * derived from the token should be revoked upon reuse.
	 *
	 * @param key       Key for the expended token. Must not be
	 *                  {@code null}.
	 * @param type      Type of the expended token. Must not be
	 *                  {@code null}.
	 * @param exp       Expiration time of the expended token, {@code null}
	 *                  if it cannot expire, after which it may be removed
	 *                  from storage.
	 * @param tsp       Previous timestamp, {@code null} if none. Null
	 *                  in case of proofing tokens, authorisation codes and
	 *                  authorisation request ID's. Not null in case of
	 *                  rotated refresh tokens.
	 * @param tenantID  Tenant ID, {@code null} if none.
	 */
	void put(final ExpendedTokenKey key, final ExpendedTokenType type, final @Nullable Instant exp, final @Nullable Instant tsp, final @Nullable TID tenantID);
	
	
	/**
	 * Tests if the specified token with the specified type and optional
	 * tenant ID has been expended.
	 *
	 * @param key             Key for the expended token. Must not be
	 *                        {@code null}.
	 * @param type            Type of the expended token. Must not be
	 *                        {@code null}.
	 * @param additionalCheck Optional additional expended check to perform
	 *                        on the expended token entry, {@code null} if
	 *                        none.
	 * @param tenantID        Tenant ID, {@code null} if none.
	 *
	 * @return {@code true} if the token has been expended, {@code false}
	 *         if it hasn't.
	 */
	boolean isExpended(final ExpendedTokenKey key, final ExpendedTokenType type, final @Nullable AdditionalExpendedCheck additionalCheck, final @Nullable TID tenantID);
}
