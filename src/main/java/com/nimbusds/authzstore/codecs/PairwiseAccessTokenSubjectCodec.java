package com.nimbusds.authzstore.codecs;

import com.nimbusds.authzstore.ReadOnlyBaseAuthorization;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.sdk.id.SectorID;

/**
 * Pairwise access token subject codec.
 */
public interface PairwiseAccessTokenSubjectCodec {


	/**
	 * Returns the sector of the pairwise access token subject for the
	 * specified authorisation: its first audience (the resource server),
	 * else its client.
	 *
	 * @param authz The authorisation. Must not be {@code null}.
	 *
	 * @return The sector ID.
	 */
	static SectorID getPairwiseSectorID(final ReadOnlyBaseAuthorization authz) {
		if (authz.getAudienceList() != null && ! authz.getAudienceList().isEmpty()) {
			return new SectorID(authz.getAudienceList().get(0).getValue());
		}
		return new SectorID(authz.getClientID().getValue());
	}


	/**
	 * Encodes a pairwise subject for the specified sector and local
	 * subject.
	 *
	 * @param sectorID     The sector ID. Must not be {@code null}.
	 * @param localSubject The local subject. Must not be {@code null}.
	 *
	 * @return The pairwise subject.
	 */
	Subject encodeSubject(final SectorID sectorID, final Subject localSubject);


	/**
	 * Extracts the local subject from the specified pairwise subject.
	 *
	 * @param pairwiseSubject The pairwise subject. Must not be
	 *                        {@code null}.
	 *
	 * @return The local subject.
	 */
	Subject extractLocalSubject(final Subject pairwiseSubject);
}
