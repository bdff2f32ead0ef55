package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.util.DateUtils;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.JWTID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Factory for creating JSON Web Token (JWT) claims sets from {@link
 * ReadOnlyBaseAuthorization authorisations}.
 */
@ThreadSafe
public class AuthorizationClaimsSetFactory {


	/**
	 * The supported JWT claims:
	 *
	 * <ul>
	 *     <li>{@code sub} - The subject (authorisation subject).
	 *     <li>{@code act} - The actor to which authorisation was
	 *         delegated.
	 *     <li>{@code iss} - The issuer.
	 *     <li>{@code iat} - The issued-at timestamp, in seconds.
	 *     <li>{@code exp} - The expiration timestamp, in seconds.
	 *     <li>{@code aud} - The audience.
	 *     <li>{@code jti} - The JSON Web Token (JWT) ID.
	 *     <li>{@code cid} - The OAuth client ID.
	 *     <li>{@code scp} - The granted scope values.
	 *     <li>{@code clm} - The names of the authorised claims.
	 *     <li>{@code cll} - The locales of the claims.
	 *     <li>{@code uip} - Preset UserInfo claims.
	 *     <li>{@code dat} - Optional data value.
	 * </ul>
	 */
	public static final Set<String> SUPPORTED_CLAIMS;


	static {
		// LinkedHashSet keeps the declared order, so SUPPORTED_CLAIMS iterates in this order.
		final LinkedHashSet<String> claims = new LinkedHashSet<>(Arrays.asList(
			"sub",
			"act",
			"iss",
			"iat",
			"exp",
			"aud",
			"jti",
			"cid",
			"scp",
			"clm",
			"cll",
			"uip",
			"dat"
		));
		SUPPORTED_CLAIMS = Collections.unmodifiableSet(claims);
	}


	/**
	 * The JWT claims.
	 */
	private final Set<String> claims;


	/**
	 * The required JWT ID (JTI) byte length.
	 */
	private final int jtiByteLength;


	/**
	 * Required minimum JWT ID (JTI) byte length.
	 */
	public static final int MIN_JTI_BYTE_LENGTH = 8;


	/**
	 * Creates a new JWT claims set factory which supports all available
	 * claims and uses the {@link #MIN_JTI_BYTE_LENGTH minimum JWT ID byte
	 * length}.
	 */
	public AuthorizationClaimsSetFactory() {

		this(SUPPORTED_CLAIMS, MIN_JTI_BYTE_LENGTH);
	}


	/**
	 * Creates a new JWT claims set factory.
	 *
	 * @param claims       The claims to include in the JWT claims set.
	 *                     These must be a subset of {@link
	 *                     #SUPPORTED_CLAIMS}. Must not be {@code null} or
	 *                     empty.
	 * @param jtiByteLength The required JWT ID (JTI) byte length, must not
	 *                     be less than {@link #MIN_JTI_BYTE_LENGTH}.
	 */
	public AuthorizationClaimsSetFactory(final Set<String> claims, 
					     final int jtiByteLength) {
		
		// Rejects both a null and an empty claim set. A factory that emits no claims can't be
		// built.
		if (CollectionUtils.isEmpty(claims)) {
			throw new IllegalArgumentException("The claims must not be null or empty");
		}

		if (! SUPPORTED_CLAIMS.containsAll(claims)) {
			throw new IllegalArgumentException("Unsupported claim(s)");
		}

		// This is a read-only view over the caller's set, not a copy. Later changes the caller
		// makes to that set show through here.
		this.claims = Collections.unmodifiableSet(claims);

		// The minimum itself is accepted. For example, 8 passes and 7 throws.
		if (jtiByteLength < AuthorizationClaimsSetFactory.MIN_JTI_BYTE_LENGTH) {
			throw new IllegalArgumentException("The JWT ID (jti) byte length must be greater than " + AuthorizationClaimsSetFactory.MIN_JTI_BYTE_LENGTH);
		}
		this.jtiByteLength = jtiByteLength;
	}


