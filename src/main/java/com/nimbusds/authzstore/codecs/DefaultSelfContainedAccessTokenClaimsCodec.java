package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.langtag.LangTagUtils;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.BaseSelfContainedAccessTokenClaimsCodec;
import com.nimbusds.openid.connect.provider.spi.tokens.JWTDetails;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenCodecContext;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenDecodeException;
import com.nimbusds.openid.connect.provider.spi.tokens.TokenEncoderContext;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.security.ProviderException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Self-contained access token claims codec.
 *
 * <p>See the {@link BaseSelfContainedAccessTokenClaimsCodec base class}
 * for the supported standard claims.
 *
 * <p>Related specifications:
 *
 * <ul>
 *     <li>JSON Web Token (JWT) (RFC 7519).
 *     <li>OAuth 2.0 Token Exchange (RFC 8693).
 *     <li>JSON Web Token (JWT) Profile for OAuth 2.0 Access Tokens (RFC
 *         9068).
 * </ul>
 */
@ThreadSafe
public class DefaultSelfContainedAccessTokenClaimsCodec extends BaseSelfContainedAccessTokenClaimsCodec {
	

	/**
	 * Recognised profiles.
	 */
	static class Profile {
		
		
		/**
		 * c2id v1.1 profile.
		 */
		static final Profile C2ID_V1_1;


		/**
		 * c2id v1.0 profile.
		 */
		static final Profile C2ID_V1_0;


		/**
		 * RFC 9068 OAuth 2.0 JWT access token profile.
		 */
		static final Profile OAUTH;


		static {
			// Every profile starts from the base codec's standard claim names plus the claims this
			// codec adds under both profiles; the profile-specific client and scope claim names
			// are added separately below.
			Set<String> commonClaimNames = new HashSet<>(BaseSelfContainedAccessTokenClaimsCodec.SUPPORTED_CLAIM_NAMES);
			commonClaimNames.addAll(Set.of("ats", "clm", "cll", "cld", "uip", "dat"));

			Set<String> c2idProfileClaimNames = new HashSet<>(commonClaimNames);
			c2idProfileClaimNames.add("cid");
			c2idProfileClaimNames.add("scp");
			C2ID_V1_1 = new Profile("c2id-1.1", new JOSEObjectType("at+jwt"), Collections.unmodifiableSet(c2idProfileClaimNames));
			// The c2id 1.0 profile shares the 1.1 claim names but requires no 'typ' header, so
			// decoding rejects tokens that carry one.
			C2ID_V1_0 = new Profile("c2id-1.0", null, Collections.unmodifiableSet(c2idProfileClaimNames));

			Set<String> oauthProfileClaimNames = new HashSet<>(commonClaimNames);
			oauthProfileClaimNames.add("client_id");
			oauthProfileClaimNames.add("scope");
			// The OAuth profile names the client and scope claims "client_id" and "scope" instead
			// of "cid" and "scp", so the same authorisation encodes differently per profile.
			OAUTH = new Profile("oauth-1.0", new JOSEObjectType("at+jwt"), Collections.unmodifiableSet(oauthProfileClaimNames));
		}


		/**
		 * Returns the recognised profile for the specified codec
		 * properties.
		 *
		 * @param codecProps The codec properties.
		 *
		 * @return The profile.
		 */
		static Profile from(final Properties codecProps) {

			// A missing, empty or unrecognised profile name falls back to c2id 1.1; matching
			// ignores case, so "OAUTH-1.0" selects the OAuth profile.
			String name = codecProps.getProperty("authzStore.accessToken.codec.jwt.profile");
			if (C2ID_V1_1.getName().equalsIgnoreCase(name)) {
				return C2ID_V1_1;
			} else if (C2ID_V1_0.getName().equalsIgnoreCase(name)) {
				return C2ID_V1_0;
			} else if (OAUTH.getName().equalsIgnoreCase(name)) {
				return OAUTH;
			}
			return C2ID_V1_1;
		}


		private final String name;
		private final JOSEObjectType typ;
		private final Set<String> claimNames;


		/**
		 * Creates a new profile.
		 *
		 * @param name       The profile name. Must not be
		 *                   {@code null}.
		 * @param typ        The JWT 'typ' header value, {@code null}
		 *                   if not required.
		 * @param claimNames The expected claim names. Must not be
		 *                   {@code null}.
		 */
		Profile(final String name, final JOSEObjectType typ, final Set<String> claimNames) {
			assert name != null;
			this.name = name;
			this.typ = typ;
			assert claimNames != null;
			this.claimNames = claimNames;
		}


