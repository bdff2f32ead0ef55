package com.nimbusds.authzstore.impl.revocation;

import com.nimbusds.authzstore.Loggers;
import com.nimbusds.common.infinispan.CacheWorkArounds;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.infinispan.persistence.common.workarounds.EntryCountResolver;
import com.nimbusds.oauth2.sdk.id.Actor;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Subject;
import com.nimbusds.openid.connect.provider.spi.tokens.AccessTokenAuthorization;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.tenants.manager.TID;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.Cache;
import org.infinispan.manager.EmbeddedCacheManager;

/**
 * Journal of revocation events.
 */
@ThreadSafe
public class RevocationJournal {
	
	
	/**
	 * The revocation journal map name, case sensitive.
	 */
	public static final String MAP_NAME = "authzStore.revocationJournalMap";

	
	/**
	 * The revocation journal, where the revocation events are stored.
	 */
	private final Cache<RevocationEvent, Instant> journal;


	/**
	 * The cache workarounds.
	 */
	private final CacheWorkArounds<RevocationEvent, Instant> journalWorkArounds;


	/**
	 * The cache entry count resolver.
	 */
	private final EntryCountResolver countResolver;


	/**
	 * Creates a new revocation journal based on an embedded Infinispan
	 * cache manager.
	 *
	 * @param cacheManager The Infinispan cache manager. Must not be
	 *                     {@code null}.
	 */
	@SuppressWarnings("unchecked")
	public RevocationJournal(final EmbeddedCacheManager cacheManager) {
		journal = cacheManager.getCache(MAP_NAME);
		journalWorkArounds = new CacheWorkArounds<>(journal);
		countResolver = new EntryCountResolver(journal);

		Loggers.MAIN_LOG.info("[AS0237] Revocation journal map entry count strategy: {}", countResolver.getStrategy());
	}


	/**
	 * Adds a new revocation event to the journal.
	 *
	 * @param revocationEvent The revocation event. Must not be
	 *                        {@code null}.
	 */
	public void putRevocationEvent(final RevocationEvent revocationEvent) {
		// A repeated revocation of the same event overwrites the stored time, so only the latest
		// time per event is kept.
		journal.put(revocationEvent, Instant.now());
	}
	
	
	/**
	 * Retrieves the timestamp for the specified revocation event from the
	 * journal.
	 *
	 * @param revocationEvent The revocation event. Must not be
	 *                        {@code null}.
	 *
	 * @return The timestamp, {@code null} if not found.
	 *
	 * @throws StoreException If the journal couldn't be read.
	 */
	@Nullable
	private Instant getTimeStamp(final RevocationEvent revocationEvent) {
		// A lookup failure fails the whole check, so no token passes a journal that couldn't be
		// read.
		try {
			return journal.get(revocationEvent);
		} catch (Exception e) {
			Loggers.AUTHZ_STORE_LOG.error("[AS0271] Error retrieving timestamp for revocation event: {}", e.getMessage(), e);
			throw new StoreException("Couldn't check the revocation journal: " + e.getMessage(), e);
		}
	}
	
	
	/**
	 * Checks the journal for revocation based on the specified access
	 * token authorisation.
	 *
	 * @param tokenAuthz The access token authorisation. Must not be
	 *                   {@code null}.
	 * @param tenantID   The tenant ID, {@code null} or default if
	 *                   multi-tenancy is not supported.
	 *
	 * @return Token revocation check result.
	 */
	public TokenRevocationCheck checkForRevocation(final AccessTokenAuthorization tokenAuthz,
						       @Nullable final TID tenantID) {
		
		// Check subject or local subject if pairwise
		Subject localSubject = SubjectType.PAIRWISE.equals(tokenAuthz.getSubjectType()) ? tokenAuthz.getLocalSubject() : tokenAuthz.getSubject();
		
		return checkForRevocation(
			localSubject,
			tokenAuthz.getActor(),
			tokenAuthz.getClientID(),
			tokenAuthz.getIssueTime(),
			tenantID);
	}
	
	
	/**
	 * Checks the journal for revocation based on the specified
	 * parameters.
	 *
	 * @param subject  The subject, {@code null} if not specified.
	 * @param actor    The actor, {@code null} if not specified.
	 * @param clientID The client ID, {@code null} if not specified.
	 * @param iat      The issued at time (of the checked token),
	 *                 {@code null} if not specified.
	 * @param tenantID The tenant ID, {@code null} or default if
	 *                 multi-tenancy is not supported.
	 *
	 * @return Token revocation check result.
	 */
	public TokenRevocationCheck checkForRevocation(@Nullable final Subject subject,
						       @Nullable final Actor actor,
						       @Nullable final ClientID clientID,
						       @Nullable final Instant iat,
						       @Nullable final TID tenantID) {
		
		// Retrieve most recent revocation timestamp
		MostRecentInstant mostRecentTs = new MostRecentInstant();

		// Must run before the lookups so they see current journal contents.
		journalWorkArounds.clearCacheIfStateless();
		
		if (subject != null) {
			// First subject only
			mostRecentTs.update(getTimeStamp(new RevocationEvent(subject, tenantID)));
		}
		if (mostRecentTs.isAfter(iat)) {
			// Reject this token, subject was revoked after issuing this token
			return TokenRevocationCheck.failAt(TokenRevocationCheck.Step.SUBJECT, mostRecentTs.getValue());
		}
		if (actor != null) {
			// Then actor only
			mostRecentTs.update(getTimeStamp(new RevocationEvent(actor, tenantID)));
		}
		if (mostRecentTs.isAfter(iat)) {
			// Reject this token, actor was revoked after issuing this token
			return TokenRevocationCheck.failAt(TokenRevocationCheck.Step.ACTOR, mostRecentTs.getValue());
		}
		if (clientID != null) {
			// Then client ID only
			mostRecentTs.update(getTimeStamp(new RevocationEvent(clientID, tenantID)));
		}
		if (mostRecentTs.isAfter(iat)) {
			// Reject this token, client ID was revoked after issuing this token
			return TokenRevocationCheck.failAt(TokenRevocationCheck.Step.CLIENT_ID, mostRecentTs.getValue());
		}
		// The exact-grant key includes the actor, which may be null, so a grant issued with an
		// actor and one issued without are separate entries.
		if (subject != null && clientID != null) {
			// Then on exact grant
			mostRecentTs.update(getTimeStamp(new RevocationEvent(
				subject, actor, clientID, tenantID)));
		}
		if (mostRecentTs.isAfter(iat)) {
			// Reject this token, exact grant was revoked after issuing this token
			return TokenRevocationCheck.failAt(TokenRevocationCheck.Step.EXACT_AUTHZ, mostRecentTs.getValue());
		}
		return TokenRevocationCheck.pass();
	}


