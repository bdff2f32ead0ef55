package com.nimbusds.authzstore;

import com.nimbusds.authzstore.codecs.DefaultPairwiseAccessTokenSubjectCodec;
import com.nimbusds.authzstore.codecs.crypto.JWS;
import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.tenants.manager.TenantContext;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Configuration.
 *
 * <ul>
 *     <li>Authorisation code:
 *     <ul>
 *         <li>{@code authzStore.code.lifetime} - int, optional, the authorization code lifetime (in seconds), must
 *         be between 60 and 600 (inclusive), default 300 sec (5 min)
 *     </ul>
 *     <li>Issued access tokens:
 *     <ul>
 *         <li>{@code authzStore.accessToken.defaultLifetime} - int, optional, the default access token lifetime
 *         (in seconds), must be a positive value, defaults to 10 minutes (600 sec).
 *         <li>{@code authzStore.accessToken.jwsAlg} (deprecated {@code authzStore.accessToken.jwsAlgorithm}) -
 *         string, optional, the JWS algorithm for signing self-contained access tokens, must be a supported JWS
 *         algorithm, default RS256
 *         <li>{@code authzStore.accessToken.jweAlg} (deprecated {@code authzStore.accessToken.jweAlgorithm}) -
 *         string, optional, the JWE algorithm for encrypting self-contained access tokens (as nested JWTs),
 *         currently supported values are: DIR, default DIR
 *         <li>{@code authzStore.accessToken.jweEnc} (deprecated {@code authzStore.accessToken.jweMethod}) -
 *         string, optional, the JWE method for encrypting self-contained access tokens (as nested JWTs), must be
 *         a method supported for direct encryption, default A128GCM
 *         <li>{@code authzStore.accessToken.includeX5C} - boolean, optional, Optional, if {@code true} the optional
 *         PEM encoded X.509 certificate chain ("x5c" header parameter) will be included in self-contained JWT
 *         access tokens. Default {@code true}.
 *         <li>{@code authzStore.accessToken.allowDirectInspection} - boolean, optional, Optional, if
 *         {@code false} direct access tokens inspection using the introspection endpoint will trigger error
 *         {@code unsupported_token_type}. Default {@code false}.
 *     </ul>
 *     <li>Issued refresh tokens:
 *     <ul>
 *         <li>{@code authzStore.refreshToken.defaultLifetime} - int, optional, the default refresh token lifetime
 *         (in seconds), must be either zero (token never expires) or a positive value, defaults to zero (never expire)
 *         <li>{@code authzStore.refreshToken.defaultRotate} - boolean, optional, if {@code true} and
 *         {@code authzStore.refreshToken.alwaysUpdate} is {@code false} a refresh token will be rotated on each
 *         request to the token refresh endpoint, default {@code false}
 *         <li>{@code authzStore.refreshToken.alwaysUpdate} - boolean, optional, if {@code true} the refresh
 *         token will always be rotated on each request to the token refresh endpoint, default {@code false}
 *         <li>{@code authzStore.refreshToken.rotatedReuseGracePeriod} - int, optional, a grace period for reuse of
 *         a rotated refresh token, in seconds, zero means no reuse, must be zero (no reuse) or a positive value,
 *         defaults to 5 seconds
 *     </ul>
 *     <li>Pairwise identifier pseudo subjects: see
 *     {@link DefaultPairwiseAccessTokenSubjectCodec.Configuration}
 *     <li>Shared secret for the authorization server API:
 *     <ul>
 *         <li>{@code authzStore.apiAccessTokenSHA256} - string, optional, the SHA-256 hash of the access token
 *         (Base64URL encoded) required to access the authorization store API. Specify to enable the authorization
 *         server API.
 *         <li>{@code authzStore.secondaryAPIAccessTokenSHA256} - string, optional, secondary SHA-256 hash of the
 *         access token (Base64URL encoded) required to access the authorization store API, for use during API
 *         access token rollover.
 *     </ul>
 *     <li>Mode and security options:
 *     <ul>
 *         <li>{@code authzStore.options.highlyAvailableMode} - boolean, optional, if {@code true} enables enhanced
 *         protection against parallel refresh token use, at slight speed penalty, default {@code true}
 *         <li>{@code authzStore.options.discardedAttributes} - string, optional, the space or comma separated
 *         attributes to discard from submitted access token attributes, not to be persisted to the authorisation
 *         store and returned upon access token inspection: {@code iss} (token issuer), {@code iat} (issuance time),
 *         {@code uat} (user authentication time), {@code scs} (successful consent timestamp), {@code cls} (last
 *         authentication timestamp), {@code uip} (user IP address). Default is empty.
 *         <li>{@code authzStore.options.issueLegacyRefreshTokens} - boolean, optional, if {@code true} the
 *         submitted client attributes {@code jti} and {@code ait} will be used to construct and issue legacy format
 *         refresh tokens (for backwards compatibility). Only applies to stateless refresh tokens. Default
 *         {@code false}. Note that legacy refresh tokens are permanent (do not expire).
 *         <li>{@code authzStore.options.legacyPlainKeysInStorage} - boolean, optional, if {@code true} stored
 *         identifier-based access tokens are also looked up under their plain (not hashed) keys. Default
 *         {@code false}.
 *     </ul>
 * </ul>
 *
 * <p>Any undefined properties in a {@link #PREFIX} namespace will be ignored.
 */
@Immutable
public class Configuration implements LoggableConfiguration {


	/**
	 * The configuration key prefix.
	 */
	public static final String PREFIX = "authzStore.";

	
	/**
	 * Authorization code configuration.
	 */
	public static class AuthorizationCode implements LoggableConfiguration {
		
		
		/**
		 * The lifetime (in seconds).
		 */
		public final long lifetime;
		
		
		/**
		 * The minimum authorization code lifetime, in seconds.
		 */
		public static final long MIN_LIFETIME = 60L;
		
		
		/**
		 * The maximum authorization code lifetime, in seconds.
		 */
		public static final long MAX_LIFETIME = 600L;
		
		
		/**
		 * The default authorization code lifetime, in seconds.
		 */
		public static final long DEFAULT_LIFETIME = 300L;
		
		
		/**
		 * Creates a new authorization code configuration.
		 *
		 * @param props Configuration properties. Must not be {@code null}.
		 *
		 * @throws PropertyParseException On a property parse exception.
		 */
		public AuthorizationCode(final Properties props)
			throws PropertyParseException {
		
			PropertyRetriever pr = new PropertyRetriever(props);
			lifetime = pr.getOptLong(PREFIX + "code.lifetime", DEFAULT_LIFETIME);
			
			// Both bounds are inclusive: 60 and 600 are accepted, while 59 or 601 are rejected.
			if (lifetime < MIN_LIFETIME) {
				throw new PropertyParseException("The authorization code lifetime must be least " + MIN_LIFETIME + " seconds",
					PREFIX + "code.lifetime", Long.toString(lifetime));
			}
			
			if (lifetime > MAX_LIFETIME) {
				throw new PropertyParseException("The authorization code lifetime must not exceed " + MAX_LIFETIME + " seconds",
					PREFIX + "code.lifetime", Long.toString(lifetime));
			}
		}
		
		
		@Override
		public void log() {
			Loggers.MAIN_LOG.info("[AS0000] Authorization code lifetime: {} s", lifetime);
		}
	}


	/**
	 * Issued access token configuration.
	 */
	public static class AccessToken implements LoggableConfiguration {


		/**
		 * Default lifetime (in seconds).
		 */
		public final long defaultLifetime;


		/**
		 * The default access token lifetime, in seconds.
		 */
		public static final long DEFAULT_DEFAULT_LIFETIME = 600L;


		/**
		 * The JWS algorithm for self-contained JWT access tokens.
		 */
		public final JWSAlgorithm jwsAlg;


		/**
		 * The default JWS algorithm for self-contained JWT access
		 * tokens.
		 */
		public static final JWSAlgorithm DEFAULT_JWS_ALG = JWSAlgorithm.RS256;


		/**
		 * The JWE algorithm for self-contained JWT access tokens.
		 */
		public final JWEAlgorithm jweAlg;


		/**
		 * The default JWE algorithm for self-contained JWT access
		 * tokens.
		 */
		public static final JWEAlgorithm DEFAULT_JWE_ALG = JWEAlgorithm.DIR;


		/**
		 * The JWE encryption method for self-contained JWT access
		 * tokens.
		 */
		public final EncryptionMethod jweEnc;


		/**
		 * The default JWE encryption method for self-contained JWT
		 * access tokens.
		 */
		public static final EncryptionMethod DEFAULT_JWE_ENC = EncryptionMethod.A128GCM;


		/**
		 * Optional, if {@code true} the optional X5C PEM encoded
		 * certificate chain will be included in self-contained JWT
		 * access tokens.
		 */
		public final boolean includeX5C;


		/**
		 * Optional, if {@code false} direct access tokens
		 * inspection using the introspection endpoint will trigger
		 * error {@code unsupported_token_type}. Default
		 * {@code false}.
		 */
		public final boolean allowDirectInspection;


		/**
		 * Optional, if {@code true} this will disable the
		 * security mechanism which results in the removal of locally
		 * controlled public subject identifiers. Default
		 * {@code false}.
		 */
		public final boolean disableSubjectSecurity;
		
		
		/**
		 * Parses the self-contained access token JWS algorithm.
		 *
		 * @param props Configuration properties. Must not be
		 *              {@code null}.
		 * 
		 * @return The JWS algorithm.
		 *
		 * @throws PropertyParseException On a property parse exception.
		 */
		static JWSAlgorithm parseJWSAlg(final Properties props)
			throws PropertyParseException {
		
			PropertyRetriever pr = new PropertyRetriever(props);
			
			JWSAlgorithm jwsAlg;

			// The recommended key wins whenever it is present as a key, even if the deprecated key
			// is also set. The deprecated key, or failing that the RS256 default, is consulted
			// only when the recommended key is absent.
			if (props.containsKey(PREFIX + "accessToken.jwsAlg")) {
				// recommended config key
				jwsAlg = JWSAlgorithm.parse(pr.getOptString(PREFIX + "accessToken.jwsAlg", DEFAULT_JWS_ALG.getName()));
			} else {
				// deprecated config key
				jwsAlg = JWSAlgorithm.parse(pr.getOptString(PREFIX + "accessToken.jwsAlgorithm", DEFAULT_JWS_ALG.getName()));
			}

			if (! JWS.SUPPORTED_ALGORITHMS.contains(jwsAlg)) {
				// The error always names the recommended key, even when the rejected value came
				// from the deprecated key.
				throw new PropertyParseException(
					"Unsupported JWS algorithm: " + jwsAlg,
					PREFIX + "accessToken.jwsAlg", jwsAlg.getName());
			}
			return jwsAlg;
		}


		/**
		 * Parses the self-contained access token JWE algorithm.
		 *
		 * @param props Configuration properties. Must not be {@code null}.
		 *
		 * @return The JWE algorithm.
		 *
		 * @throws PropertyParseException On a property parse exception.
		 */
		static JWEAlgorithm parseJWEAlg(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props);

			JWEAlgorithm jweAlg;

			// Same precedence as for the JWS algorithm. Only DIR passes the check below, so any
			// other value, from either key, is rejected.
			if (props.containsKey(PREFIX + "accessToken.jweAlg")) {
				// recommended config key
				jweAlg = JWEAlgorithm.parse(pr.getOptString(PREFIX + "accessToken.jweAlg", DEFAULT_JWE_ALG.getName()));
			} else {
				// deprecated config key
				jweAlg = JWEAlgorithm.parse(pr.getOptString(PREFIX + "accessToken.jweAlgorithm", DEFAULT_JWE_ALG.getName()));
			}

			if (! JWEAlgorithm.DIR.equals(jweAlg)) {
				throw new PropertyParseException(
					"Unsupported JWE algorithm: " + jweAlg,
					PREFIX + "accessToken.jweAlg", jweAlg.getName());
			}
			return jweAlg;
		}


		/**
		 * Parses the self-contained access token JWE method.
		 *
		 * @param props Configuration properties. Must not be {@code null}.
		 *
		 * @return The JWE method.
		 *
		 * @throws PropertyParseException On a property parse exception.
		 */
		static EncryptionMethod parseJWEEnc(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props);

			EncryptionMethod jweEnc;

			// Same precedence as for the JWS algorithm. The method must be one that direct
			// encryption supports, with A128GCM as the default.
			if (props.containsKey(PREFIX + "accessToken.jweEnc")) {
				// recommended config key
				jweEnc = EncryptionMethod.parse(pr.getOptString(PREFIX + "accessToken.jweEnc", DEFAULT_JWE_ENC.getName()));
			} else {
				// deprecated config key
				jweEnc = EncryptionMethod.parse(pr.getOptString(PREFIX + "accessToken.jweMethod", DEFAULT_JWE_ENC.getName()));
			}

			if (! DirectEncrypter.SUPPORTED_ENCRYPTION_METHODS.contains(jweEnc)) {
				throw new PropertyParseException(
					"Unsupported JWE method: " + jweEnc,
					PREFIX + "accessToken.jweEnc", jweEnc.getName());
			}
			return jweEnc;
		}


		/**
		 * Creates a new issued access token configuration.
		 *
		 * @param props Configuration properties. Must not be {@code null}.
		 *
		 * @throws PropertyParseException On a property parse exception.
		 */
		public AccessToken(final Properties props)
			throws PropertyParseException {
		
			PropertyRetriever pr = new PropertyRetriever(props);

			defaultLifetime = pr.getOptLong(PREFIX + "accessToken.defaultLifetime", DEFAULT_DEFAULT_LIFETIME);
			
			// Zero is rejected here, unlike the refresh token lifetime, where zero means the token
			// never expires.
			if (defaultLifetime <= 0)
				throw new PropertyParseException("The access token lifetime must be a positive value",
					PREFIX + "accessToken.defaultLifetime", Long.toString(defaultLifetime));
			
			jwsAlg = parseJWSAlg(props);

			jweAlg = parseJWEAlg(props);

			jweEnc = parseJWEEnc(props);

			includeX5C = pr.getOptBoolean(PREFIX + "accessToken.includeX5C", true);

			allowDirectInspection = pr.getOptBoolean(PREFIX + "accessToken.allowDirectInspection", false);

			// Defaults to false. When true, log() reports the setting at warn level.
			disableSubjectSecurity = pr.getOptBoolean(PREFIX + "accessToken.disableSubjectSecurity", false);
		}
		
		
		@Override
		public void log() {
			Loggers.MAIN_LOG.info("[AS0001] Default access token lifetime: {} s", defaultLifetime);
			Loggers.MAIN_LOG.info("[AS0003] Self-contained access token JWS algorithm: {}", jwsAlg);
			Loggers.MAIN_LOG.info("[AS0033] Self-contained access token JWE algorithm: {}", jweAlg);
			Loggers.MAIN_LOG.info("[AS0034] Self-contained access token JWE method: {}", jweEnc);
			Loggers.MAIN_LOG.info("[AS0036] Self-contained access token include \"x5c\" JWT header: {}", includeX5C);
			Loggers.MAIN_LOG.info("[AS0006] Direct access token inspection is allowed: {}", allowDirectInspection);
			// Logged at warn rather than info, whatever the value.
			Loggers.MAIN_LOG.warn("[AS0032] Disabled public subject security in self-contained access tokens: {}",
					disableSubjectSecurity);
		}
	}


	/**
	 * Issued refresh token configuration.
	 */
	public static class RefreshToken implements LoggableConfiguration {


		/**
		 * Default lifetime (in seconds).
		 */
		public final long defaultLifetime;


		/**
		 * The default refresh token lifetime, in seconds.
		 */
		public static final long DEFAULT_DEFAULT_LIFETIME = 0L;


		/**
		 * Optional, if {@code true} the refresh token will always
		 * be updated when regenerating an access token, otherwise an
		 * existing refresh token can be reused during its validity.
		 *
		 * @deprecated Instead use {@link #defaultRotate} for
		 *             controlling updating and rotation.
		 */
		@Deprecated
		public final boolean alwaysUpdate;


		/**
		 * The default setting for rotating refresh tokens (if
		 * {@link #alwaysUpdate} is {@code false}).
		 */
		public final boolean defaultRotate;


		/**
		 * The default rotated refresh token reuse grace period, in
		 * seconds.
		 */
		public static final int DEFAULT_ROTATED_REUSE_GRACE_PERIOD = 5;


		/**
		 * The grace period for reuse of a rotated refresh token, in
		 * seconds.
		 */
		public final int rotatedReuseGracePeriod;


		/**
		 * Parses the refresh token configuration.
		 *
		 * @param props Configuration properties. Must not be {@code null}.
		 *
		 * @throws PropertyParseException On a property parse exception.
		 */
		public RefreshToken(final Properties props)
			throws PropertyParseException {
			
			PropertyRetriever pr = new PropertyRetriever(props);
			
			defaultLifetime = pr.getOptLong(PREFIX + "refreshToken.defaultLifetime", DEFAULT_DEFAULT_LIFETIME);
			
			// Zero is allowed and means no expiration; only negative values are rejected.
			if (defaultLifetime < 0)
				throw new PropertyParseException("The refresh token lifetime must zero (no expiration) or a positive value",
					PREFIX + "refreshToken.defaultLifetime", Long.toString(defaultLifetime));

			// need to do this to ensure the alwaysUpdate takes precedence
			alwaysUpdate = pr.getOptBoolean(PREFIX + "refreshToken.alwaysUpdate", false);
			// alwaysUpdate takes precedence: when it is true, defaultRotate is forced to true
			// whatever "refreshToken.defaultRotate" says. That is why alwaysUpdate is read first.
			defaultRotate = alwaysUpdate || pr.getOptBoolean(PREFIX + "refreshToken.defaultRotate", false);

			rotatedReuseGracePeriod = pr.getOptInt(PREFIX + "refreshToken.rotatedReuseGracePeriod", DEFAULT_ROTATED_REUSE_GRACE_PERIOD);
			// Zero disables reuse of a rotated refresh token; negative values are rejected.
			if (rotatedReuseGracePeriod < 0)
				throw new PropertyParseException("The rotated refresh token reuse grace period must be zero (no reuse) or a positive value",
						PREFIX + "refreshToken.rotatedReuseGracePeriod", Long.toString(rotatedReuseGracePeriod));
		}


		@Override
		public void log() {
			Loggers.MAIN_LOG.info("[AS0012] Default refresh token lifetime: {} s", defaultLifetime);
			Loggers.MAIN_LOG.info("[AS0013] Default rotate refresh token: {}", defaultRotate);
			Loggers.MAIN_LOG.info("[AS0010] Always update refresh token (deprecated): {}", alwaysUpdate);
			Loggers.MAIN_LOG.info("[AS0014] Rotated refresh token reuse grace period: {} s", rotatedReuseGracePeriod);
		}
	}


	/**
	 * Revocation configuration.
	 */
	public static class Revocation implements LoggableConfiguration {

		
		/**
		 * The default revocation timestamp bias, in seconds.
		 */
		public static final int DEFAULT_CHECK_BIAS = 0;


		/**
		 * The revocation timestamp bias for issued JWT access and
		 * refresh tokens. Positive values increase, negative values
		 * decrease the {@code iat} timestamp for the revocation
		 * check, in seconds.
		 */
		public final int checkBias;


		/**
		 * Creates a new revocation configuration.
		 *
		 * @param props Configuration properties. Must not be {@code null}.
		 *
		 * @throws PropertyParseException On a property parse exception.
		 */
		public Revocation(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props);

			// There is no range check, so negative biases are accepted and lower the iat timestamp
			// used in the revocation check.
			checkBias = pr.getOptInt(PREFIX + "revocation.checkBias", DEFAULT_CHECK_BIAS);
		}


		@Override
		public void log() {
			Loggers.MAIN_LOG.info("[AS0050] Revocation timestamp check bias: {} s", checkBias);
		}
	}


	/**
	 * Options configuration.
	 */
	public static class Options implements LoggableConfiguration {

		
		/**
		 * The highly available mode flag. If {@code true} enables
		 * extra security measures against parallel refresh token
		 * use, at a slight speed penalty. Default {@code true}.
		 */
		public final boolean highlyAvailableMode;


		/**
		 * The attributes to discard from submitted access token
		 * attributes, before persisting to the authorisation store
		 * and inspection.
		 */
		public final Set<String> discardedAttributes;


		/**
		 * The discardable attributes.
		 */
		public static final Set<String> DISCARDABLE_ATTRIBUTES = Set.of(
			"iss", "iat", "uat", "scs", "cls", "uip"
		);


		/**
		 * Optional, if {@code true} the submitted client properties
		 * {@code jti} and {@code ait} will be used to construct
		 * and issue legacy format refresh tokens (never expiring
		 * data stored within the token itself) for backwards
		 * compatibility. Only applies to stateless refresh tokens.
		 * Default {@code false}.
		 */
		public final boolean issueLegacyRefreshTokens;


		/**
		 * If {@code true} stored identifier-based access tokens are
		 * also looked up under their plain (not hashed) keys. Default
		 * {@code false}.
		 */
		public final boolean legacyPlainKeysInStorage;


		/**
		 * Creates a new options configuration.
		 *
		 * @param props Configuration properties. Must not be {@code null}.
		 *
		 * @throws PropertyParseException On a property parse exception.
		 */
		public Options(final Properties props)
			throws PropertyParseException {

			PropertyRetriever pr = new PropertyRetriever(props);
			
			// Unlike the other boolean options, this one defaults to true.
			highlyAvailableMode = pr.getOptBoolean(PREFIX + "options.highlyAvailableMode", true);

			String attrList = pr.getOptString(PREFIX + "options.discardedAttributes", null);

			// Both an absent value and a blank one give an empty, immutable set.
			if (StringUtils.isBlank(attrList)) {
				discardedAttributes = Collections.emptySet();
			} else {
				// Splits on any run of spaces and commas, with empty tokens dropped, so "iss,,
				// iat" gives [iss, iat]. Duplicates collapse, and the configured order is kept for
				// logging.
				discardedAttributes = new LinkedHashSet<>(Arrays.asList(StringUtils.split(attrList, " ,")));

				if (! DISCARDABLE_ATTRIBUTES.containsAll(discardedAttributes)) {
					// Only the unknown names go into the error. For example, "iss foo" reports
					// [foo].
					Set<String> unsupported = new LinkedHashSet<>(discardedAttributes);
					unsupported.removeAll(DISCARDABLE_ATTRIBUTES);
					throw new PropertyParseException(
							"Unsupported attribute(s) to discard: " + unsupported.toString(),
							PREFIX + "options.discardedAttributes", attrList);
				}
			}

			issueLegacyRefreshTokens = pr.getOptBoolean(PREFIX + "options.issueLegacyRefreshTokens", false);

			legacyPlainKeysInStorage = pr.getOptBoolean(PREFIX + "options.legacyPlainKeysInStorage", false);
		}


		@Override
		public void log() {
			Loggers.MAIN_LOG.info("[AS0029] Highly-available mode enabled: {}", highlyAvailableMode);
			Loggers.MAIN_LOG.info("[AS0028] Discarded attributes: {}", discardedAttributes);
			Loggers.MAIN_LOG.info("[AS0011] Issue legacy refresh tokens: {}", issueLegacyRefreshTokens);
			Loggers.MAIN_LOG.info("[AS0027] Legacy plain access token keys in storage: {}", legacyPlainKeysInStorage);
		}
	}


	/**
	 * Authorization code configuration.
	 */
	public final AuthorizationCode code;


	/**
	 * Issued access token configuration.
	 */
	public final AccessToken accessToken;
	
	
	/**
	 * Issued refresh token configuration.
	 */
	public final RefreshToken refreshToken;


	/**
	 * Access and refresh token revocation configuration.
	 */
	public final Revocation revocation;


	/**
	 * Pairwise identifiers codec configuration.
	 */
	public final DefaultPairwiseAccessTokenSubjectCodec.Configuration pairwiseSubjects;
	
	
	/**
	 * SHA-256 hashes of access tokens (Base64URL-encoded) required to
	 * access the authorization store API, {@code null} if none are
	 * configured (API disabled).
	 */
	public final SHA256BasedAccessTokenValidator apiAccessTokenSHA256;


	/**
	 * Options configuration.
	 */
	public final Options options;
	
	
	/**
	 * Creates a new authorization server configuration.
	 *
	 * @param props Configuration properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On a configuration exception.
	 */
	public Configuration(final Properties props)
		throws ConfigurationException {

		// Map the secondary API access token hash onto an additional
		// authzStore.apiAccessTokenSHA256.* key
		String secondaryTokenHash = props.getProperty(PREFIX + "secondaryAPIAccessTokenSHA256");
		// The secondary hash is copied into the caller's Properties under a key in the
		// "authzStore.apiAccessTokenSHA256." namespace, so the validator below picks it up as one
		// more accepted token. This changes the passed-in object, and it must run before the
		// validator is built. A blank or whitespace-only value is skipped.
		if (secondaryTokenHash != null && ! secondaryTokenHash.trim().isEmpty()) {
			props.setProperty(PREFIX + "apiAccessTokenSHA256.xxx", secondaryTokenHash);
		}

		try {
			PropertyRetriever pr = new PropertyRetriever(props);

			// Returns null when neither the primary nor any prefixed additional hash is set. log()
			// relies on that null to report the API as disabled.
			apiAccessTokenSHA256 = SHA256BasedAccessTokenValidator.from(pr, PREFIX + "apiAccessTokenSHA256",
					false, PREFIX + "apiAccessTokenSHA256.");

			// Configuration property authzStore.apiAccessToken no longer supported
			if (pr.getOptString(PREFIX + "apiAccessToken", null) != null) {
				throw new ConfigurationException("Configuration property authzStore.apiAccessToken no longer supported, use authzStore.apiAccessTokenSHA256 instead");
			}

			// The sub-configurations are parsed in this order, and the first one that fails aborts
			// construction with nothing partly built.
			code = new AuthorizationCode(props);
			accessToken = new AccessToken(props);
			refreshToken = new RefreshToken(props);
			revocation = new Revocation(props);
			pairwiseSubjects = new DefaultPairwiseAccessTokenSubjectCodec.Configuration(props);
			options = new Options(props);

		} catch (PropertyParseException e) {

			// Every PropertyParseException is turned into a ConfigurationException whose message
			// names the offending property key.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}
	
	
	@Override
	public void log() {
		code.log();
		accessToken.log();
		refreshToken.log();
		revocation.log();
		pairwiseSubjects.log();
		Loggers.MAIN_LOG.info("[AS0030] Authorization store API access token configured / API enabled: {}", apiAccessTokenSHA256 != null);
		if (apiAccessTokenSHA256 != null)
			Loggers.MAIN_LOG.info("[AS0031] Additional authorization store API access tokens: {}", apiAccessTokenSHA256.getNumberConfiguredTokens() - 1);
		options.log();
	}


	/**
	 * Returns a JSON object representation of this configuration, keyed
	 * by the property names (without the {@link #PREFIX}). The API access
	 * token hashes are not included.
	 *
	 * @return The JSON object.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		o.put("code.lifetime", code.lifetime);
		o.put("accessToken.defaultLifetime", accessToken.defaultLifetime);
		o.put("accessToken.jwsAlg", accessToken.jwsAlg.getName());
		o.put("accessToken.jweAlg", accessToken.jweAlg.getName());
		o.put("accessToken.jweEnc", accessToken.jweEnc.getName());
		o.put("accessToken.includeX5C", accessToken.includeX5C);
		o.put("accessToken.allowDirectInspection", accessToken.allowDirectInspection);
		o.put("accessToken.disableSubjectSecurity", accessToken.disableSubjectSecurity);
		o.put("refreshToken.defaultLifetime", refreshToken.defaultLifetime);
		o.put("refreshToken.defaultRotate", refreshToken.defaultRotate);
		o.put("refreshToken.alwaysUpdate", refreshToken.alwaysUpdate);
		o.put("refreshToken.rotatedReuseGracePeriod", refreshToken.rotatedReuseGracePeriod);
		o.put("revocation.checkBias", revocation.checkBias);
		o.put("options.highlyAvailableMode", options.highlyAvailableMode);
		o.put("options.discardedAttributes", new ArrayList<>(options.discardedAttributes));
		o.put("options.issueLegacyRefreshTokens", options.issueLegacyRefreshTokens);
		o.put("options.legacyPlainKeysInStorage", options.legacyPlainKeysInStorage);
		return o;
	}


	/**
	 * Saves this configuration into the specified tenant context.
	 * 
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 */
	public void cacheInto(final TenantContext tenantCtx) {
		
		// The configuration is stored under the class name, the same key that getCachedFrom reads.
		// The other attributes of the tenant context are not touched.
		tenantCtx.setAttribute(Configuration.class.getName(), this);
	}


	/**
	 * Gets this configuration from the specified tenant context.
	 * 
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 * 
	 * @return The configuration, {@code null} if not cached.
	 */
	@Nullable
	public static Configuration getCachedFrom(final TenantContext tenantCtx) {
		
		return tenantCtx.getAttribute(Configuration.class.getName(), Configuration.class);
	}
	
	
	/**
	 * Gets or creates this configuration from the specified tenant
	 * context.
	 * 
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 * 
	 * @return The configuration.
	 */
	public static Configuration from(final TenantContext tenantCtx) {
		
		// Returns the cached instance when there is one. Otherwise it parses the tenant
		// properties, caches the result and returns it. A ConfigurationException from parsing
		// propagates, and nothing is cached in that case.
		Configuration config = getCachedFrom(tenantCtx);
		if (config != null) {
			return config;
		}

		config = new Configuration(tenantCtx.getTenantProperties());
		config.cacheInto(tenantCtx);
		return config;
	}
}
