package com.nimbusds.authzstore.impl.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.authzstore.BaseAuthorization;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.langtag.LangTagUtils;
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
import com.nimbusds.openid.connect.sdk.SubjectType;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Base authorization form DynamoDB transformer.
 *
 * <ul>
 *     <li>{@link ReadOnlyBaseAuthorization#getSubject()} maps to
 *         {@code sub}.
 *     <li>{@link ReadOnlyBaseAuthorization#getActor()} maps to
 *         {@code act}.
 *     <li>{@link ReadOnlyBaseAuthorization#getScope()} maps to
 *         {@code scp}.
 *     <li>{@link ReadOnlyBaseAuthorization#getSavedScope()} maps to
 *         {@code scs}.
 *     <li>{@link ReadOnlyBaseAuthorization#getClientID()} maps to
 *         {@code cid}.
 *     <li>{@link ReadOnlyBaseAuthorization#issuesRefreshToken()} maps to
 *         {@code irt}.
 *     <li>{@link ReadOnlyBaseAuthorization#getRefreshTokenLifetime()}
 *         maps to {@code rtl}.
 *     <li>{@link ReadOnlyBaseAuthorization#getRefreshTokenMaxIdleTime()}
 *         maps to {@code rtm}.
 *     <li>{@link ReadOnlyBaseAuthorization#rotatesRefreshToken()} maps to
 *         {@code rtr}.
 *     <li>{@link ReadOnlyBaseAuthorization#allowsIDTokenRefresh()} maps
 *         to {@code idr}.
 *     <li>{@link ReadOnlyBaseAuthorization#getAccessTokenLifetime()} maps
 *         to {@code atl}.
 *     <li>{@link ReadOnlyBaseAuthorization#issuesEncryptedAccessToken()}
 *         maps to {@code atc}.
 *     <li>{@link ReadOnlyBaseAuthorization#getAccessTokenEncoding()}
 *         maps to {@code ate}.
 *     <li>{@link ReadOnlyBaseAuthorization#getAccessTokenSubjectType()}
 *         maps to {@code ats}.
 *     <li>{@link ReadOnlyBaseAuthorization#getIssuer()} maps to
 *         {@code iss}.
 *     <li>{@link ReadOnlyBaseAuthorization#getAudienceList()} maps to
 *         {@code aud}.
 *     <li>{@link ReadOnlyBaseAuthorization#getClaimNames()} maps to
 *         {@code clm}.
 *     <li>{@link ReadOnlyBaseAuthorization#getSavedClaimNames()} maps to
 *         {@code cls}.
 *     <li>{@link ReadOnlyBaseAuthorization#getClaimsLocales()} maps to
 *         {@code cll}.
 *     <li>{@link ReadOnlyBaseAuthorization#getClaimsData()} maps to
 *         {@code cld}.
 *     <li>{@link ReadOnlyBaseAuthorization#getPresetUserInfoClaims()}
 *         maps to {@code uip}.
 *     <li>{@link ReadOnlyBaseAuthorization#getData()} maps to
 *         {@code dat}.
 *     <li>{@link ReadOnlyBaseAuthorization#getIssueDate()} maps to
 *         {@code iat}.
 * </ul>
 *
 * <p>See:
 *
 * <ul>
 *     <li>{@link AuthorizationRecordTransformer}.
 * </ul>
 */
class BaseAuthorizationTransformer {


	/**
	 * Stores a base authorization.
	 *
	 * @param baseAuthorization The base authorization.
	 *
	 * @return The authorization item.
	 */
	static Item toItem(final ReadOnlyBaseAuthorization baseAuthorization) {

		Item item = new Item()
			.withString("sub", baseAuthorization.getSubject().getValue())
			.withString("cid", baseAuthorization.getClientID().getValue());

		if (baseAuthorization.getActor() != null) {
			item.withString("act", baseAuthorization.getActor().getSubject().getValue());
		}

		if (CollectionUtils.isNotEmpty(baseAuthorization.getScope())) {
			item.withList("scp", baseAuthorization.getScope().toStringList());
		}

		if (CollectionUtils.isNotEmpty(baseAuthorization.getSavedScope())) {
			item.withList("scs", baseAuthorization.getSavedScope().toStringList());
		}

		item.withBoolean("irt", baseAuthorization.issuesRefreshToken());
		// An absent refresh token lifetime is written as -1, so rtl is always present in stored
		// items.
		item.withLong("rtl", baseAuthorization.getRefreshTokenLifetime().orElse(-1L));

		// Max idle time, rotation and ID token refresh are only written when refresh tokens are
		// issued; on load they are likewise only read in that case.
		if (baseAuthorization.issuesRefreshToken()) {

			// A max idle time of zero or below is not stored; on load the attribute is then absent
			// and left unset.
			if (baseAuthorization.getRefreshTokenMaxIdleTime() > 0) {
				item.withLong("rtm", baseAuthorization.getRefreshTokenMaxIdleTime());
			}
			// Rotation is stored only when true; on load an absent rtr becomes Optional.of(false),
			// not an empty Optional.
			if (baseAuthorization.rotatesRefreshToken().orElse(false)) {
				item.withBoolean("rtr", true);
			}
			if (baseAuthorization.allowsIDTokenRefresh()) {
				item.withBoolean("idr", true);
			}
		}

		// An absent access token lifetime is not written; on load atl is then left unset.
		baseAuthorization.getAccessTokenLifetime().ifPresent(atl -> item.withLong("atl", atl));

		// Encodings other than self-contained and identifier leave ate unset, which loads back as
		// no encoding set.
		if (TokenEncoding.SELF_CONTAINED.equals(baseAuthorization.getAccessTokenEncoding())) {
			item.withString("ate", "S");
		} else if (TokenEncoding.IDENTIFIER.equals(baseAuthorization.getAccessTokenEncoding())) {
			item.withString("ate", "I");
		}

		item.withBoolean("atc", baseAuthorization.issuesEncryptedAccessToken());

		// Only the pairwise subject type is recorded; any other type is not stored and loads back
		// as the default.
		if (SubjectType.PAIRWISE.equals(baseAuthorization.getAccessTokenSubjectType())) {
			item.withString("ats", "PW");
		}

		if (baseAuthorization.getIssuer() != null) {
			item.withString("iss", baseAuthorization.getIssuer().getValue());
		}

		if (baseAuthorization.getIssueDate() != null) {
			// Stored as epoch seconds, dropping sub-second precision.
			item.withLong("iat", baseAuthorization.getIssueDate().getEpochSecond());
		}

		if (CollectionUtils.isNotEmpty(baseAuthorization.getAudienceList())) {
			item.withList("aud", Audience.toStringList(baseAuthorization.getAudienceList()));
		}

		if (CollectionUtils.isNotEmpty(baseAuthorization.getClaimNames())) {
			item.withList("clm", toList(baseAuthorization.getClaimNames()));
		}

		if (CollectionUtils.isNotEmpty(baseAuthorization.getSavedClaimNames())) {
			item.withList("cls", toList(baseAuthorization.getSavedClaimNames()));
		}

		if (CollectionUtils.isNotEmpty(baseAuthorization.getClaimsLocales())) {
			item.withList("cll", LangTagUtils.toStringList(baseAuthorization.getClaimsLocales()));
		}

		if (baseAuthorization.getClaimsData() != null) {
			item.withJSON("cld", baseAuthorization.getClaimsData().toJSONString());
		}

		if (baseAuthorization.getPresetUserInfoClaims() != null) {
			item.withJSON("uip", baseAuthorization.getPresetUserInfoClaims().toJSONString());
		}

		if (baseAuthorization.getData() != null) {
			item.withJSON("dat", baseAuthorization.getData().toJSONString());
		}

		return item;
	}


	/**
	 * Parses a base authorization.
	 *
	 * @param item The Item to parse.
	 *
	 * @return The resulting base authorization.
	 *
	 * @throws ParseException If the item is invalid.
	 */
	static ReadOnlyBaseAuthorization toBaseAuthorization(final Item item)
		throws ParseException {

		try {
			BaseAuthorization baseAuthorization = new BaseAuthorization(
				new Subject(item.getString("sub")),
				new ClientID(item.getString("cid")));

			if (item.hasAttribute("act")) {
				baseAuthorization.setActor(new Actor(new Subject(item.getString("act"))));
			}

			// Absent scp or scs lists are passed to Scope.parse as null.
			baseAuthorization.setScope(Scope.parse(item.getList("scp")));
			baseAuthorization.setSavedScope(Scope.parse(item.getList("scs")));

			// Items in this store always load as long-lived authorizations.
			baseAuthorization.setLongLived(true);

			// irt is read as a required boolean; an item without it fails the parse.
			baseAuthorization.setIssuesRefreshToken(item.getBoolean("irt"));

			if (baseAuthorization.issuesRefreshToken()) {

				// rtl is read only when refresh tokens are issued, so a stored -1 for a
				// non-issuing record is ignored.
				if (item.hasAttribute("rtl")) {
					baseAuthorization.setRefreshTokenLifetime(item.getLong("rtl"));
				}

				if (item.hasAttribute("rtm")) {
					baseAuthorization.setRefreshTokenMaxIdle(item.getLong("rtm"));
				}
				if (item.hasAttribute("rtr")) {
					baseAuthorization.setRotatesRefreshToken(Optional.of(item.getBoolean("rtr")));
				} else {
					baseAuthorization.setRotatesRefreshToken(Optional.of(false));
				}
				if (item.hasAttribute("idr")) {
					baseAuthorization.setAllowsIDTokenRefresh(item.getBoolean("idr"));
				}
			}

			if (item.hasAttribute("atl")) {
				baseAuthorization.setAccessTokenLifetime(item.getLong("atl"));
			}

			final String tokenEncodingKeyword = item.getString("ate");

			// Keyword matching is case-insensitive, so "s" and "i" are accepted too.
			if ("S".equalsIgnoreCase(tokenEncodingKeyword)) {
				baseAuthorization.setAccessTokenEncoding(TokenEncoding.SELF_CONTAINED);

			} else if ("I".equalsIgnoreCase(tokenEncodingKeyword)) {
				baseAuthorization.setAccessTokenEncoding(TokenEncoding.IDENTIFIER);
			}

			// atc is read as a required boolean; an item without it fails the parse.
			baseAuthorization.setIssuesEncryptedAccessToken(item.getBoolean("atc"));

			final String subjectTypeKeyword = item.getString("ats");

			if ("PW".equalsIgnoreCase(subjectTypeKeyword)) {
				baseAuthorization.setAccessTokenSubjectType(SubjectType.PAIRWISE);
			}

			if (item.hasAttribute("iss")) {
				baseAuthorization.setIssuer(new Issuer(item.getString("iss")));
			}

			if (item.hasAttribute("iat")) {
				baseAuthorization.setIssueDate(Instant.ofEpochSecond(item.getLong("iat")));
			}

			baseAuthorization.setAudienceList(Audience.create(item.getList("aud")));

			// Claim names are reloaded into an insertion-ordered set, so duplicates in the stored
			// list collapse.
			baseAuthorization.setClaimNames(toSet(item.getList("clm")));

			baseAuthorization.setSavedClaimNames(toSet(item.getList("cls")));

			baseAuthorization.setClaimsLocales(LangTagUtils.parseLangTagList(item.getList("cll")));

			if (item.hasAttribute("cld")) {
				baseAuthorization.setClaimsData(JSONObjectUtils.parse(item.getJSON("cld")));
			}

			if (item.hasAttribute("uip")) {
				baseAuthorization.setPresetUserInfoClaims(JSONObjectUtils.parse(item.getJSON("uip")));
			}

			if (item.hasAttribute("dat")) {
				baseAuthorization.setData(JSONObjectUtils.parse(item.getJSON("dat")));
			}

			return baseAuthorization;

		} catch (ParseException e) {
			// ParseException is rethrown unchanged so its message is not wrapped twice; any other
			// exception becomes a ParseException.
			throw e;

		} catch (Exception e) {
			throw new ParseException(e.getMessage(), e);
		}
	}


	/**
	 * Returns null for null input and an empty list for an empty set; otherwise an unmodifiable
	 * copy in the set's iteration order.
	 */
	static <T> List<T> toList(final Set<T> set) {

		if (set == null) {
			return null;
		}
		if (set.isEmpty()) {
			return Collections.emptyList();
		}

		// List.copyOf rejects null elements, so a set containing null fails here.
		return List.copyOf(set);
	}


	/**
	 * Returns the specified list as a set. The set is insertion ordered
	 * and has duplicate entries removed.
	 *
	 * @param list A list of elements to include in the set.
	 *
	 * @return A set containing the list elements, {@code null} if the
	 *         list is {@code null}.
	 */
	static <T> Set<T> toSet(final List<T> list) {

		if (list == null) {
			return null;
		}
		if (list.isEmpty()) {
			// An empty list yields an immutable empty set, not a LinkedHashSet.
			return Collections.emptySet();
		}

		return new LinkedHashSet<>(list);
	}

}
