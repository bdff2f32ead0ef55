// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.common;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.infinispan.metadata.EmbeddedMetadata;
import org.infinispan.metadata.InternalMetadata;
import org.infinispan.metadata.impl.InternalMetadataImpl;

/** Builds Infinispan internal metadata; times are in milliseconds, -1 where not set. */
public class InternalMetadataBuilder {

	private long created = -1L;

	private long lastUsed = -1L;

	private long lifespan = -1L;

	private long maxIdle = -1L;

	public InternalMetadataBuilder created(final long created) {
		this.created = created;
		return this;
	}

	public InternalMetadataBuilder created(final Date created) {
		return created(created.getTime());
	}

	public InternalMetadataBuilder lastUsed(final long lastUsed) {
		this.lastUsed = lastUsed;
		return this;
	}

	public InternalMetadataBuilder lifespan(final long lifespan) {
		this.lifespan = lifespan < 0L ? -1L : lifespan;
		return this;
	}

	/** A negative lifespan stays -1 (immortal) in any unit. */
	public InternalMetadataBuilder lifespan(final long lifespan, final TimeUnit unit) {
		return lifespan(lifespan < 0L ? -1L : unit.toMillis(lifespan));
	}

	public InternalMetadataBuilder maxIdle(final long maxIdle) {
		this.maxIdle = maxIdle < 0L ? -1L : maxIdle;
		return this;
	}

	public InternalMetadata build() {
		return new InternalMetadataImpl(new EmbeddedMetadata.Builder().lifespan(lifespan).maxIdle(maxIdle).build(), created, lastUsed);
	}
}
