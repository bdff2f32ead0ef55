// Stand-in for the maker's JOSE / JWT library, written from this project's callers.
package com.nimbusds.jose.crypto.impl;

import java.util.Set;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jca.JCAContext;

/** EdDSA signatures with Ed25519 (RFC 8037). */
public abstract class EdDSAProvider {

	public static final Set<JWSAlgorithm> SUPPORTED_ALGORITHMS = JWSAlgorithm.Family.ED;

	private final JCAContext jcaContext = new JCAContext();

	public JCAContext getJCAContext() {
		return jcaContext;
	}
}
