package com.nimbusds.authzstore.rest;

import com.nimbusds.authzstore.Authorization;
import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.Configuration;
import com.nimbusds.authzstore.InspectableAuthorizationStore;
import com.nimbusds.authzstore.Loggers;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.authzstore.OptionalAuthorizationRecord;
import com.nimbusds.authzstore.ReadOnlyAuthorization;
import com.nimbusds.authzstore.TokenBinding;
import com.nimbusds.authzstore.TokensMetadata;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.common.json.JSONArrayWriter;
import com.nimbusds.common.json.JSONObjectWriter;
import com.nimbusds.common.oauth2.SHA256BasedAccessTokenValidator;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.oauth2.sdk.token.TypelessAccessToken;
import com.nimbusds.oauth2.sdk.util.JSONObjectUtils;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.TenantUnavailableException;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Web API providing JAX-RS access to an OAuth 2.0 / OIDC authorisation store.
 *
 * <ul>
 *     <li>Add or import an {@link Authorization}: {@code POST /authorizations}
 *     <li>Exchange an authorisation code or refresh token: {@code POST /authorizations}
 *     <li>Get {@link AuthorizationRecord}s: {@code GET /authorizations}
 *     <li>Update an {@link AuthorizationRecord}: {@code PUT /authorizations}
 *     <li>Inspect an {@link AuthorizationRecord} {@code POST /inspection}
 *     <li>Get {@link AuthorizationCode}s: {@code GET /authorization-codes}
 *     <li>Get {@link RefreshToken}s: {@code GET /refresh-tokens}
 *     <li>Get {@link Subject}s: {@code GET /subjects}
 *     <li>Get {@link Actor}s: {@code GET /actors}
 *     <li>Get {@link ClientID}s: {@code GET /clients}
 *     <li>Revoke {@link AuthorizationRecord}: {@code POST /revocation}
 *     <li>Get the configuration: {@code GET /config}
 * </ul>
 */
