package com.nimbusds.authzstore;

import com.nimbusds.common.json.JSON;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.util.CollectionUtils;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.oauth2.sdk.util.MapUtils;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONAware;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A full ID token claims specification. Used as a complement of the common
 * OIDC claims returned for an ID token.
 */
@Immutable
public class IDTokenClaimsSpec implements JSONAware {
	
	
	/**
	 * The ready claims to include in the ID token.
	 */
	private final IDTokenClaimsSet readyClaims;
	
	
	/**
	 * Names of claims that still require to be sourced from a 
	 * {@link com.nimbusds.openid.connect.provider.spi.PreparedClaimsSource prepared claims source} 
	 * and included in the ID token. Set to {@code null} if there are no
	 * such claims.
	 */
	private final @Nullable Set<String> claimsToSource;
	
	
	/**
	 * The preferred locales for the claims source, {@code null} if not
	 * specified. The overall preference order is the JSON array order.
	 */
	private final @Nullable List<LangTag> claimsToSourceLocales;
	
	
	/**
	 * Information to help the claims source fetch the requested claims,
	 * {@code null} if not specified.
	 */
	private final @Nullable JSONObject claimsData;
	
	
	/**
	 * Creates a new ID token claims specification.
	 *
	 * @param readyClaims         The ready claims to include in the ID
	 *                            token. Must not be {@code null}.
	 * @param claimsToSource      Names of claims that still require to
	 *                            be sourced from a
	 *                            {@link com.nimbusds.openid.connect.provider.spi.PreparedClaimsSource prepared claims source}
	 *                            and included in the ID token. Set to
	 *                            {@code null} if there are no such
	 *                            claims.
	 * @param claimsToSourceLocales The preferred locales for the claims
	 *                            source, {@code null} if not
	 *                            specified. The overall preference
	 *                            order is the JSON array order.
	 * @param claimsData          Information to help the claims source
	 *                            fetch the requested claims,
	 *                            {@code null} if not specified.
	 */
	public IDTokenClaimsSpec(final IDTokenClaimsSet readyClaims,
				 final @Nullable Set<String> claimsToSource,
				 final @Nullable List<LangTag> claimsToSourceLocales,
				 final @Nullable JSONObject claimsData) {
		
		this.readyClaims = readyClaims;
		this.claimsToSource = claimsToSource;
		this.claimsToSourceLocales = claimsToSourceLocales;
		this.claimsData = claimsData;
	}
	
	
	/**
	 * Returns the ready claims to include in the ID token.
	 *
	 * @return The ready claims.
	 */
	public IDTokenClaimsSet getReadyClaims() {
		return readyClaims;
	}
	
	
	/**
	 * Returns the names of claims that still require to be sourced from a
	 * {@link com.nimbusds.openid.connect.provider.spi.PreparedClaimsSource prepared claims source}
	 * and included in the ID token.
	 *
	 * @return The names of claims to source, {@code null} if there are
	 *         no such claims.
	 */
	public @Nullable Set<String> getClaimsToSource() {
		return claimsToSource;
	}
	
	
	/**
	 * Returns the preferred locales for the claims source.
	 *
	 * @return The preferred locales for the claims source, {@code null}
	 *         if none specified. The order is the preference order.
	 */
	public @Nullable List<LangTag> getClaimsToSourceLocales() {
		return claimsToSourceLocales;
	}
	
	
	/**
	 * Returns the information to help the claims source fetch the
	 * requested (unready) claims.
	 *
	 * @return The information to help the claims source fetch the
	 *         requested claims, {@code null} if not specified.
	 */
	public @Nullable JSONObject getClaimsData() {
		return claimsData;
	}
	
	
	/**
	 * Returns the JSON object representation of this ID token claims
	 * specification.
	 *
	 * @return The JSON object representation.
	 */
	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		
		o.put("rdy", readyClaims.toJSONObject());
		
