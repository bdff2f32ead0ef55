/*
 * Serializes AccessTokenKey cache keys for Infinispan by writing the key's own JSON string with
 * writeUTF. On read, the string goes back through AccessTokenKey.parse, so those two methods
 * define the wire format.
 */
package com.nimbusds.authzstore.impl.externalizers.json;

import com.nimbusds.authzstore.impl.AccessTokenKey;
import com.nimbusds.oauth2.sdk.ParseException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * JSON format Infinispan externalizer for AccessTokenKey objects.
 */
@ThreadSafe
public class AccessTokenKeyExternalizer implements AdvancedExternalizer<AccessTokenKey> {
	
	
	/**
	 * The externalizer unique ID.
	 */
	public static final int ID = 10208;
		
	
	@Override
	public Set<Class<? extends AccessTokenKey>> getTypeClasses() {
		
		Set<Class<? extends AccessTokenKey>> types = new HashSet<>();
		types.add(AccessTokenKey.class);
		return types;
	}
	
	
	@Override
	public Integer getId() {
		
		return ID;
	}
	
	
	@Override
	public void writeObject(final ObjectOutput output, final AccessTokenKey key)
		throws IOException {
		
		// The JSON must fit writeUTF's 65535-byte limit, or a UTFDataFormatException is thrown.
		output.writeUTF(key.toJSONString());
	}
	
	
	@Override
	public AccessTokenKey readObject(final ObjectInput input)
		throws IOException {
		
		try {
			return AccessTokenKey.parse(input.readUTF());
			
		} catch (ParseException e) {
			
			// Adds a prefix that names what failed, so a bad payload reads as, for example,
			// "Invalid access token key: " followed by the parser's message.
			throw new IOException("Invalid access token key: " + e.getMessage(), e);
		}
	}
}
