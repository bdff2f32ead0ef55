package com.nimbusds.authzstore.rest;

import com.nimbusds.authzstore.AuthorizationRecord;

import java.util.function.Function;

/**
 * Keys authorisation records by subject in the REST listings.
 */
public class SubjectKeyExtractor implements Function<AuthorizationRecord, String> {


	@Override
	public String apply(final AuthorizationRecord authzRecord) {
		return authzRecord.getSubject().getValue();
	}
}
