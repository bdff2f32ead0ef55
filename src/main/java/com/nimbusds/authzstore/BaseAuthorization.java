package com.nimbusds.authzstore;

import com.nimbusds.authzstore.impl.EntityBridge;
import com.nimbusds.common.json.JSON;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.sdk.SubjectType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.hibernate.search.annotations.Analyze;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.FieldBridge;

/**
 * Base authorisation grant (e.g. for an OAuth 2.0 authorisation code, refresh
 * token or authorisation code).
 */
public class BaseAuthorization implements ReadOnlyBaseAuthorization {
	
	
	/**
	 * JSON Web Token (JWT) subject.
	 */
	@Field(analyze = Analyze.NO, bridge = @FieldBridge(impl = EntityBridge.class))
	private final Subject subject;

	
	/**
	 * Actor, optional.
	 */
	@Field(analyze = Analyze.NO, bridge = @FieldBridge(impl = EntityBridge.class))
	@Nullable
	private Actor actor;
	

	/**
	 * The client identifier.
	 */
	@Field(analyze = Analyze.NO, bridge = @FieldBridge(impl = EntityBridge.class))
	private final ClientID clientID;


	/**
	 * Authorised scope.
	 */
	@Nullable
	private Scope scope;


	/**
	 * Saved scope.
	 */
	@Nullable
	private Scope savedScope;


	/**
	 * Specifies if the grant is long-lived.
	 */
	private boolean longLived = false;


	/**
	 * Specifies if a refresh token should be issued with the access token.
	 */
	private boolean issuesRefreshToken = false;


	/**
	 * If the grant is long lived and issues a refresh token, the optional
	 * lifetime of the refresh token, in seconds.
	 */
	private Optional<Long> refreshTokenLifetime = Optional.empty();


	/**
	 * If the grant is long lived and issues a refresh token, the optional
	 * maximum idle time of the refresh token (before the authorisation gets
	 * revoked), in seconds, zero if the token doesn't expire during idle.
	 */
	private long refreshTokenMaxIdleTime = 0L;


	/**
	 * Optional refresh token rotation.
	 */
	private Optional<Boolean> rotatesRefreshToken = Optional.empty();


	/**
	 * Specifies whether the ID token can be replaced by a refreshed ID
	 * token.
	 */
	private boolean allowsIDTokenRefresh = false;


	/**
	 * The access token lifetime, in seconds.
	 */
	private Optional<Long> accessTokenLifetime = Optional.empty();


	/**
	 * The access token encoding.
	 */
	private TokenEncoding accessTokenEncoding = TokenEncoding.SELF_CONTAINED;
	
	
	/**
	 * Specifies whether the issued access token should be encrypted.
	 */
	private boolean issuesEncryptedAccessToken = false;


	/**
	 * The access token subject type.
	 */
	private SubjectType accessTokenSubjectType = SubjectType.PUBLIC;


	/**
	 * JSON Web Token (JWT) issuer.
	 */
	@Nullable
	private Issuer issuer;


	/**
	 * JSON Web Token (JWT) issue date.
	 */
	@Nullable
	private Instant issueDate;


	/**
	 * JSON Web Token (JWT) audience.
	 */
	@Nullable
	private List<Audience> audienceList;


	/**
	 * Names of individual claims to include in the issued tokens (ID, JWT
	 * access token or JWT authorisation grant).
	 */
	@Nullable
	private Set<String> claimNames;


	/**
	 * Names of individual claims to include in last issued tokens (ID, JWT
	 * access token or JWT authorisation grant).
	 */
	@Nullable
	private Set<String> savedClaimNames;


	/**
	 * Optional list of preferred locales for regular claims.
	 */
	@Nullable
	private List<LangTag> claimsLocales;


	/**
	 * Optional additional data for the interpretation of the regular claims.
	 */
	@Nullable
	private JSONObject claimsData;


	/**
	 * Preset user information claims.
	 */
	@Nullable
	private JSONObject presetUserInfoClaims;


	/**
	 * Optional additional data associated with the authorisation grant.
	 */
	@Nullable
	private JSONObject data;