		/**
		 * Returns the profile name.
		 *
		 * @return The name.
		 */
		String getName() {
			return name;
		}


		/**
		 * Returns the required JWT 'typ' header value.
		 *
		 * @return The JWT type, {@code null} if not required.
		 */
		JOSEObjectType getJWTType() {
			return typ;
		}


		/**
		 * Returns the expected claim names.
		 *
		 * @return The claim names.
		 */
		Set<String> getClaimNames() {
			return claimNames;
		}


		@Override
		public boolean equals(final Object o) {

			if (this == o) return true;
			if (! (o instanceof Profile)) return false;
			final Profile profile = (Profile) o;
			// Equality rests on the name alone, which is why the encode and decode paths can
			// compare against the static profile constants.
			return getName().equals(profile.getName());
		}


		@Override
		public int hashCode() {
			return Objects.hash(getName());
		}
	}
	
	
	/**
	 * Base class for the data transformation.
	 */
	abstract static class DataTransform {
		
		
		/**
		 * The wildcard value ("*").
		 */
		static final String WILDCARD = "*";
		
		
		/**
		 * If {@code true} all members are set.
		 */
		protected final boolean all;
		
		
		/**
		 * The member names.
		 */
		protected final Set<String> memberNames;
		
		
		/**
		 * Creates a new data transformation.
		 *
		 * @param codecProps The current codec properties.
		 * @param prefix     The codec property prefix.
		 */
		DataTransform(final Properties codecProps, final String prefix) {
			
			PropertyRetriever pr = new PropertyRetriever(codecProps);
			
			try {
				List<String> names = pr.getOptStringList(prefix, Collections.emptyList());
				
				// A wildcard anywhere in the list selects all members, and any other names listed
				// beside it are ignored.
				if (names.contains(WILDCARD)) {
					all = true;
					memberNames = Collections.emptySet();
				} else {
					all = false;
					memberNames = new HashSet<>(names);
				}
				
			} catch (PropertyParseException e) {
				// A malformed list property surfaces as an unchecked exception when the transform
				// is built, so encoding fails rather than copying a partial set.
				throw new ProviderException(e.getMessage(), e);
			}
		}
		
		
		/**
		 * Applies the data transformation. Adds the transformed JWT
		 * claims to the specified builder. Depending on the source
		 * JSON object may consume (modify) it.
		 *
		 * @param builder JWT claims builder.
		 * @param data    The source JSON data, {@code null} if none.
		 */
		abstract void apply(final JWTClaimsSet.Builder builder, final @Nullable JSONObject data);
	}


	/**
	 * Client specific data copy.
	 */
	static class ClientDataCopy extends DataTransform {


		/**
		 * Creates a new data transformation.
		 *
		 * @param codecProps The codec properties.
		 */
		public ClientDataCopy(final Properties codecProps) {

			super(codecProps, "authzStore.accessToken.codec.jwt.copyClientData");
		}


		/**
		 * Applies the data transformation. Copies the specified members from
		 * the JSON object to the JWT builder.
		 *
		 * @param builder JWT claims builder.
		 * @param data    The source JSON data, {@code null} if none.
		 */
		@Override
		void apply(final JWTClaimsSet.Builder builder, final @Nullable JSONObject data) {

			if (data == null) {
				return;
			}

			if (all) {
				for (Map.Entry<String,Object> en: data.entrySet()) {
					builder.claim(en.getKey(), en.getValue());
				}
				return;
			}

			for (Map.Entry<String, Object> en : data.entrySet()) {
				// Only listed members are copied, and names absent from the data are skipped; the
				// source object is left unchanged.
				if (memberNames.contains(en.getKey())) {
					builder.claim(en.getKey(), en.getValue());
				}
			}
		}
	}
	
	
	/**
	 * Authorisation specific data move.
	 */
	static class AuthzDataMove extends DataTransform {
		
		
		/**
		 * Creates a new data transformation.
		 *
		 * @param codecProps The codec properties.
		 */
		public AuthzDataMove(final Properties codecProps) {
			
			super(codecProps, "authzStore.accessToken.codec.jwt.moveAuthzData");
		}
		
		
		/**
		 * Applies the data transformation. Moves (removes) the
		 * specified members from the JSON object to the JWT
		 * builder.
		 *
		 * @param builder JWT claims builder.
		 * @param data    The source JSON data to be moved, {@code null}
		 *                if none.
		 */
		@Override
		void apply(final JWTClaimsSet.Builder builder, final @Nullable JSONObject data) {
			
			if (data == null) {
				return;
			}

			if (all) {
				for (Map.Entry<String,Object> en: data.entrySet()) {
					builder.claim(en.getKey(), en.getValue());
				}
				// Clearing after the copy leaves an empty object, which the caller still writes
				// out as the "dat" claim.
				data.clear(); // consume
				return;
			}

			for (Map.Entry<String, Object> en : data.entrySet()) {
				if (memberNames.contains(en.getKey())) {
					builder.claim(en.getKey(), en.getValue());
				}
			}

			// Removal happens in a separate loop after the copy because removing entries while
			// iterating the entry set would break the iteration.
			for (String key: memberNames) {
				data.remove(key);
			}
		}
	}


