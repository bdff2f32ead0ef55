package com.nimbusds.authzstore.impl.hacks;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.ModifiableAuthorizationRecord;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.auth.X509CertificateConfirmation;
import com.nimbusds.oauth2.sdk.id.ClientID;

import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Client ID codec for X.509 certificate confirmation.
 */
public class X509CertificateConfirmationCodec {
	
	
	/**
	 * Encodes the specified X.509 certificate confirmation into the
	 * client ID, separated by a {@code #} character.
	 */
	@Deprecated
	public static @Nullable ClientID encodeIntoClientID(final @Nullable ClientID clientID,
																final @Nullable X509CertificateConfirmation cnf) {
		
		// A null client ID yields null whatever the confirmation, so there is nothing to carry the
		// thumbprint.
		if (clientID == null) {
			return null;
		} else if (cnf == null) {
			return clientID;
		} else {
			// The thumbprint goes after the last "#", so a client ID that itself contains "#"
			// still splits correctly on decode, e.g. "a#b" plus "xyz" gives "a#b#xyz".
			return new ClientID(clientID + "#" + cnf.getValue());
		}
	}
	
	
	/**
	 * Decodes the specified client ID and optional X.509 certificate
	 * confirmation. Backwards compatible implementation.
	 *
	 * @param clientID The client ID. May be encoded with an X.509 cert
	 *                 confirmation. May be {@code null}.
	 *
	 * @return The decoded client ID as a pair: First as a left value and
	 *         then the X.509 cert confirmation as a right value, both
	 *         {@code null} if none.
	 */
	public static Pair<ClientID, X509CertificateConfirmation> decodeFromClientID(final @Nullable ClientID clientID) {
		
		if (clientID == null) {
			return new ImmutablePair<>(null, null);
		}
		// The last "#" is used, so only the text after it is taken as the confirmation value.
		int lastPos = StringUtils.lastIndexOf(clientID.getValue(), "#");
		// A plain client ID with no "#" is returned unchanged with a null confirmation.
		if (lastPos < 0) {
			return new ImmutablePair<>(clientID, null);
		}
		final String clientIDPart = clientID.getValue().substring(0, lastPos);
		final String x5tPart = clientID.getValue().substring(lastPos + 1);
		return new ImmutablePair<>(
			new ClientID(clientIDPart),
			new X509CertificateConfirmation(new Base64URL(x5tPart))
		);
	}
	
	
	/**
	 * Encodes the specified X.509 certificate confirmation into the
	 * client ID of the authorisation record.
	 */
	@Deprecated
	public static AuthorizationRecord encodeIntoClientID(final AuthorizationRecord authzRec,
														 final X509CertificateConfirmation cnf) {
		
		ClientID encoded = encodeIntoClientID(authzRec.getClientID(), cnf);
		
		// Without a confirmation the encoded ID equals the original, so the record is returned as
		// is and no reparse takes place.
		if (encoded.equals(authzRec.getClientID())) {
			return authzRec;
		}
		
		// Need to encode cnf in client ID
		JSONObject jsonObject = authzRec.toJSONObject();
		// The record is rebuilt through its JSON form, with "cid" replaced, so that every other
		// field is kept.
		jsonObject.put("cid", encoded.getValue());
		
		try {
			return ModifiableAuthorizationRecord.parse(jsonObject);
			
		} catch (ParseException e) {
			
			// A parse failure here is surfaced as a store error, not a checked exception.
			throw new StoreException(e.getMessage(), e);
		}
	}
}
