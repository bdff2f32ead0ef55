// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi;

// What a plug-in is initialised with.
public interface InitContext {
}