	/**
	 * Creates a new base authorisation grant.
	 *
	 * @param subject  The JSON Web Token (JWT) subject. Represents the
	 *                 resource owner (user). Must not be {@code null}.
	 * @param clientId The client identifier. Must not be {@code null}.
	 */
	public BaseAuthorization(final Subject subject, final ClientID clientId) {
		
		// The subject and client ID are the only mandatory fields. Every other field starts at its
		// declared default.
		if (subject == null) {
			throw new IllegalArgumentException("The subject must not be null");
		}
		this.subject = subject;
		
		if (clientId == null) {
			throw new IllegalArgumentException("The client identifier must not be null");
		}
		this.clientID = clientId;
	}


	/**
	 * This is a copy constructor. A null subject or client ID in the source fails the same way as
	 * in the primary constructor.
	 */
	public BaseAuthorization(final ReadOnlyBaseAuthorization authz) {
		this(authz.getSubject(), authz.getClientID());

		setActor(authz.getActor());

		// The scope is copied into a new Scope so that later changes to this copy do not reach the
		// source grant's scope.
		if (authz.getScope() != null) {
			Scope scope = new Scope();
			scope.addAll(authz.getScope());
			setScope(scope);
		}

		if (authz.getSavedScope() != null) {
			Scope scope = new Scope();
			scope.addAll(authz.getSavedScope());
			setSavedScope(scope);
		}

		setLongLived(authz.isLongLived());

		setIssuesRefreshToken(authz.issuesRefreshToken());
		setRefreshTokenLifetime(authz.getRefreshTokenLifetime());
		setRefreshTokenMaxIdle(authz.getRefreshTokenMaxIdleTime());
		setRotatesRefreshToken(authz.rotatesRefreshToken());
		setAllowsIDTokenRefresh(authz.allowsIDTokenRefresh());

		setAccessTokenLifetime(authz.getAccessTokenLifetime());
		setAccessTokenEncoding(authz.getAccessTokenEncoding());
		setIssuesEncryptedAccessToken(authz.issuesEncryptedAccessToken());
		setAccessTokenSubjectType(authz.getAccessTokenSubjectType());
		setIssuer(authz.getIssuer());
		setIssueDate(authz.getIssueDate());

		// The list, set and JSON containers are copied one level deep. Their elements, and the
		// values inside the JSON objects, are shared with the source.
		if (authz.getAudienceList() != null) {
			setAudienceList(new ArrayList<>(authz.getAudienceList()));
		}

		if (authz.getClaimNames() != null) {
			setClaimNames(new HashSet<>(authz.getClaimNames()));
		}

		if (authz.getSavedClaimNames() != null) {
			setSavedClaimNames(new HashSet<>(authz.getSavedClaimNames()));
		}

		if (authz.getClaimsLocales() != null) {
			setClaimsLocales(new ArrayList<>(authz.getClaimsLocales()));
		}

		// Unlike the preset claims and data below, the claims data object is not copied. Both
		// grants refer to the same JSONObject.
		setClaimsData(authz.getClaimsData());

		if (authz.getPresetUserInfoClaims() != null) {
			JSONObject presetUserInfoClaims = new JSONObject();
			presetUserInfoClaims.putAll(authz.getPresetUserInfoClaims());
			setPresetUserInfoClaims(presetUserInfoClaims);
		}

		if (authz.getData() != null) {
			JSONObject data = new JSONObject();
			data.putAll(authz.getData());
			setData(data);
		}
	}


	@Override
	public Subject getSubject() {	
		return subject;
	}


	@Nullable
	@Override
	public Actor getActor() {
		return actor;
	}


	/**
	 * Sets the top-level actor. Optional.
	 *
	 * @param actor The actor, {@code null} if not specified.
	 */
	public void setActor(@Nullable final Actor actor) {
		this.actor = actor;
	}


	@Override
	public ClientID getClientID() {
		return clientID;
	}


	@Nullable
	@Override
	public Scope getScope() {
		return scope;
	}


	/**
	 * Sets the authorised scope.
	 *
	 * @param scope The scope, {@code null} if not specified.
	 */
	public void setScope(@Nullable final Scope scope) {
		this.scope = scope;
	}


	@Nullable
	@Override
	public Scope getSavedScope() {
		return savedScope;
	}


	/**
	 * Sets the saved scope.
	 *
	 * @param scope The scope, {@code null} if not specified.
	 */
	public void setSavedScope(@Nullable final Scope scope) {
		savedScope = scope;
	}


	@Override
	public boolean isLongLived() {
		return longLived;
	}


