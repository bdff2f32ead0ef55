// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.tokens;

import com.nimbusds.openid.connect.provider.spi.claims.ClaimsSource;
import com.nimbusds.openid.connect.provider.spi.claims.CommonClaimsSource;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

// What a token codec gets from the provider when it encodes; the client and claims source may be null.
public interface TokenEncoderContext extends TokenCodecContext {

	OIDCClientInformation getOIDCClientInformation();

	@Deprecated
	ClaimsSource getClaimsSource();

	CommonClaimsSource getCommonClaimsSource();

	ClaimNamesCompressor getClaimNamesCompressor();
}
