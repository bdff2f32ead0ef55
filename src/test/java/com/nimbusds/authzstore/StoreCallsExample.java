/*
 * Starts the authorisation store the way a servlet container would and runs store calls against
 * it, each checking its own result. The constructor reads context parameters and listener classes
 * from WEB-INF/web.xml. It serves them through a proxy ServletContext backed by maps and by files
 * under src/main/webapp, then runs each listener's contextInitialized in document order. The
 * store, tenant context and cache manager are then taken from the attributes the listeners set,
 * and close runs contextDestroyed in reverse. Each call method uses its own subject and client ID,
 * passes its results through check and returns them for StoreCallsTest.
 */
package com.nimbusds.authzstore;

import com.nimbusds.authzstore.expended.ExpendedTokenKey;
import com.nimbusds.authzstore.expended.ExpendedTokenType;
import com.nimbusds.authzstore.impl.ExpendedTokenMap;
import com.nimbusds.authzstore.impl.revocation.RevocationEntry;
import com.nimbusds.authzstore.rest.AccessTokenAuthorizationFormatter;
import com.nimbusds.authzstore.rest.Launcher;
import com.nimbusds.authzstore.spi.TokenEncoderSPIContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.Audience;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.TokenEncoding;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.openid.connect.provider.spi.crypto.JWTSigner;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;
import com.nimbusds.tenants.manager.TenantResolver;
import com.nimbusds.tenants.manager.servlet.TenantManagerLauncher;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.infinispan.manager.EmbeddedCacheManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The store calls that co-deployed callers make beside the REST API. The store is started as the web application
 * starts it: the listeners of WEB-INF/web.xml (cache manager, tenant manager, {@link Launcher}) run in order with its
 * context parameters on a minimal servlet context over src/main/webapp. Each call runs on input set up here, prints
 * its result and throws when the result is wrong.
 */
public final class StoreCallsExample implements AutoCloseable {

	/** The started store as {@link Launcher} publishes it, and the single tenant's context. */
	public final InspectableAuthorizationStore store;

	/**
	 * Resolved once in the constructor and passed to every call, so all data lands in the same
	 * tenant.
	 */
	public final TenantContext tenantCtx;

	/** The cache manager that the store runs on, and the expended token registry on it. */
	public final EmbeddedCacheManager cacheManager;

	/**
	 * Built here on the store's cache manager rather than obtained from the store.
	 */
	public final ExpendedTokenMap expendedTokens;

	/**
	 * Kept so that close hands the listeners the same event, and so the same context, they started
	 * with.
	 */
	private final ServletContextEvent event;

	/**
	 * Started listeners, newest first, so close stops them in reverse start order; a listener
	 * whose start threw is never added.
	 */
	private final List<ServletContextListener> listeners = new ArrayList<>();