@Path("/")
@ThreadSafe
public class WebAPI extends Application {

	
	/**
	 * The wrapped authorisation store.
	 */
	private final InspectableAuthorizationStore authzStore;
	
	
	/**
	 * The tenant resolver.
	 */
	private final TenantResolver tenantResolver;
	
	
	@SuppressWarnings("checkstyle:MissingJavadocMethod")
	public WebAPI(@Context final ServletContext servletContext) {
	
		// The store has to be placed under this exact attribute name before the JAX-RS application
		// is created. If it is absent or of another type, construction fails.
		Object ctxObject = servletContext.getAttribute("com.nimbusds.authzstore.InspectableAuthorizationStore");
		
		if (! (ctxObject instanceof InspectableAuthorizationStore)) {
			throw new RuntimeException("Couldn't load OAuth 2.0 / OpenID Connect authorization store: Missing servlet context attribute");
		}
		
		authzStore = (InspectableAuthorizationStore)ctxObject;
		
		// The resolver is cast without a type check, so a wrong attribute type fails here with
		// ClassCastException, while a missing one fails later on the first request.
		tenantResolver = (TenantResolver)servletContext.getAttribute(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME);
		
		Loggers.MAIN_LOG.info("[AS0300] Created new JAX-RS authorization store endpoint instance");
	}
	
	
	/**
	 * The validator is looked up per request from the tenant configuration, so each tenant can use
	 * its own API access token.
	 */
	private SHA256BasedAccessTokenValidator getAccessTokenValidator(final TenantContext tenantCtx) {
		
		return Configuration.from(tenantCtx).apiAccessTokenSHA256;
	}
	
	
	@Override
	public Set<Object> getSingletons() {
		
		Set<Object> set = new HashSet<>();
		set.add(this);
		
		Loggers.MAIN_LOG.debug("[AS0301] Registered the authorization store with the JAX-RS container");
		
		return set;
	}
	
	
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String printBannerPage() {
		
		return "Web service: OAuth 2.0 / OpenID Connect authorization store\n" +
			"Software vendor: Example Vendor Ltd., https://vendor.example, (c) 2012 - 2022\n" +
			"\n" +
			"Supported RESTful resources:\n" +
			"\t/authorizations\n" +
			"\t/authorization-codes\n" +
			"\t/refresh-tokens\n" +
			"\t/subjects\n" +
			"\t/actors\n" +
			"\t/clients\n" +
			"\t/inspection\n" +
			"\t/revocation\n" +
			"\t/config\n"; 
	}
	
	
	/**
	 * Returns {@code true} if the specified date has no value (null), or
	 * is before the year 2030.
	 *
	 * @param date The date to check, {@code null} if not specified.
	 *
	 * @return {@code true} if the date is acceptable.
	 */
	private static boolean isAcceptableDate(@Nullable final Instant date) {
		
		if (date == null) {
			return true;
		}
		
		// 1893456000 is the epoch second at the start of 2030 UTC, and the comparison is strict.
		// An issue date of exactly that instant is rejected, and any earlier one, including
		// pre-1970 negative values, is accepted.
		return date.getEpochSecond() < 1893456000; // year 2030
	}
	
	
	/**
	 * Authorisation JSON object POST.
	 *
	 * <p>Adds a new {@link Authorization} (short-lived).
	 *
	 * @param returnMod      If {@code tokens} to return the token response as
	 *                       JSON; if absent to return an authorisation code.
	 * @param importFlag     If {@code true}, expects a long-lived
	 *                       {@link AuthorizationRecord} to import.
	 * @param authzHeader    The {@code Authorization} HTTP header. Required.
	 * @param issuerHeader   The {@code Issuer} HTTP header. Optional.
	 * @param tidHeader      The {@code Tenant-ID} HTTP header. Optional.
	 * @param authzJSONString The authorisation as JSON object string.
	 *                       Required.
	 *
	 * @return The created token response / authorisation code, or error
	 *         response.
	 */
	@Path("/authorizations")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addAuthorization(@QueryParam("return")               @Nullable final String returnMod,
					 @QueryParam("import")               @Nullable final String importFlag,
	                                 @HeaderParam("Authorization") @Nullable final String authzHeader,
	                                 @HeaderParam("Issuer")        @Nullable final String issuerHeader,
	                                 @HeaderParam("Tenant-ID")     @Nullable final String tidHeader,
					                 @Nullable final String authzJSONString) {
		
		final TenantContext tenantCtx;
		
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
			
		} catch (TenantUnavailableException e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0310] Invalid request: {}", e.getMessage());
			return ErrorResponse.badRequest(e.getMessage());
		}
		
		// The bearer check comes after tenant resolution because the expected token hash is
		// configured per tenant. A failing check is expected to throw rather than return a value.
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);
		
		// The assert only quiets the nullness checker. It relies on the validator having already
		// rejected a null header.
		assert authzHeader != null; // suppress dumb warning
		
		// Whitespace-only bodies count as missing, so the caller gets a missing-body error rather
		// than a JSON parse error.
		if (StringUtils.isBlank(authzJSONString)) {
			return ErrorResponse.missingRequestBody();
		}
		
		JSONObject jsonObject;
		
		try {
			jsonObject = JSONObjectUtils.parse(authzJSONString);
		} catch (ParseException e) {
			return ErrorResponse.invalidJSON();
		}

		// Only the exact lowercase string "true" selects import. Any other value, including
		// "TRUE", falls through to a short-lived add.
		if ("true".equals(importFlag)) {

			// Import flag set
			final AuthorizationRecord authzRec;

			try {
				authzRec = ModifiableAuthorizationRecord.parse(jsonObject);
			} catch (ParseException e) {
				return ErrorResponse.invalidAuthorizationObject(e.getMessage());
			}

			// Import checks only the issue date. The update also checks the update date.
			if (! isAcceptableDate(authzRec.getIssueDate())) {
				return ErrorResponse.invalidAuthorizationObject("iat");
			}

			// Import and update accept only long-lived records. Short-lived authorisations must
			// come through the non-import path.
			if (! authzRec.isLongLived()) {
				return ErrorResponse.longLivedAuthorizationExpected();
			}

			authzStore.doImport(authzRec, tenantCtx);

			// An import returns 204 with no body, and the return query parameter is ignored.
			return Response.noContent().build();
		}
		
		final Authorization authz;
		
		try {
			authz = Authorization.parse(jsonObject);
		} catch (ParseException e) {
			return ErrorResponse.invalidAuthorizationObject(e.getMessage());
		}
		
		if (! isAcceptableDate(authz.getIssueDate())) {
			return ErrorResponse.invalidAuthorizationObject("iat");
		}
		
		// Only the exact value "tokens" returns a token response. Any other or missing value
		// returns an authorisation code as plain text.
		if ("tokens".equals(returnMod)) {
			
			final Tokens tokens = authzStore.
				putAndGetTokens(authz, new TokenBinding(), new TokenEncoderSPIContext(), tenantCtx);
			
			final JSONObject out = tokens.toJSONObject();
			
			// The ID token is not part of the serialised Tokens object and has to be added
			// separately when present.
			if (TokensMetadata.getIDTokenString(tokens) != null) {
				out.put("id_token", TokensMetadata.getIDTokenString(tokens));
			}
			
			return Response.ok().entity(out.toJSONString()).type(MediaType.APPLICATION_JSON).build();
		
		} else {
			// Return code
			final AuthorizationCode code = authzStore.putAndGetAuthorizationCode(authz, tenantCtx);
			return Response.ok().entity(code.getValue()).type(MediaType.TEXT_PLAIN).build();
		}
	}
	
	
	/**
	 * Authorisation code or refresh token exchange.
	 *
	 * @param authzHeader   The {@code Authorization} HTTP header. Required.
	 * @param issuerHeader  The {@code Issuer} HTTP header. Optional.
	 * @param tidHeader     The {@code Tenant-ID} HTTP header. Optional.
	 * @param code          The authorisation code or the empty string.
	 * @param refreshToken  The refresh token or the empty string.
	 * @param clientID      The client ID, required for authorisation code
	 *                      exchange. Optional for refresh token exchange.
	 * @param redirectURI   The redirect URI for authorisation code
	 *                      exchange, {@code null} if not specified.
	 * @param codeVerifier A PKCE code verifier code. Optional.
	 *
	 * @return The token response or error message.
	 */
	@Path("/authorizations")
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	public Response exchange(@HeaderParam("Authorization") @Nullable final String authzHeader,
	                         @HeaderParam("Issuer")        @Nullable final String issuerHeader,
	                         @HeaderParam("Tenant-ID")     @Nullable final String tidHeader,
	                         @FormParam("code")                   @Nullable final String code,
	                         @FormParam("refresh_token")          @Nullable final String refreshToken,
	                         @FormParam("client_id")              @Nullable final String clientID,
	                         @FormParam("redirect_uri")           @Nullable final String redirectURI,
				 @FormParam("code_verifier")   @Nullable final String codeVerifier) {
		
		final TenantContext tenantCtx;
		
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
			
		} catch (TenantUnavailableException e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0311] Invalid request: {}", e.getMessage());
			return ErrorResponse.badRequest(e.getMessage());
		}
		
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);
		
		assert authzHeader != null; // suppress dumb warning
		
		// A non-blank code takes precedence over a refresh token when both are sent.
		if (StringUtils.isNotBlank(code)) {
			
			// The client ID is mandatory only for code exchange. Refresh accepts its absence.
			if (StringUtils.isBlank(clientID)) {
				return ErrorResponse.invalidParameter("client_id");
			}
			
			URI url = null;
			
			// An empty string parses as a relative URI and is not rejected here. Only null skips
			// the redirect URI.
			if (redirectURI != null) {
				try {
					url = new URI(redirectURI);
				} catch (URISyntaxException e) {
					return ErrorResponse.invalidParameter("redirect_uri");
				}
			}

			CodeVerifier pkceVerifier = null;
			// A blank verifier is treated as absent rather than handed to CodeVerifier.
			if (StringUtils.isNotBlank(codeVerifier)) {
				pkceVerifier = new CodeVerifier(codeVerifier);
			}
			
			// A null redirect URI and a null verifier are passed through, so matching them against
			// what was stored with the code is left to the store's exchange.
			AuthorizationCodeGrant codeGrant = new AuthorizationCodeGrant(new AuthorizationCode(code), url, pkceVerifier);
			
			Tokens tokens = authzStore.exchange(new ClientID(clientID), codeGrant, new TokenBinding(), new TokenEncoderSPIContext(), tenantCtx);
			
			// A null result covers unknown, expired or already used codes, as well as mismatched
			// client, redirect URI or verifier. All of these give the same invalid-code error.
			if (tokens == null) {
				return ErrorResponse.invalidCode();
			}
			
			final JSONObject out = tokens.toJSONObject();
			
			if (TokensMetadata.getIDTokenString(tokens) != null) {
				out.put("id_token", TokensMetadata.getIDTokenString(tokens));
			}
			
			return Response.ok().entity(out.toJSONString()).build();
			
		} else if (StringUtils.isNotBlank(refreshToken)) {
			
			// The client ID is optional here and is passed as null when absent or blank.
			Tokens tokens = authzStore.refresh(StringUtils.isNotBlank(clientID) ? new ClientID(clientID) : null, new RefreshToken(refreshToken), new TokenBinding(), new TokenEncoderSPIContext(), tenantCtx);
			
			if (tokens == null) {
				return ErrorResponse.invalidRefreshToken();
			}
			
			// The refresh response body is built from toString rather than toJSONObject, and no
			// id_token entry is added, unlike the code exchange branch.
			return Response.ok().entity(tokens.toString()).build();
			
		} else {
			return ErrorResponse.invalidParameter();
		}
	}
	
	
	/**
	 * Authorisation retrieval.
	 *
	 * @param subject       The subject identifier. Optional.
	 * @param actor         The actor the subject has consented to act on
	 *                      behalf of for the client. Optional.
	 * @param clientID      The client identifier. Optional.
	 * @param authzHeader   The {@code Authorization} HTTP header. Required.
	 * @param issuerHeader  The {@code Issuer} HTTP header. Optional.
	 * @param tidHeader     The {@code Tenant-ID} HTTP header. Optional.
	 *
	 * @return The requested authorisation, or error message.
	 */
	@Path("/authorizations")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAuthorization(@QueryParam("subject") @Nullable final String subject,
	                                 @QueryParam("actor") @Nullable final String actor,
	                                 @QueryParam("client_id") @Nullable final String clientID,
	                                 @HeaderParam("Authorization") @Nullable final String authzHeader,
	                                 @HeaderParam("Issuer")        @Nullable final String issuerHeader,
	                                 @HeaderParam("Tenant-ID")     @Nullable final String tidHeader) {
		
		final TenantContext tenantCtx;
		
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
			
		} catch (TenantUnavailableException e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0312] Invalid request: {}", e.getMessage());
			return ErrorResponse.badRequest(e.getMessage());
		}
		
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);
		
		assert authzHeader != null; // suppress dumb warning
		
		// Subject plus client gives a single record or 404. Any other combination of filters
		// streams possibly empty results with 200. Blank values count as absent, except for actor,
		// which only has to be non-null to be used as a filter here.
		if (StringUtils.isNotBlank(subject) && StringUtils.isNotBlank(clientID)) {
			
			// 2 params
			final AuthorizationRecord authzRec = authzStore.get(
				new Subject(subject),
				actor != null ? new Actor(new Subject(actor)) : null,
				new ClientID(clientID),
				tenantCtx);
			
			if (authzRec == null) {
				return ErrorResponse.authorizationNotFound();
			}
			
			final String json = authzRec.toJSONString();
			
			Loggers.AUTHZ_STORE_LOG.trace("Returning authorization: {}", json);
			
			return Response.ok(json).build();
			
		// 1 param
		} else if (StringUtils.isNotBlank(subject)) {
			
			// The lambda runs only when the container writes the response body, after this method
			// returns. Store errors at that point cannot be turned into an error response, because
			// the 200 status has already been committed.
			final StreamingOutput streamer = os -> {
				// Records for one subject are written as an object keyed by client ID. Records for
				// one client are keyed by subject, and the actor and unfiltered listings are
				// written as arrays.
				final JSONObjectWriter<AuthorizationRecord> writer = new JSONObjectWriter<>(
					new BufferedWriter(new OutputStreamWriter(os)),
					new ClientIDKeyExtractor());
				writer.writeStart();
				authzStore.getAll(new Subject(subject), writer, tenantCtx);
				writer.writeEnd();
			};
			
			return Response.ok(streamer).build();
		
		} else if (StringUtils.isNotBlank(clientID)) {
			
			final StreamingOutput streamer = os -> {
				final JSONObjectWriter<AuthorizationRecord> writer = new JSONObjectWriter<>(
					new BufferedWriter(new OutputStreamWriter(os)),
					new SubjectKeyExtractor());
				writer.writeStart();
				authzStore.getAll(new ClientID(clientID), writer, tenantCtx);
				writer.writeEnd();
			};
			
			return Response.ok(streamer).build();
			
		} else if (StringUtils.isNotBlank(actor)) {
			
			final StreamingOutput streamer = os -> {
				// An actor query can match records across many subjects and clients, so the
				// results are written as an array rather than keyed by a single identifier.
				final JSONArrayWriter<AuthorizationRecord> writer = new JSONArrayWriter<>(new BufferedWriter(new OutputStreamWriter(os)));
				writer.writeStart();
				authzStore.getAll(new Actor(new Subject(actor)), writer, tenantCtx);
				writer.writeEnd();
			};
			
			return Response.ok(streamer).build();
			
		} else {
			
			// List all
			final StreamingOutput streamer = os -> {
				final JSONArrayWriter<AuthorizationRecord> writer = new JSONArrayWriter<>(new BufferedWriter(new OutputStreamWriter(os)));
				writer.writeStart();
				authzStore.getAll(writer, tenantCtx);
				writer.writeEnd();
			};
			
			return Response.ok(streamer).build();
		}
	}
	
	
	/**
	 * Authorisation update.
	 *
	 * @param authzHeader The {@code Authorization} HTTP header. Required.
	 * @param issuerHeader  The {@code Issuer} HTTP header. Optional.
	 * @param tidHeader     The {@code Tenant-ID} HTTP header. Optional.
	 * @param authzJSONString The authorisation as JSON object string.
	 *                       Required.
	 *
	 * @return No content response, or empty response with JSON error.
	 */
	@Path("/authorizations")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateAuthorization(@HeaderParam("Authorization") @Nullable final String authzHeader,
	                                    @HeaderParam("Issuer")        @Nullable final String issuerHeader,
	                                    @HeaderParam("Tenant-ID")     @Nullable final String tidHeader,
					                    @Nullable final String authzJSONString) {
		
		final TenantContext tenantCtx;
		
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
			
		} catch (TenantUnavailableException e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0313] Invalid request: {}", e.getMessage());
			return ErrorResponse.badRequest(e.getMessage());
		}
		
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);
		
		assert authzHeader != null; // suppress dumb warning
		
		if (StringUtils.isBlank(authzJSONString)) {
			return ErrorResponse.missingRequestBody();
		}
		
		JSONObject jsonObject;
		
		try {
			jsonObject = JSONObjectUtils.parse(authzJSONString);
		} catch (ParseException e) {
			return ErrorResponse.invalidJSON();
		}
		
		final AuthorizationRecord authzRec;
		
		try {
			authzRec = ModifiableAuthorizationRecord.parse(jsonObject);
		} catch (ParseException e) {
			return ErrorResponse.invalidAuthorizationObject(e.getMessage());
		}
		
		if (! isAcceptableDate(authzRec.getIssueDate()) ||
		    ! isAcceptableDate(authzRec.getUpdateDate())) {
			return ErrorResponse.invalidAuthorizationObject("iat / uat");
		}
		
		if (! authzRec.isLongLived()) {
			return ErrorResponse.longLivedAuthorizationExpected();
		}
		
		// A false result means no existing record matched, so an update never creates a new
		// record.
		if (! authzStore.replace(authzRec, tenantCtx)) {
			return ErrorResponse.authorizationNotFound();
		}
		
		return Response.noContent().build();
	}
	
	
	/**
	 * Authorisation inspection.
	 *
	 * @param revoke         If {@code true} the access token is revoked
	 *                       after inspection. Query parameter.
	 * @param authzHeader    The {@code Authorization} HTTP header. Required.
	 * @param issuerHeader   The {@code Issuer} HTTP header. Optional.
	 * @param tidHeader      The {@code Tenant-ID} HTTP header. Optional.
	 * @param code           The authorisation code or the empty string.
	 * @param accessToken    The access token or the empty string.
	 * @param refreshToken   The refresh token or the empty string.
	 *
	 * @return The inspected authorisation.
	 */
	@Path("/inspection")
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	public Response inspect(@QueryParam("revoke") boolean revoke,
	                        @HeaderParam("Authorization") @Nullable final String authzHeader,
	                        @HeaderParam("Issuer")        @Nullable final String issuerHeader,
	                        @HeaderParam("Tenant-ID")     @Nullable final String tidHeader,
	                        @FormParam("code")                   @Nullable final String code,
	                        @FormParam("access_token")           @Nullable final String accessToken,
	                        @FormParam("refresh_token")          @Nullable final String refreshToken) {
		
		final TenantContext tenantCtx;
		
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
			
		} catch (TenantUnavailableException e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0314] Invalid request: {}", e.getMessage());
			return ErrorResponse.badRequest(e.getMessage());
		}
		
		// The branch order sets precedence when several form parameters are sent. A non-blank code
		// wins over an access token, which wins over a refresh token. Only the first match is
		// inspected.
		if (StringUtils.isNotBlank(code)) {
			
			getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);
			
			assert authzHeader != null; // suppress dumb warning
			
			final ReadOnlyAuthorization authz = authzStore.get(new AuthorizationCode(code), tenantCtx);
			
			if (authz == null) {
				return ErrorResponse.invalidCode();
			}
			
			// Only return, never delete.
			
			return Response.ok(authz.toJSONString()).build();
		}
		
		if (StringUtils.isNotBlank(accessToken)) {
			
			// When the tenant configuration allows direct inspection, the API bearer token is not
			// checked for access-token inspection. The access token being inspected is then the
			// only credential presented, so this branch must not be reordered after the code and
			// refresh token branches, which always require the API token.
			if (! authzStore.getConfiguration(tenantCtx).accessToken.allowDirectInspection) {
				getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);
			}
			
			// The revoke query flag goes straight to the store, so a successful inspection with
			// revoke=true also invalidates the token. The null argument is passed through to the
			// store as given.
			final AccessTokenAuthorization tokenAuthz = authzStore.inspect(new TypelessAccessToken(accessToken), revoke, null, tenantCtx);
			
			if (tokenAuthz == null) {
				return ErrorResponse.invalidAccessToken();
			}
			
			return Response.ok(AccessTokenAuthorizationFormatter.toJWTClaimsSet(tokenAuthz).toString()).build();
			
		} else if (StringUtils.isNotBlank(refreshToken)) {
			
			getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);
			
			assert authzHeader != null; // suppress dumb warning
			
			final AuthorizationRecord authzRec = authzStore.get(new RefreshToken(refreshToken), null, tenantCtx);
			
			if (authzRec == null) {
				return ErrorResponse.invalidRefreshToken();
			}
			
			// Only return, never delete!
			
			return Response.ok(authzRec.toJSONString()).build();
		}
		
		return ErrorResponse.invalidParameter();
	}
	
	
	/**
	 * Authorisation code retrieval.
	 *
	 * @param authzHeader  The {@code Authorization} HTTP header. Required.
	 * @param issuerHeader The {@code Issuer} HTTP header. Optional.
	 * @param tidHeader    The {@code Tenant-ID} HTTP header. Optional.
	 *
	 * @return The authorisation codes.
	 */
	@Path("/authorization-codes")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAuthorizationCodes(@HeaderParam("Authorization") @Nullable final String authzHeader,
	                                      @HeaderParam("Issuer")        @Nullable final String issuerHeader,
	                                      @HeaderParam("Tenant-ID")     @Nullable final String tidHeader) {
		
		final TenantContext tenantCtx;
		
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
			
		} catch (TenantUnavailableException e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0315] Invalid request: {}", e.getMessage());
			return ErrorResponse.badRequest(e.getMessage());
		}
		
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);
		
		assert authzHeader != null; // suppress dumb warning
		
		final StreamingOutput streamer = os -> {
			final JSONArrayWriter<AuthorizationCode> writer = new JSONArrayWriter<>(new BufferedWriter(new OutputStreamWriter(os)));
			writer.writeStart();
			authzStore.getAuthorizationCodes(writer, tenantCtx);
			writer.writeEnd();
		};
		
		return Response.ok(streamer).build();
	}
	
	
	/**
	 * Refresh token retrieval.
	 *
	 * @param authzHeader  The {@code Authorization} HTTP header. Required.
	 * @param issuerHeader The {@code Issuer} HTTP header. Optional.
	 * @param tidHeader    The {@code Tenant-ID} HTTP header. Optional.
	 *
	 * @return The refresh tokens.
	 */
	@Path("/refresh-tokens")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRefreshTokens(@HeaderParam("Authorization") @Nullable final String authzHeader,
	                                 @HeaderParam("Issuer")        @Nullable final String issuerHeader,
	                                 @HeaderParam("Tenant-ID")     @Nullable final String tidHeader) {
		
		final TenantContext tenantCtx;
		
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
			
		} catch (TenantUnavailableException e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0316] Invalid request: {}", e.getMessage());
			return ErrorResponse.badRequest(e.getMessage());
		}
		
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);
		
		assert authzHeader != null; // suppress dumb warning
		
		final StreamingOutput streamer = os -> {
			final JSONArrayWriter<RefreshToken> writer = new JSONArrayWriter<>(new BufferedWriter(new OutputStreamWriter(os)));
			writer.writeStart();
			authzStore.getRefreshTokens(writer, tenantCtx);
			writer.writeEnd();
		};
		
		return Response.ok(streamer).build();
	}
	
	
	/**
	 * Authorised subject retrieval.
	 *
	 * @param noDuplicates If {@code true} duplicate subjects must not be
	 *                     returned. Query parameter, optional. Defaults to
	 *                     {@code false}.
	 * @param authzHeader  The {@code Authorization} HTTP header. Required.
	 * @param issuerHeader The {@code Issuer} HTTP header. Optional.
	 * @param tidHeader    The {@code Tenant-ID} HTTP header. Optional.
	 *
	 * @return The subjects.
	 */
	@Path("/subjects")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSubjects(@QueryParam("no_duplicates") @DefaultValue("false") boolean noDuplicates,
	                            @HeaderParam("Authorization") @Nullable final String authzHeader,
	                            @HeaderParam("Issuer")        @Nullable final String issuerHeader,
	                            @HeaderParam("Tenant-ID")     @Nullable final String tidHeader) {
		
		final TenantContext tenantCtx;
		
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
			
		} catch (TenantUnavailableException e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0317] Invalid request: {}", e.getMessage());
			return ErrorResponse.badRequest(e.getMessage());
		}
		
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);
		
		assert authzHeader != null; // suppress dumb warning
		
		final StreamingOutput streamer = os -> {
			// With noDuplicates the writer suppresses repeated subjects, so the same subject found
			// in several authorisations appears once.
			final JSONArrayWriter<Subject> writer = new JSONArrayWriter<>(new BufferedWriter(new OutputStreamWriter(os)), noDuplicates);
			writer.writeStart();
			authzStore.getSubjects(writer, tenantCtx);
			writer.writeEnd();
		};
		
		return Response.ok(streamer).build();
	}
	
	
	/**
	 * Authorised actors retrieval.
	 *
	 * @param noDuplicates If {@code true} duplicate actors must not be
	 *                     returned. Query parameter, optional. Defaults to
	 *                     {@code false}.
	 * @param authzHeader  The {@code Authorization} HTTP header. Required.
	 * @param issuerHeader The {@code Issuer} HTTP header. Optional.
	 * @param tidHeader    The {@code Tenant-ID} HTTP header. Optional.
	 *
	 * @return The actors.
	 */
	@Path("/actors")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getActors(@QueryParam("no_duplicates") @DefaultValue("false") boolean noDuplicates,
	                          @HeaderParam("Authorization") @Nullable final String authzHeader,
	                          @HeaderParam("Issuer")        @Nullable final String issuerHeader,
	                          @HeaderParam("Tenant-ID")     @Nullable final String tidHeader) {
		
		final TenantContext tenantCtx;
		
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
			
		} catch (TenantUnavailableException e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0318] Invalid request: {}", e.getMessage());
			return ErrorResponse.badRequest(e.getMessage());
		}
		
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);
		
		assert authzHeader != null; // suppress dumb warning
		
		final StreamingOutput streamer = os -> {
			// Actors use a dedicated writer, which also takes the duplicate suppression flag.
			final ActorJSONArrayWriter writer = new ActorJSONArrayWriter(new BufferedWriter(new OutputStreamWriter(os)), noDuplicates);
			writer.writeStart();
			authzStore.getActors(writer, tenantCtx);
			writer.writeEnd();
		};
		
		return Response.ok(streamer).build();
	}


	/**
	 * Client ID retrieval.
	 *
	 * @param noDuplicates If {@code true} duplicate client IDs must not be
	 *                     returned. Query parameter, optional. Defaults to
	 *                     {@code false}.
	 * @param authzHeader  The {@code Authorization} HTTP header. Required.
	 * @param issuerHeader The {@code Issuer} HTTP header. Optional.
	 * @param tidHeader    The {@code Tenant-ID} HTTP header. Optional.
	 *
	 * @return The client IDs.
	 */
	@Path("/clients")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getClients(@QueryParam("no_duplicates") @DefaultValue("false") boolean noDuplicates,
			                   @HeaderParam("Authorization") @Nullable final String authzHeader,
			                   @HeaderParam("Issuer")        @Nullable final String issuerHeader,
			                   @HeaderParam("Tenant-ID")     @Nullable final String tidHeader) {

		final TenantContext tenantCtx;
		
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
			
		} catch (TenantUnavailableException e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0319] Invalid request: {}", e.getMessage());
			return ErrorResponse.badRequest(e.getMessage());
		}
		
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);

		assert authzHeader != null; // suppress dumb warning

		final StreamingOutput streamer = os -> {
			final JSONArrayWriter<ClientID> writer = new JSONArrayWriter<>(new BufferedWriter(new OutputStreamWriter(os)), noDuplicates);
			writer.writeStart();
			authzStore.getClients(writer, tenantCtx);
			writer.writeEnd();
		};
		
		return Response.ok(streamer).build();
	}


	/**
	 * Authorisation revocation.
	 *
	 * @param refreshToken  The refresh token, if specified. Form parameter.
	 * @param accessToken   The access token, if specified. Optional.
	 * @param subject       The subject, if specified. Optional.
	 * @param actor         The actor, if specified. Optional.
	 * @param clientID      The client ID, if specified. Optional.
	 * @param authzHeader   The {@code Authorization} HTTP header. Required.
	 * @param issuerHeader  The {@code Issuer} HTTP header. Optional.
	 * @param tidHeader     The {@code Tenant-ID} HTTP header. Optional.
	 *
	 * @return The deleted authorisation record, if matched, otherwise empty
	 *         body.
	 */
	@Path("/revocation")
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	public Response revokeAuthorization(@FormParam("refresh_token") @Nullable final String refreshToken,
	                                    @FormParam("access_token")  @Nullable final String accessToken,
	                                    @FormParam("subject")       @Nullable final String subject,
	                                    @FormParam("actor") @Nullable final String actor,
	                                    @FormParam("client_id")     @Nullable final String clientID,
	                                    @HeaderParam("Authorization") @Nullable final String authzHeader,
	                                    @HeaderParam("Issuer")        @Nullable final String issuerHeader,
	                                    @HeaderParam("Tenant-ID")     @Nullable final String tidHeader) {

		final TenantContext tenantCtx;
		
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
			
		} catch (TenantUnavailableException e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0320] Invalid request: {}", e.getMessage());
			return ErrorResponse.badRequest(e.getMessage());
		}
		
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);
		
		// Precedence is access token, then refresh token, then subject with client, then subject
		// alone, then actor alone, then client alone. An actor sent together with a subject and
		// client narrows the single-record match. With only a subject, the actor is ignored.
		if (StringUtils.isNotBlank(accessToken)) {

			// A null result means the token was not recognised. A result that holds no record
			// means the token was accepted but no stored authorisation was tied to it, which gives
			// 204 rather than an error.
			final OptionalAuthorizationRecord authzRec = authzStore.revoke(null,new TypelessAccessToken(accessToken), tenantCtx);
			
			if (authzRec == null) {
				return ErrorResponse.invalidAccessToken();
			}
			
			if (authzRec.isNone()) {
				return Response.noContent().build();
			} else {
				return Response.ok().entity(authzRec.get().toJSONString()).build();
			}
			
		} else if (StringUtils.isNotBlank(refreshToken)) {

			final OptionalAuthorizationRecord authzRec = authzStore.revoke(new RefreshToken(refreshToken), tenantCtx);
			
			if (authzRec == null) {
				return ErrorResponse.invalidRefreshToken();
			}

			if (authzRec.isNone()) {
				return Response.noContent().build();
			} else {
				return Response.ok().entity(authzRec.get().toJSONString()).build();
			}
			
		} else if (StringUtils.isNotBlank(subject) && StringUtils.isNotBlank(clientID)) {

			// Unlike the token branches, this result is used without a null check, so the store
			// must return an empty optional rather than null when nothing matches.
			final OptionalAuthorizationRecord authzRec = authzStore.revoke(
				new Subject(subject),
				actor != null ? new Actor(new Subject(actor)) : null,
				new ClientID(clientID),
				tenantCtx);
			
			if (authzRec.isNone()) {
				return Response.noContent().build();
			} else {
				return Response.ok().entity(authzRec.get().toJSONString()).build();
			}
			
		} else if (StringUtils.isNotBlank(subject)) {
			
			// Bulk revocation streams the revoked records while the store removes them. The work
			// runs when the container writes the body, after this method has returned.
			final StreamingOutput streamer = os -> {
				final JSONObjectWriter<AuthorizationRecord> writer = new JSONObjectWriter<>(new BufferedWriter(new OutputStreamWriter(os)), new ClientIDKeyExtractor());
				writer.writeStart();
				authzStore.revokeAll(new Subject(subject), writer, tenantCtx);
				writer.writeEnd();
			};
			
			return Response.ok(streamer).build();
			
		} else if (StringUtils.isNotBlank(actor)) {

			final StreamingOutput streamer = os -> {
				final JSONArrayWriter<AuthorizationRecord> writer = new JSONArrayWriter<>(new BufferedWriter(new OutputStreamWriter(os)));
				writer.writeStart();
				authzStore.revokeAll(new Actor(new Subject(actor)), writer, tenantCtx);
				writer.writeEnd();
			};
			
			return Response.ok(streamer).build();
			
		} else if (StringUtils.isNotBlank(clientID)) {
			
			final StreamingOutput streamer = os -> {
				final JSONObjectWriter<AuthorizationRecord> writer = new JSONObjectWriter<>(new BufferedWriter(new OutputStreamWriter(os)), new SubjectKeyExtractor());
				writer.writeStart();
				authzStore.revokeAll(new ClientID(clientID), writer, tenantCtx);
				writer.writeEnd();
			};
			
			return Response.ok(streamer).build();
			
		} else {
			return ErrorResponse.invalidParameter();
		}
	}

	
	/**
	 * Authorisation configuration retrieval.
	 *
	 * @param authzHeader  The {@code Authorization} HTTP header. Required.
	 * @param issuerHeader The {@code Issuer} HTTP header. Optional.
	 * @param tidHeader    The {@code Tenant-ID} HTTP header. Optional.
	 *
	 * @return The configuration in JSON format.
	 */
	@Path("/config")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getConfiguration(@HeaderParam("Authorization") @Nullable final String authzHeader,
	                                 @HeaderParam("Issuer")        @Nullable final String issuerHeader,
	                                 @HeaderParam("Tenant-ID")     @Nullable final String tidHeader) {
		
		final TenantContext tenantCtx;
		
		try {
			tenantCtx = tenantResolver.resolveTenantContext(issuerHeader, tidHeader);
			
		} catch (TenantUnavailableException e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0321] Invalid request: {}", e.getMessage());
			return ErrorResponse.badRequest(e.getMessage());
		}
		
		getAccessTokenValidator(tenantCtx).validateBearerAccessToken(authzHeader);
		
		// The configuration returned is the tenant's store configuration, the same one consulted
		// for direct access-token inspection.
		final String json = authzStore.getConfiguration(tenantCtx).toJSONObject().toString();
		
		return Response.ok().entity(json).build();
	}
}
