// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.tokens;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.dpop.JWKThumbprintConfirmation;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.id.JWTID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.SubjectType;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONObject;

// Access token authorisation with fluent setters; the copy constructor copies every member.
public final class MutableAccessTokenAuthorization implements AccessTokenAuthorization {

	private Subject subject;
	private Actor actor;
	private ClientID clientID;
	private Scope scope;
	private Instant exp;
	private Instant iat;
	private Issuer issuer;
	private List<Audience> audList;
	private SubjectType subjectType;
	private Subject localSubject;
	private JWTID jti;
	private Set<String> claimNames;
	private List<LangTag> claimsLocales;
	private JSONObject presetClaims;
	private JSONObject data;
	private X509CertificateConfirmation cnfX5t;
	private JWKThumbprintConfirmation cnfJkt;
	private String sessionKey;
	private JSONObject claimsData;
	private Map<String, Object> otherParams;

	public MutableAccessTokenAuthorization() {
	}

	public MutableAccessTokenAuthorization(final AccessTokenAuthorization source) {
		subject = source.getSubject();
		actor = source.getActor();
		clientID = source.getClientID();
		scope = source.getScope();
		exp = source.getExpirationTime();
		iat = source.getIssueTime();
		issuer = source.getIssuer();
		audList = source.getAudienceList();
		subjectType = source.getSubjectType();
		localSubject = source.getLocalSubject();
		jti = source.getJWTID();
		claimNames = source.getClaimNames();
		claimsLocales = source.getClaimsLocales();
		presetClaims = source.getPresetClaims();
		data = source.getData();
		cnfX5t = source.getClientCertificateConfirmation();
		cnfJkt = source.getJWKThumbprintConfirmation();
		sessionKey = source.getSubjectSessionKey();
		claimsData = source.getClaimsData();
		otherParams = source.getOtherTopLevelParameters();
	}

	@Override
	public Subject getSubject() {
		return subject;
	}

	public MutableAccessTokenAuthorization withSubject(final Subject subject) {
		this.subject = subject;
		return this;
	}

	@Override
	public Actor getActor() {
		return actor;
	}

	public MutableAccessTokenAuthorization withActor(final Actor actor) {
		this.actor = actor;
		return this;
	}

	@Override
	public ClientID getClientID() {
		return clientID;
	}

	public MutableAccessTokenAuthorization withClientID(final ClientID clientID) {
		this.clientID = clientID;
		return this;
	}

	@Override
	public Scope getScope() {
		return scope;
	}

	public MutableAccessTokenAuthorization withScope(final Scope scope) {
		this.scope = scope;
		return this;
	}

	@Override
	public Instant getExpirationTime() {
		return exp;
	}

	public MutableAccessTokenAuthorization withExpirationTime(final Instant exp) {
		this.exp = exp;
		return this;
	}

	@Override
	public Instant getIssueTime() {
		return iat;
	}

	public MutableAccessTokenAuthorization withIssueTime(final Instant iat) {
		this.iat = iat;
		return this;
	}

	@Override
	public Issuer getIssuer() {
		return issuer;
	}

	public MutableAccessTokenAuthorization withIssuer(final Issuer issuer) {
		this.issuer = issuer;
		return this;
	}

	@Override
	public List<Audience> getAudienceList() {
		return audList;
	}

	public MutableAccessTokenAuthorization withAudienceList(final List<Audience> audList) {
		this.audList = audList;
		return this;
	}

	@Override
	public SubjectType getSubjectType() {
		return subjectType;
	}

	public MutableAccessTokenAuthorization withSubjectType(final SubjectType subjectType) {
		this.subjectType = subjectType;
		return this;
	}

	@Override
	public Subject getLocalSubject() {
		// A public subject is its own local subject; only a pairwise one needs it set.
		return localSubject != null || SubjectType.PAIRWISE.equals(subjectType) ? localSubject : subject;
	}

	public MutableAccessTokenAuthorization withLocalSubject(final Subject localSubject) {
		this.localSubject = localSubject;
		return this;
	}

	@Override
	public JWTID getJWTID() {
		return jti;
	}

	public MutableAccessTokenAuthorization withJWTID(final JWTID jti) {
		this.jti = jti;
		return this;
	}

	@Override
	public Set<String> getClaimNames() {
		return claimNames;
	}

	public MutableAccessTokenAuthorization withClaimNames(final Set<String> claimNames) {
		this.claimNames = claimNames;
		return this;
	}

	@Override
	public List<LangTag> getClaimsLocales() {
		return claimsLocales;
	}

	public MutableAccessTokenAuthorization withClaimsLocales(final List<LangTag> claimsLocales) {
		this.claimsLocales = claimsLocales;
		return this;
	}

	@Override
	public JSONObject getPresetClaims() {
		return presetClaims;
	}

	public MutableAccessTokenAuthorization withPresetClaims(final JSONObject presetClaims) {
		this.presetClaims = presetClaims;
		return this;
	}

	@Override
	public JSONObject getData() {
		return data;
	}

	public MutableAccessTokenAuthorization withData(final JSONObject data) {
		this.data = data;
		return this;
	}

	@Override
	public X509CertificateConfirmation getClientCertificateConfirmation() {
		return cnfX5t;
	}

	public MutableAccessTokenAuthorization withClientCertificateConfirmation(final X509CertificateConfirmation cnfX5t) {
		this.cnfX5t = cnfX5t;
		return this;
	}

	@Override
	public JWKThumbprintConfirmation getJWKThumbprintConfirmation() {
		return cnfJkt;
	}

	public MutableAccessTokenAuthorization withJWKThumbprintConfirmation(final JWKThumbprintConfirmation cnfJkt) {
		this.cnfJkt = cnfJkt;
		return this;
	}

	@Override
	public String getSubjectSessionKey() {
		return sessionKey;
	}

	public MutableAccessTokenAuthorization withSubjectSessionkey(final String sessionKey) {
		this.sessionKey = sessionKey;
		return this;
	}

	@Override
	public JSONObject getClaimsData() {
		return claimsData;
	}

	public MutableAccessTokenAuthorization withClaimsData(final JSONObject claimsData) {
		this.claimsData = claimsData;
		return this;
	}

	@Override
	public Map<String, Object> getOtherTopLevelParameters() {
		return otherParams;
	}

	public MutableAccessTokenAuthorization withOtherTopLevelParameters(final Map<String, Object> otherParams) {
		this.otherParams = otherParams;
		return this;
	}
}
