// Stand-in for the maker's tenant manager (single tenant), written from this project's callers.
package com.nimbusds.tenants.manager;

import com.nimbusds.oauth2.sdk.id.Issuer;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/** A tenant's ID, properties and attributes; the issuer is the tenant property {@value #ISSUER_PROPERTY_NAME}. */
public class TenantContext {

	/** The name of the tenant property giving the issuer (the OpenID provider's issuer URI). */
	public static final String ISSUER_PROPERTY_NAME = "op.issuer";

	private final TID tenantID;

	private final Properties tenantProperties = new Properties();

	private final Map<String, Object> attributes = new ConcurrentHashMap<>();

	TenantContext(final TID tenantID) {
		this.tenantID = tenantID;
	}

	/** The tenant ID, {@code null} for the single tenant. */
	public TID getTenantID() {
		return tenantID;
	}

	/** The issuer, {@code null} if not configured. */
	public Issuer getIssuer() {
		String issuer = tenantProperties.getProperty(ISSUER_PROPERTY_NAME);
		return issuer != null && ! issuer.trim().isEmpty() ? new Issuer(issuer.trim()) : null;
	}

	/** The tenant properties, modifiable. */
	public Properties getTenantProperties() {
		return tenantProperties;
	}

	public void setAttribute(final String name, final Object value) {
		attributes.put(name, value);
	}

	/** The named attribute, {@code null} if none or not of the class. */
	public <T> T getAttribute(final String name, final Class<T> clazz) {
		Object value = attributes.get(name);
		return clazz.isInstance(value) ? clazz.cast(value) : null;
	}
}