	/**
	 * Specifies whether the authorisation is long-lived.
	 *
	 * @param isLongLived {@code true} if the authorisation is long-lived.
	 */
	public void setLongLived(final boolean isLongLived) {
		this.longLived = isLongLived;
	}


	@Override
	public boolean issuesRefreshToken() {
		return issuesRefreshToken;
	}


	/**
	 * Specifies whether a refresh token should be issued with the access
	 * token.
	 *
	 * @param issueRefreshToken {@code true} if a refresh token should be
	 *                          issued with the access token.
	 */
	public void setIssuesRefreshToken(final boolean issueRefreshToken) {
		this.issuesRefreshToken = issueRefreshToken;
	}


	@Override
	public Optional<Long> getRefreshTokenLifetime() {
		return refreshTokenLifetime;
	}


	/**
	 * Sets the optional refresh token lifetime.
	 *
	 * @param refreshTokenLifetime The lifetime to set. May be empty for no
	 *                             expiration.
	 */
	public void setRefreshTokenLifetime(final Optional<Long> refreshTokenLifetime) {
		this.refreshTokenLifetime = refreshTokenLifetime;
	}
	
	
	/**
	 * Sets the refresh token lifetime.
	 *
	 * @param lifetime The lifetime to set, in seconds, negative for no
	 *                 expiration.
	 */
	public void setRefreshTokenLifetime(final long lifetime) {
		// Zero is kept as a lifetime here, and only negative values clear it. The access token
		// setter differs: there, zero also clears the lifetime.
		if (lifetime >= 0) {
			this.refreshTokenLifetime = Optional.of(lifetime);
		} else {
			this.refreshTokenLifetime = Optional.empty();
		}
	}


	@Override
	public long getRefreshTokenMaxIdleTime() {
		return refreshTokenMaxIdleTime;
	}


	/**
	 * Sets the maximum idle time of the refresh token (before the
	 * authorisation gets revoked).
	 *
	 * @param maxIdleTime The refresh token maximum idle time, zero if the
	 *                    token doesn't expire during idle.
	 */
	public void setRefreshTokenMaxIdle(final long maxIdleTime) {
		this.refreshTokenMaxIdleTime = maxIdleTime;
	}


	@Override
	public Optional<Boolean> rotatesRefreshToken() {
		return rotatesRefreshToken;
	}


	/**
	 * Enables or disables refresh token rotation.
	 *
	 * @param rotateRefreshToken The refresh token rotation.
	 */
	public void setRotatesRefreshToken(final Optional<Boolean> rotateRefreshToken) {
		this.rotatesRefreshToken = rotateRefreshToken;
	}


	@Override
	public boolean allowsIDTokenRefresh() {
		return allowsIDTokenRefresh;
	}


	/**
	 * Enables or disables ID token refresh.
	 *
	 * @param allowsRefresh {@code true} if ID token refresh is allowed.
	 */
	public void setAllowsIDTokenRefresh(final boolean allowsRefresh) {
		this.allowsIDTokenRefresh = allowsRefresh;
	}


	@Override
	public Optional<Long> getAccessTokenLifetime() {
		return accessTokenLifetime;
	}


	/**
	 * Sets the optional access token lifetime.
	 *
	 * @param lifetime The lifetime to set. May be empty for no expiration.
	 */
	public void setAccessTokenLifetime(Optional<Long> lifetime) {
		accessTokenLifetime = lifetime;
	}


	/**
	 * Sets the access token lifetime.
	 *
	 * @param lifetime The lifetime, in seconds. Zero or negative value for
	 *                 no expiration.
	 */
	public void setAccessTokenLifetime(final long lifetime) {
		// Zero clears the lifetime just as a negative value does. For example, 0 leads to empty
		// and 3600 leads to Optional.of(3600).
		if (lifetime > 0) {
			accessTokenLifetime = Optional.of(lifetime);
		} else {
			accessTokenLifetime = Optional.empty();
		}
	}


	@Override
	public TokenEncoding getAccessTokenEncoding() {
		return accessTokenEncoding;
	}


	/**
	 * Sets the access token encoding.
	 *
	 * @param accessTokenEncoding The access token encoding. Must match the
	 *                            {@link #issuesEncryptedAccessToken encrypt
	 *                            access token} flag. Must not be
	 *                            {@code null}.
	 */
	public void setAccessTokenEncoding(final TokenEncoding accessTokenEncoding) {
		// Null is rejected so that toJSONObject and ensureLegal can use the encoding without a
		// null check.
		if (accessTokenEncoding == null) {
			throw new IllegalArgumentException("The access token encoding must not be null");
		}
		this.accessTokenEncoding = accessTokenEncoding;
	}


