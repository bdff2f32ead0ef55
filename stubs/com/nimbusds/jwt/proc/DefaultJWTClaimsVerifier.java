// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jwt.proc;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.nimbusds.jwt.JWTClaimsSet;

/** Checks the expiration and not-before times (RFC 7519 sections 4.1.4, 4.1.5), the required claims and the claims that must match exactly. */
public class DefaultJWTClaimsVerifier<C> implements JWTClaimsSetVerifier<C> {

	/** The clock skew tolerated in the time checks, in seconds. */
	public static final int DEFAULT_MAX_CLOCK_SKEW_SECONDS = 60;

	private final JWTClaimsSet exactMatchClaims;

	private final Set<String> requiredClaims;

	/** Checks the expiration and not-before times only. */
	public DefaultJWTClaimsVerifier() {
		this(null, null);
	}

	/**
	 * @param exactMatchClaims The claims that must be present with these values, {@code null} if none.
	 * @param requiredClaims   The names of the claims that must be present, {@code null} if none.
	 */
	public DefaultJWTClaimsVerifier(final JWTClaimsSet exactMatchClaims, final Set<String> requiredClaims) {
		this.exactMatchClaims = exactMatchClaims;
		this.requiredClaims = requiredClaims;
	}

	@Override
	public void verify(final JWTClaimsSet claimsSet, final C context)
		throws BadJWTException {
		if (requiredClaims != null && ! claimsSet.getClaims().keySet().containsAll(requiredClaims)) {
			throw new BadJWTException("JWT missing required claims: " + requiredClaims);
		}
		if (exactMatchClaims != null) {
			for (Map.Entry<String, Object> en: exactMatchClaims.getClaims().entrySet()) {
				if (! Objects.equals(en.getValue(), claimsSet.getClaim(en.getKey()))) throw new BadJWTException("JWT " + en.getKey() + " claim value rejected");
			}
		}
		long now = System.currentTimeMillis();
		long skew = DEFAULT_MAX_CLOCK_SKEW_SECONDS * 1000L;
		Object exp = claimsSet.getClaim("exp");
		Object nbf = claimsSet.getClaim("nbf");
		if (exp instanceof Date && now - skew > ((Date) exp).getTime()) throw new BadJWTException("Expired JWT");
		if (nbf instanceof Date && now + skew < ((Date) nbf).getTime()) throw new BadJWTException("JWT before use time");
	}
}