	public StoreCallsExample() throws Exception {
		Path webapp = Path.of("src/main/webapp");
		// Only context-param and listener-class elements are read; filters and servlets declared
		// in web.xml are not started.
		Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(webapp.resolve("WEB-INF/web.xml").toFile());
		Map<String, String> params = new HashMap<>();
		NodeList ps = webXml.getElementsByTagName("context-param");
		for (int i = 0; i < ps.getLength(); i++) {
			Element p = (Element) ps.item(i);
			params.put(text(p, "param-name"), text(p, "param-value"));
		}
		Map<String, Object> attrs = new HashMap<>();
		// The proxy implements just the ServletContext methods handled below; attributes live in
		// attrs, which the constructor later reads directly.
		ServletContext ctx = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ServletContext.class}, (proxy, m, args) -> {
			switch (m.getName()) {
				case "getInitParameter": return params.get(args[0]);
				case "getResourceAsStream":
					// Resource paths arrive with a leading slash, which is dropped so they resolve
					// under src/main/webapp.
					Path file = webapp.resolve(((String) args[0]).substring(1));
					// A missing file gives null, as getResourceAsStream does for an absent
					// resource.
					return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
				case "getAttribute": return attrs.get(args[0]);
				case "setAttribute": return attrs.put((String) args[0], args[1]);
				case "removeAttribute": return attrs.remove(args[0]);
				case "toString": return "servlet context of " + webapp;
				// Any other method throws, so a listener that needs more of the context fails at
				// startup with that method's name.
				default: throw new UnsupportedOperationException(m.getName());
			}
		});
		event = new ServletContextEvent(ctx);
		NodeList ls = webXml.getElementsByTagName("listener-class");
		for (int i = 0; i < ls.getLength(); i++) {
			// Listeners are created through their no-argument constructor and started in web.xml
			// order, so the cache manager is in the context before Launcher looks it up.
			ServletContextListener listener = (ServletContextListener) Class.forName(ls.item(i).getTextContent().trim()).getDeclaredConstructor().newInstance();
			listener.contextInitialized(event);
			listeners.add(0, listener);
		}
		// A missing store attribute leaves store null, while a missing tenant resolver makes the
		// next line throw NullPointerException.
		store = (InspectableAuthorizationStore) attrs.get(Launcher.STORE_CTX_ATTRIBUTE_NAME);
		// Resolved with a null tenant ID, giving the single tenant's context that every call uses.
		tenantCtx = ((TenantResolver) attrs.get(TenantManagerLauncher.TENANT_RESOLVER_CTX_ATTRIBUTE_NAME)).resolveTenantContext((TID) null);
		cacheManager = (EmbeddedCacheManager) attrs.get(EmbeddedCacheManager.class.getName());
		expendedTokens = new ExpendedTokenMap(cacheManager);
	}

	/**
	 * Returns the trimmed text of the first element with the tag; an absent tag makes item(0) null
	 * and throws NullPointerException.
	 */
	private static String text(final Element e, final String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	/** Stops the listeners in reverse order, as the container does. */
	@Override
	public void close() {
		// An exception from one listener stops the ones after it.
		listeners.forEach(l -> l.contextDestroyed(event));
	}

	/**
	 * Prints OK for each passing check, so the output shows how far a run got before the first
	 * failure.
	 */
	static void check(final boolean ok, final String what) {
		if (! ok) throw new IllegalStateException("Wrong result: " + what);
		System.out.println("OK " + what);
	}

	/** A short-lived authorisation of openid and email with a self-contained access token. */
	public static Authorization authorization(final String subject, final String clientID) {
		// Only the scope is set besides subject and client ID; callers add long-lived, refresh
		// token or encoding settings.
		Authorization authz = new Authorization(new Subject(subject), new ClientID(clientID));
		authz.setScope(new Scope("openid", "email"));
		return authz;
	}

	/** Issues a code and revokes it: the revocation returns the code's authorisation, after it the code is gone. */
	public ReadOnlyAuthorization revokeCode() {
		// The code is created and stored in one call, and revoking it is expected to return the
		// stored authorisation.
		AuthorizationCode code = store.putAndGetAuthorizationCode(authorization("alice", "client-1"), tenantCtx);
		ReadOnlyAuthorization revoked = store.revokeAuthorizationCode(code, tenantCtx);
		check(revoked != null && revoked.getSubject().equals(new Subject("alice")), "revokeAuthorizationCode: " + revoked);
		// A second revoke of the same code is expected to give null, as get does.
		check(store.get(code, tenantCtx) == null && store.revokeAuthorizationCode(code, tenantCtx) == null, "revoked code is gone");
		return revoked;
	}

	/** Deletes the refresh token of a long-lived authorisation: the record stays without it and the token is no longer valid. */
	public AuthorizationRecord deleteRefreshToken() {
		Authorization authz = authorization("bob", "client-2");
		authz.setLongLived(true);
		authz.setIssuesRefreshToken(true);
		// Long-lived with refresh token issue goes through putAndGetTokens; StoreCallsTest shows
		// that plain put rejects this combination.
		RefreshToken refreshToken = store.putAndGetTokens(authz, new TokenBinding(), new TokenEncoderSPIContext(), tenantCtx).getRefreshToken();
		check(store.get(refreshToken, null, tenantCtx) != null, "refresh token issued: " + refreshToken);
		AuthorizationRecord updated = store.deleteRefreshTokenForLongLivedAuthorization(refreshToken, tenantCtx);
		check(updated != null && updated.getRefreshToken() == null, "deleteRefreshTokenForLongLivedAuthorization: " + updated);
		AuthorizationRecord stored = store.get(new Subject("bob"), new ClientID("client-2"), tenantCtx);
		// The record is looked up again by subject and client ID to show it was kept, and the
		// deleted token must no longer resolve.
		check(stored != null && stored.getRefreshToken() == null && store.get(refreshToken, null, tenantCtx) == null, "authorisation kept without its refresh token");
		return updated;
	}

	/** Revokes an authorisation, lists the revocation journal, then clears the tenant's data. */
	public List<RevocationEntry> revocationsAndClearData() {
		Authorization authz = authorization("carol", "client-3");
		authz.setLongLived(true);
		store.put(authz, tenantCtx);
		store.putAndGetAuthorizationCode(authorization("carol", "client-3"), tenantCtx);
		store.revoke(new Subject("carol"), new ClientID("client-3"), tenantCtx);
		List<RevocationEntry> revocations = new ArrayList<>();
		store.getRevocations(revocations::add, tenantCtx);
		// Journal entries are matched through their JSON object, by its subject and client_id
		// members.
		check(revocations.stream().anyMatch(e -> "carol".equals(e.toJSONObject().get("subject")) && "client-3".equals(e.toJSONObject().get("client_id"))), "getRevocations: " + revocations);
		// The authorisation is stored again after the revocation, so clearData has a record to
		// remove as well as the journal.
		store.put(authz, tenantCtx);
		store.clearData(tenantCtx.getTenantID());
		List<Object> left = new ArrayList<>();
		store.getRevocations(left::add, tenantCtx);
		store.getAll(left::add, tenantCtx);
		store.getAuthorizationCodes(left::add, tenantCtx);
		// All three listings fill one list, so it is empty only if each listing is.
		check(left.isEmpty(), "clearData leaves no revocation, authorisation or code: " + left);
		return revocations;
	}

	/** Sets an access token issue event consumer and issues a token: it gets the token's claims and a signer. */
	public JWTClaimsSet issueEvent() {
		List<JWTClaimsSet> events = new ArrayList<>();
		AtomicReference<JWTSigner> signer = new AtomicReference<>();
		// The consumer receives the claims, client info and a JWT signer; only the claims and the
		// signer are kept.
		store.setAccessTokenIssueEventConsumer((claims, clientInfo, jwtSigner) -> {
			events.add(claims);
			signer.set(jwtSigner);
		});
		try {
			store.createAccessToken(authorization("dave", "client-4"), new TokenBinding(), new TokenEncoderSPIContext(), tenantCtx);
		} finally {
			// Reset in finally so the consumer is removed even if createAccessToken throws, and
			// later calls don't feed this list.
			store.setAccessTokenIssueEventConsumer(null);
		}
		// One createAccessToken call must give exactly one event, with the subject and client ID
		// under sub and cid.
		check(events.size() == 1 && "dave".equals(events.get(0).getClaim("sub")) && "client-4".equals(events.get(0).getClaim("cid")) && signer.get() != null,
			"access token issue event: " + events);
		return events.get(0);
	}

	/** Stores a long-lived authorisation without refresh token, puts an identifier access token of it and inspects it for its audience. */
	public AccessTokenWithMetadata longLivedAccessToken(final Audience audience) {
		Authorization authz = authorization("erin", "client-5");
		authz.setLongLived(true);
		authz.setAccessTokenEncoding(TokenEncoding.IDENTIFIER);
		authz.setAudienceList(List.of(audience));
		// Stored with put alone, so no refresh token is issued, as the next check requires.
		store.put(authz, tenantCtx);
		AuthorizationRecord stored = store.get(new Subject("erin"), new ClientID("client-5"), tenantCtx);
		check(stored != null && stored.isLongLived() && stored.getRefreshToken() == null, "put long-lived authorisation: " + stored);
		AccessTokenWithMetadata accessToken = store.createAccessToken(authz, new TokenBinding(), new TokenEncoderSPIContext(), tenantCtx);
		// put must return Tokens holding the very instance passed in, and no refresh token.
		Tokens tokens = store.put(accessToken, authz, new TokenBinding(), new TokenEncoderSPIContext(), tenantCtx);
		check(tokens.getAccessToken() == accessToken && tokens.getRefreshToken() == null, "createAccessToken and put: " + tokens.toJSONObject());
		// Inspected for the audience the authorisation was given; StoreCallsTest shows that
		// another audience yields null.
		AccessTokenAuthorization inspected = store.inspect(accessToken, false, audience, tenantCtx);
		check(inspected != null && inspected.getSubject().equals(new Subject("erin")) && inspected.getAudienceList().equals(List.of(audience)), "inspect for " + audience + ": " + (inspected != null ? AccessTokenAuthorizationFormatter.toJWTClaimsSet(inspected) : null));
		return accessToken;
	}

	/** Registers an expended access token, checks it, lists and counts the registry. */
	public List<ExpendedTokenKey> expendedToken() {
		// A random UUID value makes the key new to the registry on every run.
		ExpendedTokenKey key = ExpendedTokenKey.ofAccessToken(new BearerAccessToken(UUID.randomUUID().toString()));
		TID tid = tenantCtx.getTenantID();
		expendedTokens.put(key, ExpendedTokenType.ACCESS_TOKEN, Instant.now().plusSeconds(60), null, tid);
		check(expendedTokens.isExpended(key, ExpendedTokenType.ACCESS_TOKEN, null, tid), "isExpended " + key);
		// The entry matches only its own key and type: the same key under ROTATED_REFRESH_TOKEN
		// and a fresh key under ACCESS_TOKEN both read as not expended.
		check(! expendedTokens.isExpended(key, ExpendedTokenType.ROTATED_REFRESH_TOKEN, null, tid)
			&& ! expendedTokens.isExpended(ExpendedTokenKey.ofAccessToken(new BearerAccessToken(UUID.randomUUID().toString())), ExpendedTokenType.ACCESS_TOKEN, null, tid), "not expended: other type, other token");
		List<ExpendedTokenKey> keys = new ArrayList<>();
		expendedTokens.getStoredExpendedTokenKeys(keys::add, tid);
		// The count must equal the number of listed keys, however many entries the tenant already
		// held.
		check(keys.contains(key) && expendedTokens.getCount(tid) == keys.size(), "expended token keys, count " + keys.size() + ": " + keys);
		return keys;
	}

	/**
	 * Runs each call once, in order; try-with-resources stops the listeners even when a check
	 * throws.
	 */
	public static void main(final String[] args) throws Exception {
		try (StoreCallsExample example = new StoreCallsExample()) {
			example.revokeCode();
			example.deleteRefreshToken();
			example.revocationsAndClearData();
			example.issueEvent();
			example.longLivedAccessToken(new Audience("https://api.example.com"));
			example.expendedToken();
		}
	}
}
