package com.nimbusds.authzstore;

import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.minidev.json.JSONObject;

import org.apache.commons.collections4.CollectionUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.hibernate.search.annotations.Indexed;

/**
 * Modifiable authorisation record.
 */
@Indexed
public class ModifiableAuthorizationRecord extends BaseAuthorization implements AuthorizationRecord {


	/**
	 * Refresh token.
	 */
	private @Nullable RefreshToken refreshToken;


	/**
	 * The refresh token issue date.
	 */
	private @Nullable Instant refreshTokenIssueDate;


	/**
	 * The authorisation record update date, {@code null} if not set.
	 */
	private @Nullable Instant updateDate;


	/**
	 * Creates a new empty modifiable authorisation record.
	 *
	 * @param subject  The OpenID Connect subject. Must not be
	 *                 {@code null}.
	 * @param clientID The OAuth 2.0 client identifier. Must not be
	 *                 {@code null}.
	 */
	public ModifiableAuthorizationRecord(final Subject subject, final ClientID clientID) {
		super(subject, clientID);
	}


	/**
	 * Creates a new modifiable authorisation record as a copy of the
	 * specified read-only one.
	 *
	 * @param baseAuthz The base authorisation. Must not be {@code null}.
	 */
	public ModifiableAuthorizationRecord(final ReadOnlyBaseAuthorization baseAuthz) {
		// Copies every base attribute into a fresh record; collections and JSON objects are copied
		// into new containers so later edits here do not reach the source. Refresh token, its
		// issue date and the update date stay unset, since a read-only base authorisation does not
		// carry them.
		this(baseAuthz.getSubject(), baseAuthz.getClientID());
		setActor(baseAuthz.getActor());
		if (baseAuthz.getScope() != null) {
			final Scope scope = new Scope();
			scope.addAll(baseAuthz.getScope());
			setScope(scope);
		}
		if (baseAuthz.getSavedScope() != null) {
			final Scope scope = new Scope();
			scope.addAll(baseAuthz.getSavedScope());
			setSavedScope(scope);
		}
		setLongLived(baseAuthz.isLongLived());
		setIssuesRefreshToken(baseAuthz.issuesRefreshToken());
		setRefreshTokenLifetime(baseAuthz.getRefreshTokenLifetime());
		setRefreshTokenMaxIdle(baseAuthz.getRefreshTokenMaxIdleTime());
		setRotatesRefreshToken(baseAuthz.rotatesRefreshToken());
		setAllowsIDTokenRefresh(baseAuthz.allowsIDTokenRefresh());
		setAccessTokenLifetime(baseAuthz.getAccessTokenLifetime());
		setAccessTokenEncoding(baseAuthz.getAccessTokenEncoding());
		setIssuesEncryptedAccessToken(baseAuthz.issuesEncryptedAccessToken());
		setAccessTokenSubjectType(baseAuthz.getAccessTokenSubjectType());
		setIssuer(baseAuthz.getIssuer());
		setIssueDate(baseAuthz.getIssueDate());
		if (baseAuthz.getAudienceList() != null) {
			setAudienceList(new ArrayList<>(baseAuthz.getAudienceList()));
		}
		if (baseAuthz.getClaimNames() != null) {
			setClaimNames(new HashSet<>(baseAuthz.getClaimNames()));
		}
		if (baseAuthz.getSavedClaimNames() != null) {
			setSavedClaimNames(new HashSet<>(baseAuthz.getSavedClaimNames()));
		}
		if (baseAuthz.getClaimsLocales() != null) {
			setClaimsLocales(new ArrayList<>(baseAuthz.getClaimsLocales()));
		}
		// Claims data is passed by reference, not copied, so the source and this record share the
		// same JSON object.
		setClaimsData(baseAuthz.getClaimsData());
		if (baseAuthz.getPresetUserInfoClaims() != null) {
			final JSONObject presetUserInfoClaims = new JSONObject();
			presetUserInfoClaims.putAll(baseAuthz.getPresetUserInfoClaims());
			setPresetUserInfoClaims(presetUserInfoClaims);
		}
		if (baseAuthz.getData() != null) {
			final JSONObject data = new JSONObject();
			data.putAll(baseAuthz.getData());
			setData(data);
		}
	}


