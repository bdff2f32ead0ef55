/*
 * Serializes access token authorizations for Infinispan as one modified-UTF-8 JSON string.
 * writeObject turns the authorization into a JSON object through AccessTokenAuthorizationSupport
 * and then into text. readObject hands that text back to the same support class to parse, so the
 * two directions must agree on the JSON layout.
 */
package com.nimbusds.authzstore.impl.externalizers.json;

import com.nimbusds.authzstore.impl.AccessTokenAuthorizationSupport;
import com.nimbusds.common.json.JSON;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.provider.spi.tokens.MutableAccessTokenAuthorization;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * JSON format Infinispan externalizer for AccessTokenAuthorization objects.
 */
@ThreadSafe
public class AccessTokenAuthorizationExternalizer implements AdvancedExternalizer<AccessTokenAuthorization> {
	
	
	/**
	 * The externalizer unique ID.
	 */
	public static final int ID = 10209;
		
	
	/**
	 * Lists both the interface and the mutable class, so that an object of either runtime class is
	 * routed to this externalizer.
	 */
	@Override
	public Set<Class<? extends AccessTokenAuthorization>> getTypeClasses() {
		
		Set<Class<? extends AccessTokenAuthorization>> types = new HashSet<>();
		types.add(AccessTokenAuthorization.class);
		types.add(MutableAccessTokenAuthorization.class);
		return types;
	}
	
	
	@Override
	public Integer getId() {
		
		return ID;
	}
	
	
	@Override
	public void writeObject(final ObjectOutput output, final AccessTokenAuthorization tokenAuthz)
		throws IOException {
		
		// writeUTF caps the encoded string at 65535 bytes and throws UTFDataFormatException for
		// anything larger.
		output.writeUTF(JSON.toJSON(AccessTokenAuthorizationSupport.toJSONObject(tokenAuthz)));
	}
	
	
	@Override
	public AccessTokenAuthorization readObject(final ObjectInput input)
		throws IOException {
		
		try {
			return AccessTokenAuthorizationSupport.parse(input.readUTF());
			
		} catch (ParseException e) {
			
			// IOException is the only checked exception the readObject signature allows, so parse
			// failures are rethrown as one, with the ParseException kept as the cause.
			throw new IOException(e.getMessage(), e);
		}
	}
}