	/**
	 * Retrieves the revocation entries associated with the specified
	 * tenant and passes them to the given consumer.
	 *
	 * @param consumer The consumer. Must not be {@code null}.
	 * @param tenantID The tenant ID, {@code null} or default if
	 *                 multi-tenancy is not supported.
	 */
	public void getAll(final Consumer<RevocationEntry> consumer, @Nullable final TID tenantID) {
		journal.forEach((revocationEvent, instant) -> {
			// Objects.equals makes a null tenant match only events stored without a tenant.
			if (Objects.equals(tenantID, revocationEvent.getTenantID())) {
				consumer.accept(new RevocationEntry(revocationEvent, instant));
			}
		});
	}


	/**
	 * Returns the number of revocation entries associated with the
	 * specified tenant.
	 *
	 * @param tenantID The tenant ID, {@code null} or default if
	 *                 multi-tenancy is not supported.
	 *
	 * @return The revocation entries count.
	 */
	public int getCount(@Nullable final TID tenantID) {
		// A null tenant counts every entry, including those of other tenants, unlike getAll, which
		// with null matches only untenanted events.
		if (tenantID == null) {
			return getTotalCount();
		}

		// AtomicInteger is used only because the lambda cannot assign a local variable.
		AtomicInteger counter = new AtomicInteger();

		journalWorkArounds.clearCacheIfStateless();

		journal.keySet().forEach(revocationEvent -> {
			if (tenantID.equals(revocationEvent.getTenantID())) {
				counter.incrementAndGet();
			}
		});

		return counter.get();
	}


	/**
	 * Returns the total number of revocation entries.
	 *
	 * @return The revocation entries count.
	 */
	public int getTotalCount() {
		return countResolver.getCount();
	}


	/**
	 * Clears the revocation events associated with the specified tenant
	 * ID.
	 *
	 * @param tenantID The tenant ID, {@code null} or default if
	 *                 multi-tenancy is not supported.
	 */
	public void clear(@Nullable final TID tenantID) {
		// A null tenant clears the whole journal for all tenants, not only untenanted events.
		if (tenantID == null) {
			journal.clear();
			return;
		}
		journal.forEach((event, instant) -> {
			if (tenantID.equals(event.getTenantID())) {
				// Removal is asynchronous, so entries may still be visible briefly after this
				// method returns.
				journal.removeAsync(event);
			}
		});
	}
}