	@Override
	public boolean issuesEncryptedAccessToken() {
		return issuesEncryptedAccessToken;
	}


	/**
	 * Specifies whether the access token should be encrypted.
	 *
	 * @param encryptAccessToken {@code true} if the access token should be
	 *                           encrypted.
	 */
	public void setIssuesEncryptedAccessToken(final boolean encryptAccessToken) {
		this.issuesEncryptedAccessToken = encryptAccessToken;
	}


	@Override
	public SubjectType getAccessTokenSubjectType() {
		return accessTokenSubjectType;
	}


	/**
	 * Sets the access token subject type.
	 *
	 * @param subjectType The subject type. Must not be {@code null}.
	 */
	public void setAccessTokenSubjectType(SubjectType subjectType) {
		// Null is rejected because toJSONObject calls name() on this value unconditionally.
		if (subjectType == null) {
			throw new IllegalArgumentException("The access token subject type must not be null");
		}
		accessTokenSubjectType = subjectType;
	}



	@Nullable
	@Override
	public Issuer getIssuer() {
		return issuer;
	}


	/**
	 * Sets the optional JWT access token issuer.
	 *
	 * @param issuer The JWT access token issuer, {@code null} if not
	 *               specified.
	 */
	public void setIssuer(@Nullable final Issuer issuer) {
		this.issuer = issuer;
	}


	@Nullable
	@Override
	public Instant getIssueDate() {
		return issueDate;
	}


	/**
	 * Sets the optional JWT access token issue date.
	 *
	 * @param issueDate The JWT access token issue date, {@code null} if not
	 *                  specified.
	 */
	public void setIssueDate(@Nullable final Instant issueDate) {
		this.issueDate = issueDate;
	}


	@Nullable
	@Override
	public List<Audience> getAudienceList() {
		return audienceList;
	}


	/**
	 * Sets the optional JWT access token audience list.
	 *
	 * @param audienceList The JWT access token audience list, {@code null}
	 *                     if not specified.
	 */
	public void setAudienceList(@Nullable final List<Audience> audienceList) {
		this.audienceList = audienceList;
	}


	@Nullable
	@Override
	public Set<String> getClaimNames() {
		return claimNames;
	}


	/**
	 * Sets the names of individual claims to include in the issued tokens 
	 * (ID, JWT access or authorisation grant JWT token). Optional.
	 *
	 * @param claimNames The claim names, {@code null} if not specified.
	 */
	public void setClaimNames(@Nullable final Set<String> claimNames) {
		this.claimNames = claimNames;
	}


	@Nullable
	@Override
	public Set<String> getSavedClaimNames() {
		return savedClaimNames;
	}


	/**
	 * Sets the names of individual claims to include in the last issued
	 * tokens (ID, JWT access or authorisation grant JWT token). Optional.
	 *
	 * @param claimNames The claim names, {@code null} if not specified.
	 */
	public void setSavedClaimNames(@Nullable final Set<String> claimNames) {
		this.savedClaimNames = claimNames;
	}
	
	
	@Nullable
	@Override
	public List<LangTag> getClaimsLocales() {
		return claimsLocales;
	}


	/**
	 * Sets the optional list of preferred locales for regular claims.
	 *
	 * @param claimsLocales The preferred locales, {@code null} if not
	 *                      specified.
	 */
	public void setClaimsLocales(@Nullable final List<LangTag> claimsLocales) {
		this.claimsLocales = claimsLocales;
	}


	@Nullable
	@Override
	public JSONObject getClaimsData() {
		return claimsData;
	}


	/**
	 * Sets the optional additional data for the interpretation of the
	 * regular claims.
	 *
	 * @param claimsData The additional data, {@code null} if not specified.
	 */
	public void setClaimsData(@Nullable final JSONObject claimsData) {
		this.claimsData = claimsData;
	}
	
	
	@Nullable
	@Override
	public JSONObject getPresetUserInfoClaims() {
		return presetUserInfoClaims;
	}