	/**
	 * Gets the JSON Web Token (JWT) claims to include in the created
	 * JWT claims sets.
	 *
	 * @return The included JWT claims, as an unmodifiable set.
	 */
	public Set<String> getIncludedClaims() {

		return Collections.unmodifiableSet(claims);
	}


	/**
	 * Gets the required JWT ID (JTI) byte length.
	 *
	 * @return The JWT ID byte length.
	 */
	public int getJWTIDByteLength() {

		return jtiByteLength;
	}


	/**
	 * Creates a new JWT claims set from the specified authorisation.
	 *
	 * @param authz The authorisation. Must not be {@code null}.
	 *
	 * @return The JWT claims set.
	 */
	public JWTClaimsSet createJWTClaimsSet(final ReadOnlyBaseAuthorization authz) {

		// A lifetime of zero or less is rejected even when "exp" isn't selected. This keeps exp =
		// now + lifetime always later than iat.
		if (authz.getAccessTokenLifetime().orElse(0L) <= 0L) {
			throw new IllegalArgumentException("The authorization must specify an explicit access token lifetime");
		}

		final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();

		if (claims.contains("sub")) {
			// There is no null check. Selecting "sub" requires the authorisation to have a
			// subject.
			builder.subject(authz.getSubject().getValue());
		}

		if (claims.contains("iss") && authz.getIssuer() != null) {
			builder.issuer(authz.getIssuer().getValue());
		}

		// One timestamp, truncated to whole seconds, feeds both iat and exp. For example, now 1000
		// with lifetime 3600 gives iat 1000 and exp 4600.
		long now = DateUtils.toSecondsSinceEpoch(new Date());

		if (claims.contains("iat")) {
			builder.issueTime(DateUtils.fromSecondsSinceEpoch(now));
		}

		if (claims.contains("exp")) {
			long exp = now + authz.getAccessTokenLifetime().get();
			builder.expirationTime(DateUtils.fromSecondsSinceEpoch(exp));
		}

		// The optional list claims (aud, scp, clm, cll) are omitted when their source is null or
		// empty. They are never emitted as empty arrays.
		if (claims.contains("aud") && CollectionUtils.isNotEmpty(authz.getAudienceList())) {
			List<String> audValues = new ArrayList<>(authz.getAudienceList().size());

			for (Audience aud: authz.getAudienceList()) {
				audValues.add(aud.getValue());
			}

			builder.audience(audValues);
		}

		if (claims.contains("jti")) {
			// A new JWT ID of jtiByteLength bytes is created on every call. Two claims sets from
			// the same authorisation therefore get different jti values.
			builder.jwtID(new JWTID(jtiByteLength).getValue());
		}

		if (claims.contains("cid")) {
			// There is no null check. Selecting "cid" requires the authorisation to have a client
			// ID.
			builder.claim("cid", authz.getClientID().getValue());
		}

		if (claims.contains("scp") && CollectionUtils.isNotEmpty(authz.getScope())) {
			builder.claim("scp", authz.getScope().toStringList());
		}

		if (claims.contains("clm") && CollectionUtils.isNotEmpty(authz.getClaimNames())) {
			builder.claim("clm", new ArrayList<>(authz.getClaimNames()));
		}

		if (claims.contains("cll") && CollectionUtils.isNotEmpty(authz.getClaimsLocales())) {
			List<String> localeValues = new ArrayList<>(authz.getClaimsLocales().size());

			for (LangTag locale: authz.getClaimsLocales()) {
				localeValues.add(locale.toString());
			}

			builder.claim("cll", localeValues);
		}

		if (claims.contains("uip") && authz.getPresetUserInfoClaims() != null) {
			builder.claim("uip", authz.getPresetUserInfoClaims());
		}

		if (claims.contains("dat") && authz.getData() != null) {
			builder.claim("dat", authz.getData());
		}

		if (claims.contains("act") && authz.getActor() != null) {
			// The actor is embedded as a nested JSON object, not as a string.
			builder.claim("act", authz.getActor().toJSONObject());
		}

		return builder.build();
	}
}
