/*
 * Serializes AuthorizationKey cache keys for Infinispan as a JSON string, written with writeUTF
 * and rebuilt with AuthorizationKey.parse. The key's toJSONString and parse methods together
 * define the stored format.
 */
package com.nimbusds.authzstore.impl.externalizers.json;

import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.oauth2.sdk.ParseException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * JSON format Infinispan externalizer for AuthorizationKey objects.
 */
@ThreadSafe
public class AuthorizationKeyExternalizer implements AdvancedExternalizer<AuthorizationKey> {
	
	
	/**
	 * The externalizer unique ID.
	 */
	public static final int ID = 10202;
	
	
	@Override
	public Set<Class<? extends AuthorizationKey>> getTypeClasses() {
		
		Set<Class<? extends AuthorizationKey>> types = new HashSet<>();
		types.add(AuthorizationKey.class);
		return types;
	}
	
	
	@Override
	public Integer getId() {
		
		return ID;
	}
	
	
	@Override
	public void writeObject(final ObjectOutput output, final AuthorizationKey key)
		throws IOException {
		
		// Stored as a single UTF string, so an encoded key longer than 65535 bytes makes writeUTF
		// throw UTFDataFormatException.
		output.writeUTF(key.toJSONString());
	}
	
	
	@Override
	public AuthorizationKey readObject(final ObjectInput input)
		throws IOException {
		
		try {
			return AuthorizationKey.parse(input.readUTF());
			
		} catch (ParseException e) {
			
			// Prefixes the parser's message, so a failure reads as "Invalid authorization key: "
			// followed by the cause's text, with the ParseException kept as cause.
			throw new IOException("Invalid authorization key: " + e.getMessage(), e);
		}
	}
}