	/**
	 * Creates a new modifiable authorisation record as a copy of the
	 * specified one.
	 *
	 * @param authorizationRecord The authorisation record. Must not be
	 *                            {@code null}.
	 */
	public ModifiableAuthorizationRecord(final AuthorizationRecord authorizationRecord) {
		// Same copy as the base-authorisation constructor, plus the refresh token, its issue date
		// and the update date that only an authorisation record carries.
		this(authorizationRecord.getSubject(), authorizationRecord.getClientID());
		setActor(authorizationRecord.getActor());
		if (authorizationRecord.getScope() != null) {
			final Scope scope = new Scope();
			scope.addAll(authorizationRecord.getScope());
			setScope(scope);
		}
		if (authorizationRecord.getSavedScope() != null) {
			final Scope scope = new Scope();
			scope.addAll(authorizationRecord.getSavedScope());
			setSavedScope(scope);
		}
		setLongLived(authorizationRecord.isLongLived());
		setIssuesRefreshToken(authorizationRecord.issuesRefreshToken());
		setRefreshTokenLifetime(authorizationRecord.getRefreshTokenLifetime());
		setRefreshTokenMaxIdle(authorizationRecord.getRefreshTokenMaxIdleTime());
		setRotatesRefreshToken(authorizationRecord.rotatesRefreshToken());
		setAllowsIDTokenRefresh(authorizationRecord.allowsIDTokenRefresh());
		setRefreshToken(authorizationRecord.getRefreshToken());
		setRefreshTokenIssueDate(authorizationRecord.getRefreshTokenIssueDate());
		setAccessTokenLifetime(authorizationRecord.getAccessTokenLifetime());
		setAccessTokenEncoding(authorizationRecord.getAccessTokenEncoding());
		setIssuesEncryptedAccessToken(authorizationRecord.issuesEncryptedAccessToken());
		setAccessTokenSubjectType(authorizationRecord.getAccessTokenSubjectType());
		setIssuer(authorizationRecord.getIssuer());
		setIssueDate(authorizationRecord.getIssueDate());
		setUpdateDate(authorizationRecord.getUpdateDate());
		if (authorizationRecord.getAudienceList() != null) {
			setAudienceList(new ArrayList<>(authorizationRecord.getAudienceList()));
		}
		if (authorizationRecord.getClaimNames() != null) {
			setClaimNames(new HashSet<>(authorizationRecord.getClaimNames()));
		}
		if (authorizationRecord.getSavedClaimNames() != null) {
			setSavedClaimNames(new HashSet<>(authorizationRecord.getSavedClaimNames()));
		}
		if (authorizationRecord.getClaimsLocales() != null) {
			setClaimsLocales(new ArrayList<>(authorizationRecord.getClaimsLocales()));
		}
		// Claims data is shared with the source record rather than copied.
		setClaimsData(authorizationRecord.getClaimsData());
		if (authorizationRecord.getPresetUserInfoClaims() != null) {
			final JSONObject presetUserInfoClaims = new JSONObject();
			presetUserInfoClaims.putAll(authorizationRecord.getPresetUserInfoClaims());
			setPresetUserInfoClaims(presetUserInfoClaims);
		}
		if (authorizationRecord.getData() != null) {
			final JSONObject data = new JSONObject();
			data.putAll(authorizationRecord.getData());
			setData(data);
		}
	}


	/**
	 * Gets the refresh token.
	 *
	 * @return The refresh token, {@code null} if not set.
	 */
	@Override
	public @Nullable RefreshToken getRefreshToken() {

		return refreshToken;
	}


	/**
	 * Sets the refresh token.
	 *
	 * @param refreshToken The refresh token, {@code null} if not set.
	 */
	public void setRefreshToken(final @Nullable RefreshToken refreshToken) {

		this.refreshToken = refreshToken;
	}


	/**
	 * Returns the refresh token issue date, null if not set.
	 */
	@Override
	public @Nullable Instant getRefreshTokenIssueDate() {

		return refreshTokenIssueDate;
	}


	/**
	 * Sets the refresh token issue date, null to clear it.
	 */
	public void setRefreshTokenIssueDate(final @Nullable Instant refreshTokenIssueDate) {

		this.refreshTokenIssueDate = refreshTokenIssueDate;
	}


	/**
	 * Gets the authorisation record update date.
	 *
	 * @return The authorisation record update date, {@code null} if
	 *         not set.
	 */
	@Override
	public @Nullable Instant getUpdateDate() {

		return updateDate;
	}


