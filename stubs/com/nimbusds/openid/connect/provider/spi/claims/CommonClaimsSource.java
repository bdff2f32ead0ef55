// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.claims;

import com.nimbusds.openid.connect.provider.spi.Lifecycle;

import java.util.Set;

// The part common to all claims sources.
public interface CommonClaimsSource extends Lifecycle {

	Set<String> supportedClaims();
}
