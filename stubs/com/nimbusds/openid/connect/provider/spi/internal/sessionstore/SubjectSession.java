// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.internal.sessionstore;

// An end-user session at the provider.
public interface SubjectSession {
}
