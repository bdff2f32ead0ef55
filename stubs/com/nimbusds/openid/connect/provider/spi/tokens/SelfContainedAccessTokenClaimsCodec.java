// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.tokens;

import com.nimbusds.openid.connect.provider.spi.Lifecycle;

// Plug-in that maps an access token authorisation to JWT claims and back; signing is the provider's.
public interface SelfContainedAccessTokenClaimsCodec extends Lifecycle {

	JWTDetails advancedEncode(final AccessTokenAuthorization tokenAuthz, final TokenEncoderContext context);

	AccessTokenAuthorization advancedDecode(final JWTDetails jwtDetails, final TokenCodecContext context)
		throws TokenDecodeException;
}
