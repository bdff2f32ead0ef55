package com.nimbusds.authzstore.rest;

import com.nimbusds.authzstore.AuthorizationRecord;

import java.util.function.Function;

/**
 * Keys authorisation records by client ID in the REST listings.
 */
public class ClientIDKeyExtractor implements Function<AuthorizationRecord, String> {


	@Override
	public String apply(final AuthorizationRecord authzRecord) {
		return authzRecord.getClientID().getValue();
	}
}
