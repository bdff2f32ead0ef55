// Stand-in for the maker's cache store API, written from this project's callers.
package com.nimbusds.infinispan.persistence.ldap;

import com.unboundid.ldap.sdk.ReadOnlyEntry;

import org.checkerframework.checker.nullness.qual.Nullable;

/** An LDAP entry with the strategy to write it, {@code null} for an entry that was read. */
public class LDAPEntry {

	private final ReadOnlyEntry entry;

	private final @Nullable LDAPWriteStrategy writeStrategy;

	public LDAPEntry(final ReadOnlyEntry entry) {
		this(entry, null);
	}

	public LDAPEntry(final ReadOnlyEntry entry, final @Nullable LDAPWriteStrategy writeStrategy) {
		this.entry = entry;
		this.writeStrategy = writeStrategy;
	}

	public ReadOnlyEntry getEntry() {
		return entry;
	}

	public @Nullable LDAPWriteStrategy getWriteStrategy() {
		return writeStrategy;
	}
}