	/**
	 * Sets the authorisation record update date.
	 *
	 * @param updateDate The authorisation record update date,
	 *                   {@code null} if not set.
	 */
	public void setUpdateDate(final @Nullable Instant updateDate) {

		this.updateDate = updateDate;
	}


	/**
	 * Updates the issue and update timestamps of this modifiable
	 * authorisation record w.r.t. the specified previous version of
	 * the authorisation record.
	 *
	 * @param previousVersion The previous version of the authorisation
	 *                        record, {@code null} if new.
	 */
	public void updateTimestamps(final @Nullable AuthorizationRecord previousVersion) {

		// On an update, the original issue date is carried over from the previous version so that
		// it survives a re-save. The asserts only run with assertions enabled and check that both
		// versions belong to the same subject and client.
		if (previousVersion != null) {
			assert previousVersion.getSubject().equals(getSubject());
			assert previousVersion.getClientID().equals(getClientID());
			setIssueDate(previousVersion.getIssueDate());
		} else if (getIssueDate() == null) {
			// A new record without an issue date is issued now.
			setIssueDate(Instant.now());
		}
		// The update date is always reset to now, also for a new record with no previous version.
		updateDate = Instant.now();
	}


	/**
	 * Discards the specified attributes from this modifiable
	 * authorisation record. Performs no action if the specified
	 * discard set is {@code null} or empty.
	 *
	 * @param discardSpec The specification of the attributes to
	 *                    discard, {@code null} if none. Must be subset
	 *                    of {@link #ISS}, {@link #IAT}, {@code "uat"},
	 *                    {@link #SCS}, {@link #CLS} and {@link #UIP}.
	 */
	public void discardAttributes(final @Nullable Set<String> discardSpec) {

		// Null or empty specification returns at once with no change. Names outside the listed set
		// are ignored.
		if (CollectionUtils.isEmpty(discardSpec)) {
			return;
		}

		if (discardSpec.contains(ISS)) {
			setIssuer(null);
		}
		if (discardSpec.contains(IAT)) {
			setIssueDate(null);
		}
		// The update date has no named constant, so its JSON key "uat" is matched literally here
		// and must agree with toJSONObject and parse.
		if (discardSpec.contains("uat")) {
			setUpdateDate(null);
		}
		if (discardSpec.contains(SCS)) {
			setSavedScope(null);
		}
		if (discardSpec.contains(CLS)) {
			setSavedClaimNames(null);
		}
		if (discardSpec.contains(UIP)) {
			setPresetUserInfoClaims(null);
		}
	}


	/**
	 * Adds the refresh token ("rft"), its issue date ("rti") and the update date ("uat") to the
	 * base JSON. Each is left out when null, and dates are written as whole epoch seconds, so
	 * sub-second precision is lost on a round trip.
	 */
	@Override
	public JSONObject toJSONObject() {

		JSONObject o = super.toJSONObject();

		if (refreshToken != null) {
			o.put("rft", refreshToken.getValue());
		}

		if (refreshTokenIssueDate != null) {
			o.put("rti", refreshTokenIssueDate.getEpochSecond());
		}

		if (updateDate != null) {
			o.put("uat", updateDate.getEpochSecond());
		}

		return o;
	}


	/**
	 * Equal only to another ModifiableAuthorizationRecord with equal base attributes and equal
	 * refresh token, refresh token issue date and update date.
	 */
	@Override
	public boolean equals(final @Nullable Object o) {

		if (this == o) {
			return true;
		}
		if (!(o instanceof ModifiableAuthorizationRecord)) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}

		final ModifiableAuthorizationRecord record = (ModifiableAuthorizationRecord) o;