	/**
	 * The claim names compressor.
	 */
	private @Nullable ClaimNamesCompressor claimNamesCompressor;


	/**
	 * Returns the claim names compressor.
	 *
	 * @return The claim names compressor, {@code null} if none.
	 */
	public @Nullable ClaimNamesCompressor getClaimNamesCompressor() {

		return claimNamesCompressor;
	}


	/**
	 * Sets the claim names compressor.
	 *
	 * @param claimNamesCompressor The claim names compressor, {@code
	 *                             null} if none.
	 */
	public void setClaimNamesCompressor(final @Nullable ClaimNamesCompressor claimNamesCompressor) {

		this.claimNamesCompressor = claimNamesCompressor;
	}


	/**
	 * Compresses the {@code clm} array field in the specified claims set.
	 * Returns the claims set unchanged if no compressor is set or it has
	 * no {@code clm} field.
	 *
	 * @param claimsSet The JWT claims set, {@code null} if none.
	 *
	 * @return The JWT claims set with a compressed {@code clm} field,
	 *         {@code null} if the input claims set is {@code null}.
	 */
	public @Nullable JWTClaimsSet compressClaimNamesField(final @Nullable JWTClaimsSet claimsSet) {

		if (claimsSet == null) {
			return null;
		}

		if (claimNamesCompressor == null) {
			return claimsSet; // no-op
		}

		// A "clm" claim that is present but explicitly null is also treated as absent here.
		if (claimsSet.getClaim("clm") == null) {
			return claimsSet; // no-op
		}

		List<String> claimNames;
		try {
			claimNames = claimsSet.getStringListClaim("clm");
		} catch (ParseException e) {
			// Should not happen, input clm claim is a string array
			throw new StoreException(e.getMessage(), e);
		}

		// Only "clm" is replaced; all other claims are carried over from the input set.
		return new JWTClaimsSet.Builder(claimsSet).
			claim("clm", claimNamesCompressor.compress(claimNames)).
			build();
	}


	/**
	 * Decompresses the {@code clm} array field in the specified claims
	 * set. Returns the claims set unchanged if no compressor is set or it
	 * has no {@code clm} field.
	 *
	 * @param claimsSet The JWT claims set, {@code null} if none.
	 *
	 * @return The JWT claims set with a decompressed {@code clm} field,
	 *         {@code null} if the input claims set is {@code null}.
	 */
	public @Nullable JWTClaimsSet decompressClaimNamesField(final @Nullable JWTClaimsSet claimsSet) {

		if (claimsSet == null) {
			return null;
		}

		if (claimNamesCompressor == null) {
			return claimsSet; // no-op
		}

		// Decoding needs the same compressor as encoding, or the claim names come back compressed.
		if (claimsSet.getClaim("clm") == null) {
			return claimsSet; // no-op
		}

		List<String> compressedClaimNames;
		try {
			compressedClaimNames = claimsSet.getStringListClaim("clm");
		} catch (ParseException e) {
			// Should not happen, input clm claim is a string array
			throw new StoreException(e.getMessage(), e);
		}

		return new JWTClaimsSet.Builder(claimsSet).
			claim("clm", claimNamesCompressor.decompress(compressedClaimNames)).
			build();
	}


