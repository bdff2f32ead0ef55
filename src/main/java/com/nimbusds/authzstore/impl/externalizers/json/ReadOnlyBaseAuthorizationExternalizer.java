/*
 * Serializes read-only base authorizations for Infinispan as their JSON string. Objects of the
 * ReadOnlyBaseAuthorization type and of BaseAuthorization share this externalizer. On read, the
 * string is always rebuilt through BaseAuthorization.parse, so the stored JSON must be in the form
 * that parser accepts.
 */
package com.nimbusds.authzstore.impl.externalizers.json;

import com.nimbusds.authzstore.BaseAuthorization;
import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.oauth2.sdk.ParseException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * JSON format Infinispan externalizer for ReadOnlyBaseAuthorization objects.
 */
@ThreadSafe
public class ReadOnlyBaseAuthorizationExternalizer implements AdvancedExternalizer<ReadOnlyBaseAuthorization> {
	
	
	/**
	 * The externalizer unique ID.
	 */
	public static final int ID = 10206;
	
	
	@Override
	public Set<Class<? extends ReadOnlyBaseAuthorization>> getTypeClasses() {
		
		Set<Class<? extends ReadOnlyBaseAuthorization>> types = new HashSet<>();
		types.add(ReadOnlyBaseAuthorization.class);
		// Adding the concrete class lets runtime BaseAuthorization objects, not only the declared
		// interface, be matched to this externalizer.
		types.add(BaseAuthorization.class);
		return types;
	}
	
	
	@Override
	public Integer getId() {
		
		return ID;
	}
	
	
	@Override
	public void writeObject(final ObjectOutput output, final ReadOnlyBaseAuthorization baseAuthz)
		throws IOException {
		
		// The JSON is written as one UTF string, which writeUTF limits to 65535 encoded bytes.
		output.writeUTF(baseAuthz.toJSONString());
	}
	
	
	@Override
	public ReadOnlyBaseAuthorization readObject(final ObjectInput input)
		throws IOException {
		
		try {
			// Returns the result of BaseAuthorization.parse, whichever read-only implementation
			// was originally written.
			return BaseAuthorization.parse(input.readUTF());
			
		} catch (ParseException e) {
			
			// Parse failures leave as IOException, with the message and ParseException cause
			// preserved.
			throw new IOException(e.getMessage(), e);
		}
	}
}
