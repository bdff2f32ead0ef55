// Stand-in for the maker's common library, written from this project's callers.
package com.nimbusds.common.store;

/** Marker of a store. */
public interface Store {
}