		if (!Objects.equals(refreshToken, record.refreshToken)) {
			return false;
		}
		if (!Objects.equals(refreshTokenIssueDate, record.refreshTokenIssueDate)) {
			return false;
		}
		return Objects.equals(updateDate, record.updateDate);
	}


	/**
	 * Built from the same fields as equals so equal records hash alike.
	 */
	@Override
	public int hashCode() {

		int result = super.hashCode();
		result = 31 * result + (refreshToken != null ? refreshToken.hashCode() : 0);
		result = 31 * result + (refreshTokenIssueDate != null ? refreshTokenIssueDate.hashCode() : 0);
		result = 31 * result + (updateDate != null ? updateDate.hashCode() : 0);
		return result;
	}


	/**
	 * Parses an authorisation record from the specified JSON object.
	 *
	 * @param jsonObject The JSON object. Must not be {@code null}.
	 *
	 * @return The authorisation record.
	 *
	 * @throws ParseException If the specified JSON object doesn't
	 *                        represent a valid authorisation record.
	 */
	public static ModifiableAuthorizationRecord parse(final JSONObject jsonObject)
		throws ParseException {

		// The base parse reads the shared attributes; they are then moved into a record of this
		// type, and the record-only keys are read from the same JSON object.
		final BaseAuthorization baseAuthz = BaseAuthorization.parse(jsonObject);

		final ModifiableAuthorizationRecord authzRec = new ModifiableAuthorizationRecord(
			baseAuthz.getSubject(),
			baseAuthz.getClientID());

		authzRec.setActor(baseAuthz.getActor());
		authzRec.setScope(baseAuthz.getScope());
		authzRec.setSavedScope(baseAuthz.getSavedScope());
		authzRec.setLongLived(baseAuthz.isLongLived());
		// The access token encoding is set here and again further down; both calls store the same
		// value.
		authzRec.setAccessTokenEncoding(baseAuthz.getAccessTokenEncoding());
		authzRec.setIssuesRefreshToken(baseAuthz.issuesRefreshToken());
		authzRec.setRefreshTokenLifetime(baseAuthz.getRefreshTokenLifetime());
		authzRec.setRefreshTokenMaxIdle(baseAuthz.getRefreshTokenMaxIdleTime());
		authzRec.setRotatesRefreshToken(baseAuthz.rotatesRefreshToken());
		authzRec.setAllowsIDTokenRefresh(baseAuthz.allowsIDTokenRefresh());

		if (jsonObject.containsKey("rft")) {
			authzRec.setRefreshToken(new RefreshToken(JSONObjectUtils.getString(jsonObject, "rft")));
		}

		if (jsonObject.containsKey("rti")) {
			long t = JSONObjectUtils.getLong(jsonObject, "rti");
			// Zero or negative epoch seconds leave the refresh token issue date null, so "rti": 0
			// reads as not set.
			if (t > 0) {
				authzRec.setRefreshTokenIssueDate(Instant.ofEpochSecond(t));
			}
		}

		authzRec.setAccessTokenLifetime(baseAuthz.getAccessTokenLifetime());
		authzRec.setAccessTokenEncoding(baseAuthz.getAccessTokenEncoding());
		authzRec.setIssuesEncryptedAccessToken(baseAuthz.issuesEncryptedAccessToken());
		authzRec.setAccessTokenSubjectType(baseAuthz.getAccessTokenSubjectType());
		authzRec.setIssuer(baseAuthz.getIssuer());
		authzRec.setIssueDate(baseAuthz.getIssueDate());

		if (jsonObject.containsKey("uat")) {
			long t = JSONObjectUtils.getLong(jsonObject, "uat");
			// As with "rti", a value of zero or less leaves the update date null.
			if (t > 0) {
				authzRec.setUpdateDate(Instant.ofEpochSecond(t));
			}
		}

		// Unlike the copy constructors, these take the parsed values directly without copying them
		// into new containers.
		authzRec.setAudienceList(baseAuthz.getAudienceList());
		authzRec.setClaimNames(baseAuthz.getClaimNames());
		authzRec.setSavedClaimNames(baseAuthz.getSavedClaimNames());
		authzRec.setClaimsLocales(baseAuthz.getClaimsLocales());
		authzRec.setClaimsData(baseAuthz.getClaimsData());
		authzRec.setPresetUserInfoClaims(baseAuthz.getPresetUserInfoClaims());
		authzRec.setData(baseAuthz.getData());

		return authzRec;
	}


	/**
	 * Parses an authorisation record from the specified JSON object
	 * string.
	 *
	 * @param jsonObjectString The JSON object string. Must not be
	 *                         {@code null}.
	 *
	 * @return The authorisation record.
	 *
	 * @throws ParseException If the specified JSON object string
	 *                        doesn't represent a valid authorisation
	 *                        record.
	 */
	public static ModifiableAuthorizationRecord parse(final String jsonObjectString)
		throws ParseException {

		return parse(JSONObjectUtils.parse(jsonObjectString));
	}
}
