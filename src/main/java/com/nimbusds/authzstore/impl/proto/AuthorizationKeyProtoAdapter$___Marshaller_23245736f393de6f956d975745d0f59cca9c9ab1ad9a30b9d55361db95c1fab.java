/*
 * Converts AuthorizationKey objects to and from a protobuf message with one string field, number
 * 1. The adapter turns the key into that string on write and builds a key from it on read.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.impl.AuthorizationKey;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class AuthorizationKeyProtoAdapter$___Marshaller_23245736f393de6f956d975745d0f59cca9c9ab1ad9a30b9d55361db95c1fab extends
		GeneratedMarshallerBase implements ProtobufTagMarshaller<AuthorizationKey> {

	private final AuthorizationKeyProtoAdapter adapter = new AuthorizationKeyProtoAdapter();

	@Override
	public Class<AuthorizationKey> getJavaClass() {
		return AuthorizationKey.class;
	}

	@Override
	public String getTypeName() {
		return "com.nimbusds.protostream.authz_store.AuthorizationKey";
	}


	@Override
	public AuthorizationKey read(ReadContext readContext)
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
				// Tag 10 stands for field 1 with wire type 2 (1 << 3 | 2), a length-delimited
				// string; when the field repeats, the last value is kept.
				case 10:
					f_value = reader.readString();
					break;
				default: {
					// Any other field is skipped; reading ends when skipField returns false.
					if (!reader.skipField(tag)) {
						done = true;
					}
					break;
				}
			}
		}
		// Without field 1 in the input, null reaches the adapter.
		return adapter.create(f_value);

	}

	@Override
	public void write(WriteContext writeContext, AuthorizationKey authorizationKey) throws IOException {
		final TagWriter writer = writeContext.getWriter();
		final AuthorizationKey obj = authorizationKey;
		final String f_value = adapter.getValue(obj);
		// A null value writes nothing, and read then yields a null f_value for the adapter.
		if (f_value != null) {
			writer.writeString(1, f_value);
		}
	}
}
