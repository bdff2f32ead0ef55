package com.nimbusds.authzstore.impl;

import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;

import java.util.List;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Token audience check.
 *
 * <p>If no audience to check is set, or the access token authorisation
 * has no audience list ({@code null}), the {@link #test} method returns
 * {@code true}. Otherwise the audience list must contain the audience to
 * check.
 *
 * <p>When the check passes and the access token authorisation has more
 * than one audience, {@link #apply} returns a modified access token
 * authorisation with the checked audience as the only audience, else the
 * original access token authorisation. When the check fails
 * {@code null} is returned.
 */
public class TokenAudienceCheck implements Predicate<AccessTokenAuthorization> {
	
	
	/**
	 * The optional token audience to check, {@code null} if the access 
	 * token or caller requests has an empty audience ({@code aud} JWT 
	 * claim).
	 */
	@Nullable 
	private final Audience aud;
	
	
	/**
	 * Creates a new token audience check.
	 *
	 * @param aud The optional token audience to check, {@code null} if
	 *            the access token or caller requests has an empty
	 *            audience ({@code aud} JWT claim).
	 */
	TokenAudienceCheck(@Nullable final Audience aud) {
		
		this.aud = aud;
	}
	
	
	@Override
	public boolean test(final AccessTokenAuthorization tokenAuthz) {
		// A null audience means the caller requested none, so any token passes.
		if (aud == null) {
			// No specific audience to match
			return true;
		}
		// A null audience list on the token means it is not audience-restricted.
		if (tokenAuthz.getAudienceList() == null) {
			// Unlimited audience
			return true;
		}
		return tokenAuthz.getAudienceList().contains(aud);
	}
	
	
	/**
	 * Checks the audience in the specified access token
	 * authorisation.
	 *
	 * @param tokenAuthz The access token authorisation to check. Must
	 *                   not be {@code null}.
	 *
	 * @return The modified access token authorisation with
	 *         {@code aud} as the only audience, the
	 *         original access token authorisation if no such
	 *         replacement was required, or {@code null} if there
	 *         was no match.
	 */
	@Nullable
	public AccessTokenAuthorization apply(final AccessTokenAuthorization tokenAuthz) {
		
		// The test method above is the single source of the match decision, so test and apply
		// cannot disagree.
		if (! test(tokenAuthz)) {
			// No match
			return null;
		}
		
		List<Audience> audList = tokenAuthz.getAudienceList();

		// Narrowing only happens when a specific audience was requested and the token lists two or
		// more audiences. A single matching audience is already correct, and a null list stays
		// unrestricted.
		if (aud != null && audList != null && ! audList.isEmpty() && audList.size() != 1) {
			// Replace token audiences, use single specified by client
			return new MutableAccessTokenAuthorization(tokenAuthz).withAudienceList(aud.toSingleAudienceList());
		}

		// No replace required
		return tokenAuthz;
	}


	/**
	 * Checks the audience in the specified access token
	 * authorisation.
	 *
	 * @param tokenAuthz The access token authorisation to check. Must
	 *                   not be {@code null}.
	 * @param onFail     Called if no match (to e.g. decrement a total
	 *                   token count). Must not be {@code null}.
	 *
	 * @return The modified access token authorisation with
	 *         {@code aud} as the only audience, the
	 *         original access token authorisation if no such
	 *         replacement was required, or {@code null} if there
	 *         was no match.
	 */
	@Nullable
	public AccessTokenAuthorization apply(final AccessTokenAuthorization tokenAuthz, final Runnable onFail) {

		AccessTokenAuthorization out = apply(tokenAuthz);

		if (out == null) {
			// Runs only when the audience check fails. A narrowed or unchanged result does not
			// trigger it.
			onFail.run();
		}

		return out;
	}
}
