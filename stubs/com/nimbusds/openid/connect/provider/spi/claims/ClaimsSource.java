// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.claims;

import com.nimbusds.langtag.LangTag;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;

import java.util.List;
import java.util.Set;

// Claims source without a request context.
public interface ClaimsSource extends CommonClaimsSource {

	UserInfo getClaims(final Subject subject, final Set<String> claims, final List<LangTag> claimsLocales)
		throws Exception;
}
