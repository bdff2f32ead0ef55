/*
 * Converts AuthorizationCodeKey objects to and from a protobuf message carrying a single string in
 * field 1. The adapter turns the key into that string on write and rebuilds the key from it on
 * read, so both directions depend on it alone.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.impl.AuthorizationCodeKey;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class AuthorizationCodeKeyProtoAdapter$___Marshaller_a79a69dd5a21c4f42f0c842af3dfc34ec12df9363ea1df2ae82b57870da8b048 extends
		GeneratedMarshallerBase implements ProtobufTagMarshaller<AuthorizationCodeKey> {

	private final AuthorizationCodeKeyProtoAdapter adapter = new AuthorizationCodeKeyProtoAdapter();

	@Override
	public Class<AuthorizationCodeKey> getJavaClass() {
		return AuthorizationCodeKey.class;
	}

	@Override
	public String getTypeName() {
		return "com.nimbusds.protostream.authz_store.AuthorizationCodeKey";
	}


	@Override
	public AuthorizationCodeKey read(ReadContext readContext)
			throws IOException {
		final TagReader reader = readContext.getReader();
		String f_value = null;
		boolean done = false;
		while (!done) {
			final int tag = reader.readTag();
			switch (tag) {
				case 0:
					done = true;
					break;
				// Tag 10 encodes field 1 with wire type 2 (1 << 3 | 2), a length-delimited string;
				// a later occurrence overwrites an earlier one.
				case 10:
					f_value = reader.readString();
					break;
				default: {
					// Unknown tags are skipped, and reading stops when skipField returns false.
					if (!reader.skipField(tag)) {
						done = true;
					}
					break;
				}
			}
		}
		// f_value stays null when field 1 never appeared, and is handed to the adapter as is.
		return adapter.create(f_value);

	}

	@Override
	public void write(WriteContext writeContext, AuthorizationCodeKey authorizationCodeKey) throws IOException {
		final TagWriter writer = writeContext.getWriter();
		final AuthorizationCodeKey obj = authorizationCodeKey;
		final String f_value = adapter.getValue(obj);
		// Only a non-null value is written, so a null gives an empty message.
		if (f_value != null) {
			writer.writeString(1, f_value);
		}
	}
}
