// Stand-in for the maker's OpenID Connect SDK, written from this project's callers.
package com.nimbusds.openid.connect.sdk.rp;

import com.nimbusds.oauth2.sdk.id.ClientID;

import net.minidev.json.JSONObject;

// A registered client: its ID and its metadata (OpenID Connect Dynamic Client Registration 1.0).
public final class OIDCClientInformation {

	// The client metadata; members not of the registration specifications are custom fields.
	public static final class Metadata {

		private final JSONObject o;

		private Metadata(final JSONObject o) {
			this.o = o;
		}

		public Object getCustomField(final String name) {
			return o.get(name);
		}
	}

	private final ClientID id;

	private final Metadata metadata;

	public OIDCClientInformation(final ClientID id, final JSONObject metadata) {
		this.id = id;
		this.metadata = new Metadata(metadata != null ? metadata : new JSONObject());
	}

	public ClientID getID() {
		return id;
	}

	public Metadata getMetadata() {
		return metadata;
	}
}
