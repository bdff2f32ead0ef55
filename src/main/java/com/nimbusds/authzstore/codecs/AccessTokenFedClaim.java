package com.nimbusds.authzstore.codecs;

import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Access token-specific fed claim.
 *
 * <p>A fed claim specification is prefixed with the associated fed claim
 * target.
 */
@Immutable
public class AccessTokenFedClaim {

	
	/**
	 * Access token fed claim target.
	 */
	enum Target {
		
		
		/**
		 * Top-level target, those claims appear directly in the token.
		 */
		TOP_LEVEL("access_token:"),
		
		
		/**
		 * User info authorization preset claims target.
		 */
		UIP("access_token:uip:"),
		
		
		/**
		 * Authorization 'data' attribute claims target.
		 */
		DAT("access_token:dat:");
		
		
		/**
		 * The claim specification prefix.
		 */
		private final String prefix;
		
		
		/**
		 * Creates a new target value.
		 *
		 * @param prefix The claim specification prefix. Must not be
		 *               {@code null}.
		 */
		Target(final String prefix) {
			this.prefix = prefix;
		}
		
		
		/**
		 * Returns the claim specification prefix.
		 *
		 * @return The prefix.
		 */
		public String getPrefix() {
			return prefix;
		}
	}
	
	
	/**
	 * Filters (removes) any top-level, user info authorization preset
	 * claims and authorization data claims from the specified claim
	 * names.
	 * 
	 * @param claimNames The claim names to filter. May be {@code null}.
	 * 
	 * @return The regular claim names after filtering, {@code null} if
	 *         the claim names were {@code null}.
	 */
	public static @Nullable Set<String> filterRegularClaims(final @Nullable Set<String> claimNames) {
		
		if (claimNames == null) {
			return null;
		}
		
		Set<String> filtered = new HashSet<>();
		
		for (String claimName: claimNames) {
			
			// Null entries are skipped rather than failing the whole set.
			if (claimName == null) {
				continue;
			}
			
			// UIP and DAT prefixes both start with the TOP_LEVEL prefix, so any name beginning
			// with "access_token:" is dropped by the first test alone.
			if (claimName.startsWith(Target.TOP_LEVEL.getPrefix())) {
				continue;
			} else if (claimName.startsWith(Target.UIP.getPrefix())) {
				continue;
			} else if (claimName.startsWith(Target.DAT.getPrefix())) {
				continue;
			}
			
			filtered.add(claimName);
		}
		
		return filtered;
	}
	
	
	/**
	 * The target claim name.
	 * 
	 * <p>The parse and toString methods in this class rely on this not
	 * being prefixed with any of the target prefixes.
	 */
	private final String name;
	
	
	/**
	 * The target.
	 */
	private final Target target;
	
	
	/**
	 * Creates a new access token claim specification with the specified
	 * fields.
	 * 
	 * @param name   The target claim name. Must not be {@code null}.
	 * @param target The claim name target. Must not be {@code null}.
	 */
	public AccessTokenFedClaim(final String name, final Target target) {
		
		assert name != null;
		this.name = name;
		
		assert target != null;
		this.target = target;
	}
	
	
	/**
	 * Returns the target claim name.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return name;
	}
	
	
	/**
	 * Gets the target of this claim.
	 *
	 * @return The claim target.
	 */
	public Target getTarget() {
		return target;
	}
	
	
	@Override
	public String toString() {
		// This is the inverse of parse, e.g. UIP with name "email" gives "access_token:uip:email".
		return getTarget().getPrefix() + getName();
	}
	
	
	/**
	 * Parses the specified claim specification.
	 *
	 * @param spec The claim specification. May be {@code null}.
	 *
	 * @return The access token claim specification, {@code null} if not
	 *         applicable or parsing fails.
	 */
	public static @Nullable AccessTokenFedClaim parse(final @Nullable String spec) {
		
		if (StringUtils.isBlank(spec)) {
			return null;
		}
		
		// The longer UIP and DAT prefixes must be tested before TOP_LEVEL. If TOP_LEVEL came
		// first, "access_token:uip:email" would parse as top-level claim "uip:email".
		if (spec.startsWith(Target.UIP.getPrefix())) {
			String claimName = spec.substring(Target.UIP.getPrefix().length());
			if (StringUtils.isNotBlank(claimName)) {
				return new AccessTokenFedClaim(claimName, Target.UIP);
			}
		}
		
		if (spec.startsWith(Target.DAT.getPrefix())) {
			String claimName = spec.substring(Target.DAT.getPrefix().length());
			if (StringUtils.isNotBlank(claimName)) {
				return new AccessTokenFedClaim(claimName, Target.DAT);
			}
		}
		
		// A spec such as "access_token:uip:" with a blank name falls through to here and parses as
		// top-level claim "uip:".
		if (spec.startsWith(Target.TOP_LEVEL.getPrefix())) {
			String claimName = spec.substring(Target.TOP_LEVEL.getPrefix().length());
			if (StringUtils.isNotBlank(claimName)) {
				return new AccessTokenFedClaim(claimName, Target.TOP_LEVEL);
			}
		}
		
		return null;
	}
	
	
	/**
	 * Extracts the access token-specific claims from the specified claim
	 * list.
	 *
	 * @param claimNames The claim names. May be {@code null} or empty.
	 *
	 * @return The matching access token claims, empty set if none or the
	 *         claims names were {@code null} or empty.
	 */
	public static Set<AccessTokenFedClaim> filter(final @Nullable Set<String> claimNames) {
		
		if (CollectionUtils.isEmpty(claimNames)) {
			return Collections.emptySet();
		}
		
		Set<AccessTokenFedClaim> filtered = new HashSet<>();
		
		for (String claimName: claimNames) {
			AccessTokenFedClaim atClaim = AccessTokenFedClaim.parse(claimName);
			if (atClaim != null) {
				filtered.add(atClaim);
			}
		}
		
		return filtered;
	}
	
	
	/**
	 * Gets the claim names of the specified access token-specific claims.
	 * Any target prefixes are omitted.
	 *
	 * @param atClaims The access token specific claims. Must not be
	 *                 {@code null}, may be empty.
	 *
	 * @return The claim names, empty set if none.
	 */
	public static Set<String> getClaimNames(final Set<AccessTokenFedClaim> atClaims) {

		// Names from different targets collapse into one, e.g. "access_token:email" and
		// "access_token:uip:email" both yield "email", which is fetched once.
		Set<String> names = new HashSet<>();

		for (AccessTokenFedClaim spec: atClaims) {
			names.add(spec.getName());
		}

		return names;
	}
}
