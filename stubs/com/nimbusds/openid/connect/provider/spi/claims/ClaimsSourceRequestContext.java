// Stand-in for the maker's server extension SDK, written from this project's callers.
package com.nimbusds.openid.connect.provider.spi.claims;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.openid.connect.provider.spi.internal.sessionstore.SubjectSession;
import com.nimbusds.openid.connect.sdk.claims.ClaimsTransport;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import net.minidev.json.JSONObject;

// The context of a claims request; each member is null where not applicable.
public interface ClaimsSourceRequestContext {

	ClaimsTransport getClaimsTransport();

	JSONObject getClaimsData();

	ClientID getClientID();

	OIDCClientInformation getOIDCClientInformation();

	OIDCClientInformation getOIDCClientInformation(final ClientID clientID);

	String getClientIPAddress();

	AccessToken getUserInfoAccessToken();

	SubjectSession getSubjectSession();

	Issuer getIssuer();
}
