/*
 * Converts AccessTokenKey objects to and from a protobuf message whose only field, number 1, is a
 * string. On write the adapter produces that string, and on read it rebuilds the key from it.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.authzstore.impl.AccessTokenKey;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class AccessTokenKeyProtoAdapter$___Marshaller_42f08f807d2f7e65d9ebefadbbb80eeff38cae8dce67cfa0299ed058a498a354 extends
		GeneratedMarshallerBase implements ProtobufTagMarshaller<AccessTokenKey> {

	private final AccessTokenKeyProtoAdapter adapter = new AccessTokenKeyProtoAdapter();

	@Override
	public Class<AccessTokenKey> getJavaClass() {
		return AccessTokenKey.class;
	}

	@Override
	public String getTypeName() {
		return "com.nimbusds.protostream.authz_store.AccessTokenKey";
	}


	@Override
	public AccessTokenKey read(ReadContext readContext)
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
				// Tag 10 means field 1 with wire type 2 (1 << 3 | 2), a length-delimited string; a
				// repeated field 1 leaves the last value.
				case 10:
					f_value = reader.readString();
					break;
				default: {
					// Other fields are skipped without stopping the read; reading ends when
					// skipField returns false.
					if (!reader.skipField(tag)) {
						done = true;
					}
					break;
				}
			}
		}
		// If field 1 was absent, null is passed to the adapter.
		return adapter.create(f_value);

	}

	@Override
	public void write(WriteContext writeContext, AccessTokenKey accessTokenKey) throws IOException {
		final TagWriter writer = writeContext.getWriter();
		final AccessTokenKey obj = accessTokenKey;
		final String f_value = adapter.getValue(obj);
		// Skipping a null value leaves the message empty, which read turns back into a null
		// f_value.
		if (f_value != null) {
			writer.writeString(1, f_value);
		}
	}
}