		// Null and empty collections are both left out, so parsing the output yields null for
		// them; an empty set therefore does not survive a round trip.
		if (CollectionUtils.isNotEmpty(claimsToSource)) {
			// Copied into a list so the JSON member is an array; the order follows the set's
			// iteration order.
			o.put("clm", new ArrayList<>(claimsToSource));
		}
		
		if (CollectionUtils.isNotEmpty(claimsToSourceLocales)) {
			// Tags are written as strings in list order, because the order expresses preference
			// and must be kept.
			List<String> locList = new ArrayList<>(claimsToSourceLocales.size());
			for (LangTag loc: claimsToSourceLocales) {
				locList.add(loc.toString());
			}
			o.put("cll", locList);
		}
		
		// An empty claims data object is dropped in the same way as an empty collection.
		if (MapUtils.isNotEmpty(claimsData)) {
			o.put("cld", claimsData);
		}
		
		return o;
	}
	
	
	/**
	 * Returns the JSON string representation of this ID token claims
	 * specification.
	 *
	 * @return The JSON string representation.
	 */
	@Override
	public String toJSONString() {
		return JSON.toJSON(toJSONObject());
	}
	
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof IDTokenClaimsSpec)) return false;
		IDTokenClaimsSpec that = (IDTokenClaimsSpec) o;
		// Ready claims are compared through their JSON form rather than by object equality.
		return  readyClaims.toJSONObject().equals(that.readyClaims.toJSONObject()) &&
			Objects.equals(claimsToSource, that.claimsToSource) &&
			Objects.equals(claimsToSourceLocales, that.claimsToSourceLocales) &&
			Objects.equals(claimsData, that.claimsData);
	}
	
	
	@Override
	public int hashCode() {
		// The ready claims are hashed in their JSON form, as equals compares them.
		return Objects.hash(readyClaims.toJSONObject(), claimsToSource, claimsToSourceLocales, claimsData);
	}
	
	
	/**
	 * Parses an ID token claims specification from the specified JSON
	 * object.
	 *
	 * @param jsonObject The JSON object to parse. Must contain a
	 *                   {@code rdy} object member and may optionally
	 *                   contain {@code "clm"} (claims to source), 
	 *                   {@code "cll"} (claims to source locales) and
	 *                   {@code "cld"} (claims data) members. Must not 
	 *                   be {@code null}.
	 *
	 * @return The ID token claims specification record.
	 *
	 * @throws ParseException On a JSON object parse exception.
	 */
	public static IDTokenClaimsSpec parse(final JSONObject jsonObject)
		throws ParseException {
		
		// Checked first so a missing member gives a clear message; the other members are all
		// optional.
		if (! jsonObject.containsKey("rdy")) {
			throw new ParseException("Missing required \"rdy\" JSON object member");
		}
		
		IDTokenClaimsSet readyClaims = IDTokenClaimsSet.parse(JSONObjectUtils.getJSONObject(jsonObject, "rdy"));
		
		// An absent claims-to-source member gives null, the same as an empty one in the serialised
		// form.
		Set<String> claimsToSource = JSONObjectUtils.getStringSet(jsonObject, "clm", null);
		
		List<LangTag> claimsToSourceLocales = null;
		
		// A present but non-array locales member fails here; an empty array yields an empty list
		// rather than null.
		if (jsonObject.containsKey("cll")) {
			String[] sArray = JSONObjectUtils.getStringArray(jsonObject, "cll");
			claimsToSourceLocales = new ArrayList<>(sArray.length);
			for (String langTagName: sArray) {
				try {
					claimsToSourceLocales.add(LangTag.parse(langTagName));
				} catch (LangTagException e) {
					// A single malformed tag fails the whole parse rather than being skipped, and
					// the tag text is included in the message.
					throw new ParseException("Invalid language tag \"" + langTagName + "\": " + e.getMessage(), e);
				}
			}
		}
		
		// An absent claims data member gives null.
		JSONObject claimsData = JSONObjectUtils.getJSONObject(jsonObject, "cld", null);
		
		return new IDTokenClaimsSpec(readyClaims, claimsToSource, claimsToSourceLocales, claimsData);
	}
}
