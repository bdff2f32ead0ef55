/*
 * Serializes java.time.Instant values for Infinispan as a single long holding milliseconds since
 * the epoch.
 */
package com.nimbusds.authzstore.impl.externalizers;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.infinispan.commons.marshall.AdvancedExternalizer;

/**
 * Infinispan externalizer for Instant objects.
 */
@ThreadSafe
public class InstantExternalizer implements AdvancedExternalizer<Instant> {
	
	
	/**
	 * The unique ID.
	 */
	public static final int ID = 10211;
	
	
	@Override
	public Set<Class<? extends Instant>> getTypeClasses() {
		
		Set<Class<? extends Instant>> types = new HashSet<>();
		types.add(Instant.class);
		return types;
	}
	
	
	@Override
	public Integer getId() {
		
		return ID;
	}
	
	
	@Override
	public void writeObject(final ObjectOutput output, final Instant instant)
		throws IOException {
		
		// Precision below a millisecond is lost: an Instant 1.5 ms after the epoch is written as 1
		// and read back as exactly 1 ms. toEpochMilli throws ArithmeticException for instants too
		// far from the epoch to fit in a long.
		output.writeLong(instant.toEpochMilli());
	}
	
	
	@Override
	public Instant readObject(ObjectInput input)
		throws IOException {
		
		return Instant.ofEpochMilli(input.readLong());
	}
}
