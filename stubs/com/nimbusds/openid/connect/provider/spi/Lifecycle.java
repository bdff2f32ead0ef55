// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi;

// Lifecycle of a plug-in loaded through the SPI: initialised once, may be disabled, shut down with the store.
public interface Lifecycle {

	default void init(final InitContext initContext) throws Exception {
	}

	default boolean isEnabled() {
		return true;
	}

	default void shutdown() throws Exception {
	}
}
