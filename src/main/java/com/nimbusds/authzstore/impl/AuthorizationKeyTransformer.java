/*
 * Converts authorization keys to and from strings for Infinispan query, reading them back with
 * AuthorizationKey.parse.
 */
package com.nimbusds.authzstore.impl;

import com.nimbusds.oauth2.sdk.ParseException;

import org.infinispan.query.Transformer;

public class AuthorizationKeyTransformer implements Transformer {
	
	
	@Override
	public Object fromString(final String s) {
		
		try {
			return AuthorizationKey.parse(s);
			
		} catch (ParseException e) {
		
			// The Transformer method allows no checked exception, so the ParseException is
			// wrapped.
			throw new RuntimeException("Invalid authorization key string representation: " + e.getMessage(), e);
		}
	}
	
	
	@Override
	public String toString(final Object o) {
		return o.toString();
	}
}
