package com.nimbusds.authzstore.rest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application as the program joins it (src/main/webapp/WEB-INF/web.xml), in an embedded Jetty on a free
 * loopback port, with an HTTP client for the tests.
 */
public final class WebApp {

	/** The development API token whose SHA-256 the development configuration holds. */
	public static final String API_TOKEN = "dev-api-token-change-me-0123456789";

	private static Server server;

	private static String baseURL;

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	/** Starts the web application once per JVM and returns its base URL. */
	public static synchronized String start() throws Exception {
		if (server == null) {
			server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("127.0.0.1");
			server.addConnector(connector);
			WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
			ctx.setParentLoaderPriority(true);
			ctx.setThrowUnavailableOnStartupException(true);
			server.setHandler(ctx);
			server.start();
			baseURL = "http://127.0.0.1:" + connector.getLocalPort();
		}
		return baseURL;
	}

	/** Sends a request with the API token; a null body sends none. */
	public static HttpResponse<String> call(final String method, final String path, final String contentType, final String body) throws Exception {
		return call(method, path, contentType, body, API_TOKEN);
	}

	/** Sends a request with the given API token (none when null) and other headers as name, value pairs. */
	public static HttpResponse<String> call(final String method, final String path, final String contentType, final String body, final String token, final String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(start() + path))
			.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (contentType != null) b.header("Content-Type", contentType);
		if (token != null) b.header("Authorization", "Bearer " + token);
		if (headers.length > 0) b.headers(headers);
		return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	private WebApp() {}
}
