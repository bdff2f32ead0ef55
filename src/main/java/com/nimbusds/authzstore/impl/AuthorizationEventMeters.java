package com.nimbusds.authzstore.impl;

import com.codahale.metrics.Meter;
import com.nimbusds.common.monitor.MonitorRegistries;

/**
 * Authorisation store event meters.
 */
public class AuthorizationEventMeters {


	/**
	 * Authorisation code issues.
	 */
	public final Meter codeIssues = new Meter();


	/**
	 * Authorisation request ID's issues.
	 */
	public final Meter authRequestIDIssues = new Meter();


	/**
	 * Authorisation code exchanges.
	 */
	public final Meter codeExchanges = new Meter();


	/**
	 * CIBA request ID exchanges
	 */
	public final Meter cibaExchanges = new Meter();


	/**
	 * Access token issues.
	 */
	public final Meter accessTokenIssues = new Meter();


	/**
	 * Refresh token issues.
	 */
	public final Meter refreshTokenIssues = new Meter();


	/**
	 * Access token refreshes.
	 */
	public final Meter tokenRefreshes = new Meter();


	/**
	 * Short-lived authorisations new additions (implicit flow, client
	 * credentials grant, JWT assertion grant).
	 */
	public final Meter shortLivedAuthzAdditions = new Meter();


	/**
	 * Long-lived authorisations new additions.
	 */
	public final Meter longLivedAuthzAdditions = new Meter();


	/**
	 * Long-lived authorisation updates.
	 */
	public final Meter longLivedAuthzUpdates = new Meter();


	/**
	 * Long-lived authorisation revocations.
	 */
	public final Meter longLivedAuthzRevocations = new Meter();


	/**
	 * Rotated refresh token in-flight replay attack revocations.
	 */
	public final Meter rotatedRefreshTokenReplayRevocations = new Meter();


	/**
	 * Rotated refresh token allowed repeated uses during in-flight
	 * replay attacks.
	 */
	public final Meter rotatedRefreshTokenAllowedReuses = new Meter();


	/**
	 * Creates a new event meters set.
	 */
	public AuthorizationEventMeters() {
		// Registration runs in the constructor, so each instance registers its meters under these
		// fixed names.
		MonitorRegistries.register("authzStore.codeIssues", codeIssues);
		MonitorRegistries.register("authzStore.authRequestIDIssues", authRequestIDIssues);
		MonitorRegistries.register("authzStore.codeExchanges", codeExchanges);
		MonitorRegistries.register("authzStore.cibaExchanges", cibaExchanges);
		MonitorRegistries.register("authzStore.accessTokenIssues", accessTokenIssues);
		MonitorRegistries.register("authzStore.refreshTokenIssues", refreshTokenIssues);
		MonitorRegistries.register("authzStore.tokenRefreshes", tokenRefreshes);
		// Short-lived additions are registered after the long-lived meters, which does not affect
		// the field order above.
		MonitorRegistries.register("authzStore.longLivedAuthz.newAdditions", longLivedAuthzAdditions);
		MonitorRegistries.register("authzStore.longLivedAuthz.updates", longLivedAuthzUpdates);
		MonitorRegistries.register("authzStore.longLivedAuthz.revocations", longLivedAuthzRevocations);
		MonitorRegistries.register("authzStore.shortLivedAuthz.newAdditions", shortLivedAuthzAdditions);
		MonitorRegistries.register("authzStore.rotatedRefreshTokenReplayRevocations", rotatedRefreshTokenReplayRevocations);
		MonitorRegistries.register("authzStore.rotatedRefreshTokenAllowedReuses", rotatedRefreshTokenAllowedReuses);
	}
}
