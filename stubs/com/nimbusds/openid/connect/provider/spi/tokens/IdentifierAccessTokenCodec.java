// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.tokens;

import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.openid.connect.provider.spi.Lifecycle;

// Plug-in that generates identifier-based access tokens and decodes them back to their identifier.
public interface IdentifierAccessTokenCodec extends Lifecycle {

	IdentifierAccessToken generate(final AccessTokenAuthorization tokenAuthz, final TokenEncoderContext context);

	Identifier decode(final String tokenValue, final TokenCodecContext context)
		throws TokenDecodeException;
}
