/*
 * Keeps interface query results keyed by end time cut down to whole seconds, and drops them once
 * the expirer reports their time batches as expired. update stores a value and registers a batch
 * built from the key's end time. get, hasValue, remove, getKeys and startExpiration each run an
 * expiry pass first, which moves matching values out of the map into a pending list that
 * getExpiredValues drains. pauseExpiration suspends those passes until startExpiration resumes
 * them and purges at once. The poll interval and source are only stored for callers.
 */
package com.melritix.lanet.client.core.netflow.model.cache;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.inter.BasicTimeBatch;
import com.melritix.lanet.client.core.netflow.model.inter.NFDataExpirer;
import com.melritix.lanet.client.core.netflow.model.inter.TimeBatch;
import com.melritix.lanet.commons.core.netflow.NetFlowSource;
import com.melritix.lanet.commons.remote.service.TimeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NFInterfaceCache implements NFExpiringCache {

	private final Map< NFInterfaceCacheKey, NFInterfaceCacheValue > cacheMap = new ConcurrentHashMap< >();
	private final NFDataExpirer< TimeBatch > expirer;
	private final TimeService timeService;
	/**
	 * Values purged from the map wait here until getExpiredValues hands them out.
	 */
	private final List< NFInterfaceCacheValue > expiredValues = new CopyOnWriteArrayList<>();
	private final long pollInterval;
	private final NetFlowSource source;
	
	private boolean isExpirationActive = true;

	public NFInterfaceCache( final TimeService timeService, final long cacheExpirationMilliseconds, final long pollInterval, final NetFlowSource source ) {
		ValidationUtils.checkNegative( pollInterval );
		ValidationUtils.checkNull( source );
		ValidationUtils.checkNull( timeService );

		this.timeService = timeService;
		
		// The expiration period goes straight to the expirer; this class does no check of its own
		// on it.
		this.expirer = new NFDataExpirer< >( timeService, cacheExpirationMilliseconds );
		this.pollInterval = pollInterval;
		this.source = source;
	}

	@Override
	public void clear() {
		this.cacheMap.clear();
		this.expirer.clear();
		this.expiredValues.clear();
	}

	@Override
	public NFInterfaceCacheValue get( final NFInterfaceCacheKey key ) {
		if ( this.hasValue( key ) ) {
			this.removeExpiredValues();
			return this.cacheMap.get( key );
		}

		throw new IllegalArgumentException( "There is no value associated with the key: " + key );
	}

	@Override
	public boolean hasValue( final NFInterfaceCacheKey key ) {
		ValidationUtils.checkNull( key );

		this.removeExpiredValues();
		return this.cacheMap.containsKey( key );
	}

	@Override
	public void update( final NFInterfaceCacheKey key, final NFInterfaceCacheValue value ) {
		ValidationUtils.checkNull( key );
		ValidationUtils.checkNull( value );

		// Storing an existing key replaces its value and registers one more batch for the same end
		// time.
		this.cacheMap.put( key, value );

		final TimeBatch batch = new BasicTimeBatch( key.getEndTime() );
		this.expirer.add( batch );
	}

	@Override
	public NFInterfaceCacheValue remove( final NFInterfaceCacheKey key ) {
		// hasValue runs an expiry pass first, so a key whose batch has just expired throws here
		// and its value goes to the expired list instead.
		if ( this.hasValue( key ) ) {
			return this.cacheMap.remove( key );
		}

		throw new IllegalArgumentException( "There is no value associated with the key: " + key );
	}

	private void removeExpiredValues() {
		if ( this.isExpirationActive ) {
			// Each popped batch is turned back into a key from its creation time, which update
			// seeded with the key's end time; the rebuilt key uses the one-argument constructor,
			// so it only matches entries whose key is not a placeholder.
			for ( final TimeBatch batch : this.expirer.popExpiredBatches() ) {
				final NFInterfaceCacheKey key = new NFInterfaceCacheKey( batch.getCreationTime() );
	
				if ( this.hasValue( key ) ) {
					final NFInterfaceCacheValue value = this.cacheMap.get( key );
					this.expiredValues.add( value );
					this.cacheMap.remove( key );
				}
			}
		}

	}

	@Override
	public List< NFInterfaceCacheKey > getKeys() {
		this.removeExpiredValues();

		final List< NFInterfaceCacheKey > keys = new ArrayList< >( this.cacheMap.keySet() );

		// Sorts ascending by end time; the placeholder flag is ignored, so two keys for the same
		// second compare equal.
		Collections.sort( keys, new QueryTimeComparator() );

		return keys;
	}

	@Override
	public boolean isEmpty() {
		// Unlike the other reads, this runs no expiry pass, so it can report entries that are
		// already due.
		return this.cacheMap.isEmpty();
	}

	@Override
	public List< NFInterfaceCacheValue > getExpiredValues() {
		final List< NFInterfaceCacheValue > expiredValuesCopy = new ArrayList< >( this.expiredValues );
		// Copying before clearing gives the caller a list that later purges do not change.
		this.expiredValues.clear();

		return expiredValuesCopy;
	}

	private static class QueryTimeComparator implements Comparator< NFInterfaceCacheKey > {
		@Override
		public int compare( final NFInterfaceCacheKey leftKey, final NFInterfaceCacheKey rightKey ) {
			if ( leftKey.getEndTime() < rightKey.getEndTime() ) {
				return -1;
			}

			if ( leftKey.getEndTime() == rightKey.getEndTime() ) {
				return 0;
			}

			return 1;
		}
	}

	@Override
	public boolean isExpirationActive() {
		return this.isExpirationActive;
	}

	@Override
	public void pauseExpiration() {
		this.isExpirationActive = false;
	}

	@Override
	public void startExpiration() {
		this.isExpirationActive = true;

		this.removeExpiredValues();
	}

	public long getPollInterval() {
		return this.pollInterval;
	}

	public NetFlowSource getSource() {
		return this.source;
	}

}