	@Override
	public JWTDetails advancedEncode(final AccessTokenAuthorization tokenAuthz,
					 final TokenEncoderContext context) {

		Profile profile = Profile.from(context.getCodecProperties());

		// The base codec's standard claims are encoded first, and the claims set below builds on
		// them.
		final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder(super.advancedEncode(tokenAuthz, context).getJWTClaimsSet());

		// With the OAuth profile, an empty or missing audience becomes the issuer, so the token
		// always carries an "aud" claim.
		if (profile.equals(Profile.OAUTH) && CollectionUtils.isEmpty(tokenAuthz.getAudienceList())) {
			// RFC 9068 OAuth 2.0 JWT access token profile requires an aud claim
			builder.audience(context.getIssuer().getValue());
		}

		if (tokenAuthz.getClientID() != null) {
			if (profile.equals(Profile.OAUTH)) {
				// RFC 9068 OAuth 2.0 JWT access token profile requires a client_id claim
				builder.claim("client_id", tokenAuthz.getClientID().getValue());
			} else {
				builder.claim("cid", tokenAuthz.getClientID().getValue());
			}
		}

		if (CollectionUtils.isNotEmpty(tokenAuthz.getScope())) {
			if (profile.equals(Profile.OAUTH)) {
				// RFC 9068 OAuth 2.0 JWT access token profile requires a "scope" claim
				builder.claim("scope", tokenAuthz.getScope().toString());
			} else {
				builder.claim("scp", tokenAuthz.getScope().toStringList());
			}
		}

		if (SubjectType.PAIRWISE.equals(tokenAuthz.getSubjectType())) {
			// The marker is written upper case, for example "PAIRWISE"; decoding compares without
			// regard to case.
			builder.claim("ats", SubjectType.PAIRWISE.toString().toUpperCase());
		}

		if (CollectionUtils.isNotEmpty(tokenAuthz.getClaimNames())) {
			builder.claim("clm", new ArrayList<>(tokenAuthz.getClaimNames()));
		}

		if (CollectionUtils.isNotEmpty(tokenAuthz.getClaimsLocales())) {

			List<String> localeValues = new ArrayList<>(tokenAuthz.getClaimsLocales().size());

			for (LangTag locale: tokenAuthz.getClaimsLocales()) {
				localeValues.add(locale.toString());
			}

			builder.claim("cll", localeValues);
		}

		if (tokenAuthz.getClaimsData() != null) {
			builder.claim("cld", tokenAuthz.getClaimsData());
		}

		if (tokenAuthz.getPresetClaims() != null) {
			builder.claim("uip", tokenAuthz.getPresetClaims());
		}

		if (context.getOIDCClientInformation() != null) {

			JSONObject clientData = (JSONObject) context.getOIDCClientInformation().getMetadata().getCustomField("data");

			if (MapUtils.isNotEmpty(clientData)) {
				new ClientDataCopy(context.getCodecProperties()).apply(builder, clientData);
			}
		}

		// The authorisation data is copied into a new object, so moving members out of it leaves
		// the authorisation itself unchanged.
		if (tokenAuthz.getData() != null) {
			// Process arbitrary data fields
			JSONObject authzData = new JSONObject(tokenAuthz.getData());
			new AuthzDataMove(context.getCodecProperties()).apply(builder, authzData);
			// Whatever the move leaves behind stays nested under "dat", even when it is empty.
			builder.claim("dat", authzData);
		}

		if (tokenAuthz.getActor() != null) {
			builder.claim("act", tokenAuthz.getActor().toJSONObject());
		}

		// Any top-level claims from the AS on the provider side?
		if (tokenAuthz.getOtherTopLevelParameters() != null) {
			for (Map.Entry<String,Object> en: tokenAuthz.getOtherTopLevelParameters().entrySet()) {
				// Extra top-level parameters whose names collide with a profile claim are dropped
				// and logged; all others may still overwrite claims set earlier, such as "act" or
				// copied client data.
				if (profile.getClaimNames().contains(en.getKey())) {
					// Prevent overwrite of an expected top level JWT claim from the AS on the provider side
					Loggers.AUTHZ_STORE_LOG.warn("[AS0550] Self-contained access token codec: Prevented overwrite of '{}' JWT claim", en.getKey());
					continue;
				}
				builder.claim(en.getKey(), en.getValue());
			}
		}

		JWTClaimsSet claimsSet = builder.build();

		// Compression runs last, so nothing set above can undo it.
		claimsSet = compressClaimNamesField(claimsSet);

		JWTClaimsSet finalClaimsSet = claimsSet;
		return new JWTDetails() {
			@Override
			public JOSEObjectType getType() {
				return profile.getJWTType();
			}

			@Override
			public JWTClaimsSet getJWTClaimsSet() {
				return finalClaimsSet;
			}
		};
	}


