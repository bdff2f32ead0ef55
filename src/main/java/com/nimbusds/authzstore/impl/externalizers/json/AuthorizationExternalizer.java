/*
 * Serializes Authorization objects for Infinispan as their JSON string, written with writeUTF and
 * rebuilt with Authorization.parse. The type ID and the single listed class tie this externalizer
 * to Authorization only.
 */
package com.nimbusds.authzstore.impl.externalizers.json;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.oauth2.sdk.ParseException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * JSON format Infinispan externalizer for Authorization objects.
 */
@ThreadSafe
public class AuthorizationExternalizer implements AdvancedExternalizer<Authorization> {
	
	
	/**
	 * The externalizer unique ID.
	 */
	public static final int ID = 10207;
		
	
	@Override
	public Set<Class<? extends Authorization>> getTypeClasses() {
		
		Set<Class<? extends Authorization>> types = new HashSet<>();
		types.add(Authorization.class);
		return types;
	}
	
	
	@Override
	public Integer getId() {
		
		return ID;
	}
	
	
	@Override
	public void writeObject(final ObjectOutput output, final Authorization authz)
		throws IOException {
		
		// The whole authorization travels as one UTF string, so its JSON form must stay within
		// writeUTF's 65535-byte limit.
		output.writeUTF(authz.toJSONString());
	}
	
	
	@Override
	public Authorization readObject(final ObjectInput input)
		throws IOException {
		
		try {
			return Authorization.parse(input.readUTF());
			
		} catch (ParseException e) {
			
			// Parse errors become IOException because readObject may throw no other checked
			// exception; the original message and cause are kept.
			throw new IOException(e.getMessage(), e);
		}
	}
}
