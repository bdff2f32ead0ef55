/*
 * Converts AccessTokenAuthorization objects to and from a protobuf message with one string field,
 * number 1. The adapter supplies that string on write and builds the object from it on read, so
 * the adapter alone decides what the string holds.
 */
package com.nimbusds.authzstore.impl.proto;

import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;

import java.io.IOException;

import org.infinispan.protostream.ProtobufTagMarshaller;
import org.infinispan.protostream.TagReader;
import org.infinispan.protostream.TagWriter;
import org.infinispan.protostream.annotations.impl.GeneratedMarshallerBase;

public final class AccessTokenAuthorizationProtoAdapter$___Marshaller_909a9b0616bc03bd4f2ffe1e6a218638f15bd1b2ae14347ef94ead394924731a extends
		GeneratedMarshallerBase implements ProtobufTagMarshaller<AccessTokenAuthorization> {

	private final AccessTokenAuthorizationProtoAdapter adapter = new AccessTokenAuthorizationProtoAdapter();

	@Override
	public Class<AccessTokenAuthorization> getJavaClass() {
		return AccessTokenAuthorization.class;
	}

	@Override
	public String getTypeName() {
		return "com.nimbusds.protostream.authz_store.AccessTokenAuthorization";
	}


	@Override
	public AccessTokenAuthorization read(ReadContext readContext)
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
				// Tag 10 is field 1 with wire type 2 (1 << 3 | 2), a length-delimited string; if
				// it appears more than once, the last value wins.
				case 10:
					f_value = reader.readString();
					break;
				default: {
					if (!reader.skipField(tag)) {
						done = true;
					}
					break;
				}
			}
		}
		// f_value is still null here if field 1 never appeared, and it goes to the adapter as is.
		return adapter.create(f_value);

	}

	@Override
	public void write(WriteContext writeContext, AccessTokenAuthorization accessTokenAuthorization) throws IOException {
		final TagWriter writer = writeContext.getWriter();
		final AccessTokenAuthorization obj = accessTokenAuthorization;
		final String f_value = adapter.getValue(obj);
		// Field 1 is written only for a non-null value, so a null gives an empty message that read
		// turns back into a null f_value.
		if (f_value != null) {
			writer.writeString(1, f_value);
		}
	}
}