	/**
	 * Sets the preset user information claims.
	 *
	 * @param presetUserInfoClaims The preset user information claims,
	 *                             {@code null} if not specified.
	 */
	public void setPresetUserInfoClaims(@Nullable final JSONObject presetUserInfoClaims) {
		this.presetUserInfoClaims = presetUserInfoClaims;
	}


	@Nullable
	@Override
	public JSONObject getData() {
		return data;
	}


	/**
	 * Sets the optional additional data associated with the authorisation
	 * grant.
	 *
	 * @param data The additional data, {@code null} if not specified.
	 */
	public void setData(@Nullable final JSONObject data) {
		this.data = data;
	}


	/**
	 * Applies the specified defaults to the authorisation grant where
	 * necessary.
	 *
	 * @param config The authorisation issuer configuration. Must not be
	 *               {@code null}.
	 */
	public void applyDefaults(final Configuration config) {

		applyDefaults(
			config.accessToken.defaultLifetime,
			config.refreshToken.defaultLifetime,
			config.refreshToken.defaultRotate
		);
	}


	/**
	 * Applies the specified defaults to the authorisation grant where
	 * necessary.
	 *
	 * @param defaultAccessTokenLifetime The default lifetime for issued
	 *                                   access tokens, in seconds. Must be
	 *                                   a positive integer.
	 * @param defaultRefreshTokenLifetime The default lifetime for issued
	 *                                    refresh tokens, in seconds. Must
	 *                                    be zero or positive.
	 * @param defaultRefreshTokenRotate The default refresh token rotation.
	 */
	public void applyDefaults(final long defaultAccessTokenLifetime,
				  final long defaultRefreshTokenLifetime,
				  final boolean defaultRefreshTokenRotate) {

		// The arguments are validated before any field changes. A rejected call therefore leaves
		// the grant untouched.
		if (defaultAccessTokenLifetime <= 0) {
			throw new IllegalArgumentException("The default access token lifetime must be positive");
		}

		if (defaultRefreshTokenLifetime < 0) {
			throw new IllegalArgumentException("The default refresh token lifetime must be zero or positive");
		}

		// A default is filled in only where no value was set, so explicit settings always win. The
		// refresh token defaults are applied only when refresh tokens are issued, which matches
		// what ensureLegal requires.
		if (accessTokenLifetime.isEmpty()) {
			accessTokenLifetime = Optional.of(defaultAccessTokenLifetime);
		}

		if (issuesRefreshToken() && refreshTokenLifetime.isEmpty()) {
			refreshTokenLifetime = Optional.of(defaultRefreshTokenLifetime);
		}

		if (issuesRefreshToken() && rotatesRefreshToken.isEmpty()) {
			rotatesRefreshToken = Optional.of(defaultRefreshTokenRotate);
		}

		// When no issue date is set, it is stamped with the current time, so each call on a fresh
		// grant yields a different value.
		if (issueDate == null) {
			issueDate = Instant.now();
		}
	}
	
	
	/**
	 * Ensures the authorisation grant does not contain illegal / 
	 * inconsistent data.
	 *
	 * @throws IllegalStateException Illegal / inconsistent data in the
	 *                               authorisation grant.
	 */
	@Override
	public void ensureLegal() {

		// The access token lifetime is always required. Run applyDefaults first to fill in a
		// missing one.
		if (accessTokenLifetime.isEmpty()) {
			throw new IllegalStateException("Illegal authorization: Unspecified access token lifetime");
		}

		// Encryption is only accepted with a self-contained encoding. An identifier-encoded token
		// combined with the encrypt flag is rejected here, although setAccessTokenEncoding and
		// setIssuesEncryptedAccessToken each accept the combination separately.
		if (issuesEncryptedAccessToken && TokenEncoding.IDENTIFIER.equals(accessTokenEncoding)) {
			throw new IllegalStateException("Illegal authorization: Access token encryption applied to self-contained token encoding only");

		}

		// These two refresh token checks apply only when refresh tokens are issued.
		if (issuesRefreshToken && refreshTokenLifetime.isEmpty()) {
			throw new IllegalStateException("Illegal authorization: Unspecified refresh token lifetime");
		}

		if (issuesRefreshToken && rotatesRefreshToken.isEmpty()) {
			throw new IllegalStateException("Illegal authorization: Unspecified refresh token rotation");
		}
	}


