/*
 * Answers AuthorizationRecordMatchQuery queries by turning one match entry into an LDAP equality
 * search and passing each found entry, converted to an Infinispan entry, to the caller's consumer.
 * init must run before executeQuery, because the connector and the entry transformer both come
 * from the stored init context.
 */
package com.nimbusds.authzstore.impl.persistence.ldap;

import com.nimbusds.authzstore.AuthorizationRecord;
import com.nimbusds.authzstore.impl.AuthorizationKey;
import com.nimbusds.authzstore.impl.persistence.AuthorizationRecordMatchQuery;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.common.query.Query;
import com.nimbusds.infinispan.persistence.common.query.UnsupportedQueryException;
import com.nimbusds.infinispan.persistence.ldap.LDAPEntry;
import com.nimbusds.infinispan.persistence.ldap.query.LDAPQueryExecutor;
import com.nimbusds.infinispan.persistence.ldap.query.LDAPQueryExecutorInitContext;
import com.unboundid.ldap.sdk.Filter;

import java.util.Map;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.MonotonicNonNull;

/**
 * Authorisation record query executor.
 */
@ThreadSafe
public class AuthorizationRecordQueryExecutor implements LDAPQueryExecutor<AuthorizationKey, AuthorizationRecord> {
	
	
	/**
	 * The init context.
	 */
	private @MonotonicNonNull LDAPQueryExecutorInitContext<AuthorizationKey, AuthorizationRecord> initCtx;
	
	
	@Override
	public void init(final LDAPQueryExecutorInitContext<AuthorizationKey, AuthorizationRecord> initCtx) {
		assert initCtx != null;
		this.initCtx = initCtx;
	}
	
	
	@Override
	public void executeQuery(final Query query, final Consumer<InfinispanEntry<AuthorizationKey, AuthorizationRecord>> consumer) {
		
		// Any other query type is rejected before any search runs.
		if (! (query instanceof AuthorizationRecordMatchQuery)) {
			throw new UnsupportedQueryException(query);
		}
		
		AuthorizationRecordMatchQuery matchQuery = (AuthorizationRecordMatchQuery) query;
		
		String ldapAttributeName = null;
		String ldapAttributeValue = null;
		
		// Only the first of the keys sub, act or cid met in the map's iteration order is used, and
		// the loop stops there. With both sub and cid present, the search filters on just one of
		// them, chosen by that order.
		for (Map.Entry<String, String> match: matchQuery.getMatchMap().entrySet()) {
			
			if ("sub".equals(match.getKey())) {
				ldapAttributeName = AuthorizationRecordLDAPAttributes.SUB;
				ldapAttributeValue = match.getValue();
				break;
			} else if ("act".equals(match.getKey())) {
				ldapAttributeName = AuthorizationRecordLDAPAttributes.ACT;
				ldapAttributeValue = match.getValue();
				break;
			} else if ("cid".equals(match.getKey())) {
				ldapAttributeName = AuthorizationRecordLDAPAttributes.CID;
				ldapAttributeValue = match.getValue();
				break;
			}
		}
		
		// A map with none of the three keys, or with a null value for the chosen key, is rejected
		// as unsupported rather than running an unfiltered search.
		if (ldapAttributeName != null && ldapAttributeValue != null) {
			// Build the search filter
			Filter filter = Filter.createEqualityFilter(ldapAttributeName, ldapAttributeValue);
			
			// Run the LDAP search and pass the results to consumer
			initCtx.getLDAPConnector().retrieveEntries(filter,
				readOnlyEntry -> consumer.accept(
					initCtx.getLDAPEntryTransformer().toInfinispanEntry(
					new LDAPEntry(readOnlyEntry))));
			
		} else {
			// Currently not supported
			throw new UnsupportedQueryException(query);
		}
	}
}
