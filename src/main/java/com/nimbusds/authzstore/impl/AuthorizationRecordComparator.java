package com.nimbusds.authzstore.impl;

import com.nimbusds.authzstore.AuthorizationRecord;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Authorization record comparator.
 */
class AuthorizationRecordComparator {
	
	
	/**
	 * Determines if an update of the existing object is required.
	 *
	 * @param current The current object, {@code null} if none.
	 * @param update  The update object, {@code null} if none.
	 *
	 * @return {@code true} if an update is required, else {@code false}.
	 */
	public static boolean updateRequired(@Nullable final Object current, @Nullable final Object update) {
		
		// Two nulls count as equal; otherwise any null on one side only, or unequal values,
		// require an update.
		if (current == null && update != null) {
			return true;
		} else if (current != null && update == null) {
			return true;
		} else if (current != null && update != null && !current.equals(update)) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Determines if an update of the existing record to the update record
	 * is required.
	 *
	 * @param current The current record. Must not be {@code null}.
	 * @param update  The update record. Must not be {@code null}.
	 *
	 * @return {@code true} if an update is required, else {@code false}.
	 */
	public static boolean updateRequired(final AuthorizationRecord current, final AuthorizationRecord update) {
		
		// Same instance means nothing can differ, so the field-by-field walk is skipped.
		if (current == update) {
			return false;
		}
		if (updateRequired(current.getSubject(), update.getSubject())) {
			return true;
		}
		if (updateRequired(current.getClientID(), update.getClientID())) {
			return true;
		}
		if (updateRequired(current.getActor(), update.getActor())) {
			return true;
		}
		if (updateRequired(current.getScope(), update.getScope())) {
			return true;
		}
		if (updateRequired(current.getSavedScope(), update.getSavedScope())) {
			return true;
		}
		// Primitive fields are compared directly, without the null-aware overload.
		if (current.issuesRefreshToken() != update.issuesRefreshToken()) {
			return true;
		}
		if (! current.getRefreshTokenLifetime().equals(update.getRefreshTokenLifetime())) {
			return true;
		}
		if (updateRequired(current.getRefreshTokenIssueDate(), update.getRefreshTokenIssueDate())) {
			return true;
		}
		if (! current.getAccessTokenLifetime().equals(update.getAccessTokenLifetime())) {
			return true;
		}
		// Compared by reference, which suits enum constants.
		if (current.getAccessTokenEncoding() != update.getAccessTokenEncoding()) {
			return true;
		}
		if (current.issuesEncryptedAccessToken() != update.issuesEncryptedAccessToken()) {
			return true;
		}
		if (updateRequired(current.getIssuer(), update.getIssuer())) {
			return true;
		}
		if (updateRequired(current.getAudienceList(), update.getAudienceList())) {
			return true;
		}
		if (updateRequired(current.getClaimNames(), update.getClaimNames())) {
			return true;
		}
		if (updateRequired(current.getSavedClaimNames(), update.getSavedClaimNames())) {
			return true;
		}
		if (updateRequired(current.getClaimsLocales(), update.getClaimsLocales())) {
			return true;
		}
		if (updateRequired(current.getClaimsData(), update.getClaimsData())) {
			return true;
		}
		if (updateRequired(current.getPresetUserInfoClaims(), update.getPresetUserInfoClaims())) {
			return true;
		}
		if (updateRequired(current.getData(), update.getData())) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Prevents public instantiation.
	 */
	private AuthorizationRecordComparator() {}
}