	@Override
	public JSONObject toJSONObject() {

		JSONObject o = new JSONObject();

		o.put("sub", subject.getValue());

		if (actor != null) {
			o.put("act", actor.toJSONObject());
		}

		o.put("cid", clientID.getValue());

		// A scope that is empty, like a null one, is omitted. It parses back as null, so an empty
		// scope does not survive a round trip and the copy will not be equal to the original.
		if (CollectionUtils.isNotEmpty(scope)) {
			o.put("scp", scope.toStringList());
		}

		if (CollectionUtils.isNotEmpty(savedScope)) {
			o.put("scs", savedScope.toStringList());
		}

		o.put("lng", longLived);

		o.put("irt", issuesRefreshToken);

		// Refresh token settings are written only while issuesRefreshToken is true. If the flag is
		// false, the lifetime, idle time, rotation and ID token refresh values held in memory are
		// lost on a round trip through JSON, and parse restores their defaults.
		if (issuesRefreshToken && refreshTokenLifetime.isPresent()) {
			o.put("rtl", refreshTokenLifetime.get());
		}

		// A max idle time of zero means the token does not expire during idle, so it is omitted.
		// Parse then leaves the field at its zero default, which keeps the round trip consistent.
		if (issuesRefreshToken && refreshTokenMaxIdleTime > 0L) {
			o.put("rtm", refreshTokenMaxIdleTime);
		}

		if (issuesRefreshToken && rotatesRefreshToken.isPresent()) {
			o.put("rtr", rotatesRefreshToken.get());
		}

		// Only a true value is written. An absent "idr" parses back as the false default.
		if (issuesRefreshToken && allowsIDTokenRefresh) {
			o.put("idr", true);
		}

		// The access token lifetime is written whenever it is present, regardless of any other
		// flag.
		accessTokenLifetime.ifPresent(lifetime -> o.put("atl", lifetime));

		o.put("ate", accessTokenEncoding.toString());

		o.put("atc", issuesEncryptedAccessToken);

		o.put("ats", accessTokenSubjectType.name());

		if (issuer != null) {
			o.put("iss", issuer.getValue());
		}

		if (issueDate != null) {
			o.put("iat", issueDate.getEpochSecond());
		}

		if (CollectionUtils.isNotEmpty(audienceList)) {
			JSONArray audList = new JSONArray();
			for (Audience aud: audienceList) {
				audList.add(aud.getValue());
			}
			o.put("aud", audList);
		}

		// Claim names are written as a list in the set's iteration order. An empty set is omitted
		// and parses back as null, so it is not equal to the original after a round trip.
		if (claimNames != null && ! claimNames.isEmpty()) {
			o.put("clm", new ArrayList<>(claimNames));
		}

		if (savedClaimNames != null && ! savedClaimNames.isEmpty()) {
			o.put("cls", new ArrayList<>(savedClaimNames));
		}

		if (CollectionUtils.isNotEmpty(claimsLocales)) {
			List<String> locList = new ArrayList<>(claimsLocales.size());
			for (LangTag loc: claimsLocales) {
				locList.add(loc.toString());
			}
			o.put("cll", locList);
		}

		if (claimsData != null) {
			o.put("cld", claimsData);
		}

		// An empty preset claims object is omitted and parses back as null. By contrast, "cld" and
		// "dat" are written whenever they are non-null, even when empty.
		if (MapUtils.isNotEmpty(presetUserInfoClaims)) {
			o.put("uip", presetUserInfoClaims);
		}

		if (data != null) {
			o.put("dat", data);
		}

		return o;
	}


	@Override
	public String toJSONString() {
		return JSON.toJSON(toJSONObject());
	}