	@Override
	public AccessTokenAuthorization advancedDecode(final JWTDetails jwtDetails, final TokenCodecContext context)
		throws TokenDecodeException {

		Profile profile = Profile.from(context.getCodecProperties());

		// When the profile requires a 'typ' header, a missing or different one rejects the token.
		if (profile.getJWTType() != null && ! profile.getJWTType().equals(jwtDetails.getType())) {
			throw new TokenDecodeException("Invalid JWT 'typ' header: expected=" + profile.getJWTType() + " received=" + jwtDetails.getType());
		}

		if (profile.getJWTType() == null && jwtDetails.getType() != null) {
			throw new TokenDecodeException("Invalid JWT 'typ' header: expected=null received=" + jwtDetails.getType());
		}

		var claimsSet = jwtDetails.getJWTClaimsSet();

		final MutableAccessTokenAuthorization authz = new MutableAccessTokenAuthorization(super.decode(claimsSet, context));

		try {
			String cid;
			if (profile.equals(Profile.OAUTH)) {
				cid = claimsSet.getStringClaim("client_id");
			} else {
				cid = claimsSet.getStringClaim("cid");
			}
			if (cid != null) {
				authz.withClientID(new ClientID(cid));
			}

			Scope scope;
			if (profile.equals(Profile.OAUTH)) {
				// RFC 9068 OAuth 2.0 JWT access token profile has single-valued scope
				scope = Scope.parse(claimsSet.getStringClaim("scope"));
			} else {
				scope = Scope.parse(claimsSet.getStringListClaim("scp"));
			}
			authz.withScope(scope);

			// Any "ats" value other than a case-insensitive "pairwise" means a public subject, and
			// that includes a missing "ats".
			var subjectType = SubjectType.PUBLIC;
			if (SubjectType.PAIRWISE.toString().equalsIgnoreCase(claimsSet.getStringClaim("ats"))) {
				subjectType = SubjectType.PAIRWISE;
			}
			authz.withSubjectType(subjectType);

			List<String> clm = decompressClaimNamesField(claimsSet).getStringListClaim("clm");
			if (CollectionUtils.isNotEmpty(clm)) {
				authz.withClaimNames(new HashSet<>(clm));
			}

			List<String> cll = claimsSet.getStringListClaim("cll");
			if (CollectionUtils.isNotEmpty(cll)) {
				authz.withClaimsLocales(LangTagUtils.parseLangTagList(cll));
			}

			Map<String, Object> cld = claimsSet.getJSONObjectClaim("cld");
			if (org.apache.commons.collections4.MapUtils.isNotEmpty(cld)) {
				authz.withClaimsData(new JSONObject(cld));
			}

			Map<String, Object> uip = claimsSet.getJSONObjectClaim("uip");
			if (org.apache.commons.collections4.MapUtils.isNotEmpty(uip)) {
				authz.withPresetClaims(new JSONObject(uip));
			}

			Map<String, Object> dat = claimsSet.getJSONObjectClaim("dat");
			if (org.apache.commons.collections4.MapUtils.isNotEmpty(dat)) {
				authz.withData(new JSONObject(dat));
			}

			// Check remaining top level, non-spec JWT claims, treat these as token attributes
			var otherTopLevelClaims = new HashMap<String, Object>();
			// Every claim outside the profile's claim set becomes a top-level parameter, which
			// mirrors the overwrite guard used when encoding.
			for (String claimName: claimsSet.getClaims().keySet()) {
				if (! profile.getClaimNames().contains(claimName)) {
					otherTopLevelClaims.put(claimName, claimsSet.getClaim(claimName));
				}
			}
			if (! otherTopLevelClaims.isEmpty()) {
				authz.withOtherTopLevelParameters(otherTopLevelClaims);
			}

		} catch (ParseException | LangTagException e) {
			// A claim of the wrong JSON type or a malformed locale rejects the whole token.
			throw new TokenDecodeException("Couldn't decode JWT claim: " + e.getMessage(), e);
		}

		return authz;
	}
}
