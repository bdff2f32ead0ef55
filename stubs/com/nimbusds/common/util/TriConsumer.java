// Stand-in for the maker's common library, written from this project's callers.
package com.nimbusds.common.util;

/** Consumer of three arguments. */
@FunctionalInterface
public interface TriConsumer<A, B, C> {

	void accept(final A a, final B b, final C c);
}