	@Override
	public String toString() {
		return toJSONString();
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof BaseAuthorization)) return false;
		BaseAuthorization that = (BaseAuthorization) o;
		// Equality covers every field. Because round trips drop empty collections and the refresh
		// settings of grants that issue no refresh token, a parsed copy can compare unequal to its
		// source.
		return isLongLived() == that.isLongLived() && issuesRefreshToken() == that.issuesRefreshToken() && Objects.equals(getRefreshTokenLifetime(), that.getRefreshTokenLifetime()) && Objects.equals(getRefreshTokenMaxIdleTime(), that.getRefreshTokenMaxIdleTime()) && Objects.equals(rotatesRefreshToken(), that.rotatesRefreshToken()) && Objects.equals(allowsIDTokenRefresh(), that.allowsIDTokenRefresh()) && Objects.equals(getAccessTokenLifetime(), that.getAccessTokenLifetime()) && issuesEncryptedAccessToken() == that.issuesEncryptedAccessToken() && getSubject().equals(that.getSubject()) && Objects.equals(getActor(), that.getActor()) && getClientID().equals(that.getClientID()) && Objects.equals(getScope(), that.getScope()) && Objects.equals(getSavedScope(), that.getSavedScope()) && getAccessTokenEncoding() == that.getAccessTokenEncoding() && getAccessTokenSubjectType() == that.getAccessTokenSubjectType() && Objects.equals(getIssuer(), that.getIssuer()) && Objects.equals(getIssueDate(), that.getIssueDate()) && Objects.equals(getAudienceList(), that.getAudienceList()) && Objects.equals(getClaimNames(), that.getClaimNames()) && Objects.equals(getSavedClaimNames(), that.getSavedClaimNames()) && Objects.equals(getClaimsLocales(), that.getClaimsLocales()) && Objects.equals(getClaimsData(), that.getClaimsData()) && Objects.equals(getPresetUserInfoClaims(), that.getPresetUserInfoClaims()) && Objects.equals(getData(), that.getData());
	}


	@Override
	public int hashCode() {
		// The hash covers the same fields as equals, which keeps the two consistent.
		return Objects.hash(getSubject(), getActor(), getClientID(), getScope(), getSavedScope(), isLongLived(), issuesRefreshToken(), getRefreshTokenLifetime(), getRefreshTokenMaxIdleTime(), rotatesRefreshToken(), allowsIDTokenRefresh(), getAccessTokenLifetime(), getAccessTokenEncoding(), issuesEncryptedAccessToken(), getAccessTokenSubjectType(), getIssuer(), getIssueDate(), getAudienceList(), getClaimNames(), getSavedClaimNames(), getClaimsLocales(), getClaimsData(), getPresetUserInfoClaims(), getData());
	}


	/**
	 * Parses a base authorisation grant from the specified JSON object.
	 *
	 * @param o The JSON object to parse. Must not be {@code null}.
	 *
	 * @return The base authorisation grant.
	 *
	 * @throws ParseException If the base authorisation grant couldn't be
	 *                        parsed successfully.
	 */
	public static BaseAuthorization parse(final JSONObject o)
		throws ParseException {

		// The subject and client ID are required. JSONObjectUtils.getString fails the parse when
		// either is missing.
		Subject subject = new Subject(JSONObjectUtils.getString(o, "sub"));

		ClientID clientID = new ClientID(JSONObjectUtils.getString(o, "cid"));

		BaseAuthorization authz = new BaseAuthorization(subject, clientID);

		authz.setActor(Actor.parseTopLevel(o));

		if (o.containsKey("scp")) {
			String[] sArray = JSONObjectUtils.getStringArray(o, "scp");
			authz.setScope(Scope.parse(Arrays.asList(sArray)));
		}

		if (o.containsKey("scs")) {
			String[] sArray = JSONObjectUtils.getStringArray(o, "scs");
			authz.setSavedScope(Scope.parse(Arrays.asList(sArray)));
		}

		if (o.containsKey("lng")) {
			authz.setLongLived(JSONObjectUtils.getBoolean(o, "lng"));
		}

		if (o.containsKey("irt")) {
			authz.setIssuesRefreshToken(JSONObjectUtils.getBoolean(o, "irt"));
		}

		// The refresh token fields are read only after "irt" has been applied. Reordering these
		// blocks would make issuesRefreshToken() still return false here, and "rtl", "rtm", "rtr"
		// and "idr" would be silently dropped.
		if (authz.issuesRefreshToken() && o.containsKey("rtl")) {
			authz.setRefreshTokenLifetime(Optional.of(JSONObjectUtils.getLong(o, "rtl")));
		}

		if (authz.issuesRefreshToken() && o.containsKey("rtm")) {
			authz.setRefreshTokenMaxIdle(JSONObjectUtils.getLong(o, "rtm"));
		}

		// When refresh tokens are issued and "rtr" is absent, rotation becomes an explicit false
		// rather than staying empty. The parsed grant therefore passes the rotation check in
		// ensureLegal, and applyDefaults will not replace it with the configured default.
		if (authz.issuesRefreshToken()) {
			if (o.containsKey("rtr")) {
				authz.setRotatesRefreshToken(Optional.of(JSONObjectUtils.getBoolean(o, "rtr")));
			} else {
				authz.setRotatesRefreshToken(Optional.of(false));
			}

			if (o.containsKey("idr")) {
				authz.setAllowsIDTokenRefresh(JSONObjectUtils.getBoolean(o, "idr"));
			}
		}

		if (o.containsKey("atl")) {
			authz.setAccessTokenLifetime(Optional.of(JSONObjectUtils.getLong(o, "atl")));
		}

		if (o.containsKey("ate")) {
			String encoding = JSONObjectUtils.getString(o, "ate");
			// The comparison ignores case. Any value other than the two known encodings fails the
			// parse instead of falling back to the default.
			if (encoding.equalsIgnoreCase(TokenEncoding.IDENTIFIER.toString())) {
				authz.setAccessTokenEncoding(TokenEncoding.IDENTIFIER);
			} else if (encoding.equalsIgnoreCase(TokenEncoding.SELF_CONTAINED.toString())) {
				authz.setAccessTokenEncoding(TokenEncoding.SELF_CONTAINED);
			} else {
				throw new ParseException("Invalid access token encoding: " + encoding);
			}
		}

		if (o.containsKey("atc")) {
			authz.setIssuesEncryptedAccessToken(JSONObjectUtils.getBoolean(o, "atc"));
		}

		// A missing "ats" falls back to PUBLIC, the same as the field's initial value.
		authz.setAccessTokenSubjectType(JSONObjectUtils.getEnum(o, "ats", SubjectType.class, SubjectType.PUBLIC));

		if (o.containsKey("iss")) {
			authz.setIssuer(new Issuer(JSONObjectUtils.getString(o, "iss")));
		}

		if (o.containsKey("iat")) {
			long t = JSONObjectUtils.getLong(o, "iat");
			// Zero or a negative value leaves the issue date null. A later applyDefaults will then
			// stamp it with the current time.
			if (t > 0L) {
				authz.setIssueDate(Instant.ofEpochSecond(t));
			}
		}

		if (o.containsKey("aud")) {
			authz.setAudienceList(Audience.create(JSONObjectUtils.getStringList(o, "aud")));
		}

		if (o.containsKey("clm")) {
			// A LinkedHashSet keeps the stored order of the names and collapses duplicates. For
			// example, ["email","name","email"] becomes {email, name}.
			authz.setClaimNames(new LinkedHashSet<>(JSONObjectUtils.getStringList(o, "clm")));
		}

		if (o.containsKey("cls")) {
			authz.setSavedClaimNames(new LinkedHashSet<>(JSONObjectUtils.getStringList(o, "cls")));
		}

		if (o.containsKey("cll")) {
			String[] sArray = JSONObjectUtils.getStringArray(o, "cll");
			List<LangTag> langTagList = new ArrayList<>(sArray.length);
			for (String langTagName : sArray) {
				try {
					// Every locale is checked. The first invalid tag fails the whole parse, and
					// the message names the offending tag.
					langTagList.add(LangTag.parse(langTagName));
				} catch (LangTagException e) {
					throw new ParseException("Invalid language tag \"" + langTagName + "\": " + e.getMessage(), e);
				}
			}
			authz.setClaimsLocales(langTagList);
		}

		if (o.containsKey("cld")) {
			authz.setClaimsData(JSONObjectUtils.getJSONObject(o, "cld"));
		}

		if (o.containsKey("uip")) {
			authz.setPresetUserInfoClaims(JSONObjectUtils.getJSONObject(o, "uip"));
		}

		if (o.containsKey("dat")) {
			authz.setData(JSONObjectUtils.getJSONObject(o, "dat"));
		}

		return authz;
	}


	/**
	 * Parses a base authorisation grant from the specified JSON object
	 * string.
	 *
	 * @param jsonObjectString The JSON object string to parse. Must not
	 *                         be {@code null}.
	 *
	 * @return The base authorisation grant.
	 *
	 * @throws ParseException If the base authorisation grant couldn't be
	 *                        parsed successfully.
	 */
	public static BaseAuthorization parse(final String jsonObjectString)
		throws ParseException {

		// This parses the string into a JSON object and then delegates, so malformed JSON also
		// surfaces as a ParseException.
		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
