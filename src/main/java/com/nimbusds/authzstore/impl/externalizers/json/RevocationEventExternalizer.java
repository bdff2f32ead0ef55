/*
 * Serializes revocation events for Infinispan as their JSON string. writeObject stores the event's
 * toJSONString output with writeUTF, and readObject rebuilds it with RevocationEvent.parse, so
 * those two methods must stay compatible.
 */
package com.nimbusds.authzstore.impl.externalizers.json;

import com.nimbusds.authzstore.impl.revocation.RevocationEvent;
import com.nimbusds.oauth2.sdk.ParseException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * JSON format Infinispan externalizer for RevocationEvent objects.
 */
@ThreadSafe
public class RevocationEventExternalizer implements AdvancedExternalizer<RevocationEvent> {
	
	
	/**
	 * The externalizer unique ID.
	 */
	public static final int ID = 10210;
		
	
	@Override
	public Set<Class<? extends RevocationEvent>> getTypeClasses() {
		
		Set<Class<? extends RevocationEvent>> types = new HashSet<>();
		types.add(RevocationEvent.class);
		return types;
	}
	
	
	@Override
	public Integer getId() {
		
		return ID;
	}
	
	
	@Override
	public void writeObject(final ObjectOutput output, final RevocationEvent revocationEvent)
		throws IOException {
		
		// The event's JSON must fit writeUTF's 65535-byte limit, or a UTFDataFormatException is
		// thrown.
		output.writeUTF(revocationEvent.toJSONString());
	}
	
	
	@Override
	public RevocationEvent readObject(final ObjectInput input)
		throws IOException {
		
		try {
			return RevocationEvent.parse(input.readUTF());
			
		} catch (ParseException e) {
			
			// A malformed payload surfaces as IOException carrying the parser's message, with the
			// ParseException as cause.
			throw new IOException(e.getMessage(), e);
		}
	}
}
