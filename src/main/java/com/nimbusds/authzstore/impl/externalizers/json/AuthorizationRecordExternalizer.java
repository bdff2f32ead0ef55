/*
 * Serializes authorization records for Infinispan as their JSON string. Records of the interface
 * type and of ModifiableAuthorizationRecord both map to this externalizer. Reading always goes
 * through ModifiableAuthorizationRecord.parse, whichever record class was written.
 */
package com.nimbusds.authzstore.impl.externalizers.json;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.oauth2.sdk.ParseException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * JSON format Infinispan externalizer for AuthorizationRecord objects.
 */
@ThreadSafe
public class AuthorizationRecordExternalizer implements AdvancedExternalizer<AuthorizationRecord> {
	
	
	/**
	 * The externalizer unique ID.
	 */
	public static final int ID = 10204;
		
	
	@Override
	public Set<Class<? extends AuthorizationRecord>> getTypeClasses() {
		
		Set<Class<? extends AuthorizationRecord>> types = new HashSet<>();
		types.add(AuthorizationRecord.class);
		// Listing the concrete class as well as the interface makes runtime objects of either
		// class use this externalizer.
		types.add(ModifiableAuthorizationRecord.class);
		return types;
	}
	
	
	@Override
	public Integer getId() {
		
		return ID;
	}
	
	
	@Override
	public void writeObject(final ObjectOutput output, final AuthorizationRecord authzRecord)
		throws IOException {
		
		// writeUTF limits the encoded JSON to 65535 bytes.
		output.writeUTF(authzRecord.toJSONString());
	}
	
	
	@Override
	public AuthorizationRecord readObject(final ObjectInput input)
		throws IOException {
		
		try {
			// Rebuilds through ModifiableAuthorizationRecord.parse regardless of the record class
			// that was written.
			return ModifiableAuthorizationRecord.parse(input.readUTF());
			
		} catch (ParseException e) {
			
			// Wrapped as IOException, keeping the ParseException as cause, since that is the
			// checked exception readObject may throw.
			throw new IOException(e.getMessage(), e);
		}
	}
}
