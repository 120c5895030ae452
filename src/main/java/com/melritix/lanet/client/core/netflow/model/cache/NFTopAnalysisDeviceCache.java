/*
 * Same single-entry scheme as the playback device cache, for top analysis results: update clears
 * the map, stores the pair and records the value's query timestamp and filter, and updateKey turns
 * a latest-style key into a key for that recorded time and filter.
 */
package com.melritix.lanet.client.core.netflow.model.cache;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NFTopAnalysisDeviceCache implements NFCache< NFTopAnalysisDeviceCacheKey, NFTopAnalysisDeviceCacheValue > {

	private final Map< NFTopAnalysisDeviceCacheKey, NFTopAnalysisDeviceCacheValue > cacheMap = new HashMap< >();
	private long currentQueryTime = 0L;
	private ResolvedNFDisplayFilter currentFilter = null;

	@Override
	public void clear() {
		this.cacheMap.clear();
	}

	@Override
	public NFTopAnalysisDeviceCacheValue get( final NFTopAnalysisDeviceCacheKey key ) {
		if ( this.hasValue( key ) ) {
			final NFCacheKey modifiedKey = this.updateKey( key );

			// The key is resolved again here because hasValue does not hand back its resolved key.
			return this.cacheMap.get( modifiedKey );
		}

		throw new IllegalArgumentException( "There is no cache associated with the key: " + key );
	}

	@Override
	public boolean hasValue( final NFTopAnalysisDeviceCacheKey key ) {
		ValidationUtils.checkNull( key );

		final NFCacheKey modifiedKey = this.updateKey( key );

		return this.cacheMap.containsKey( modifiedKey );
	}

	@Override
	public void update( final NFTopAnalysisDeviceCacheKey key, final NFTopAnalysisDeviceCacheValue value ) {
		ValidationUtils.checkNull( key );
		ValidationUtils.checkNull( value );

		// Any earlier result is dropped, so getKeys returns at most one key.
		this.clear();

		this.cacheMap.put( key, value );
		this.currentQueryTime = value.getTaskReturn().getQueryTimestamp();
		this.currentFilter = value.getFilter();
	}

	@Override
	public NFTopAnalysisDeviceCacheValue remove( final NFTopAnalysisDeviceCacheKey key ) {
		if ( this.hasValue( key ) ) {
			final NFCacheKey modifiedKey = this.updateKey( key );

			return this.cacheMap.remove( modifiedKey );
		}

		throw new IllegalArgumentException( "There is no cache associated with the key: " + key );
	}

	private NFTopAnalysisDeviceCacheKey updateKey( final NFTopAnalysisDeviceCacheKey key ) {
		// Before the first update currentFilter is null, so a latest-style key stays as is and
		// finds nothing.
		if ( key.shouldGetLatest() && this.currentFilter != null ) {
			return new NFTopAnalysisDeviceCacheKey( this.currentQueryTime, this.currentFilter );
		}

		return key;
	}

	@Override
	public List< NFTopAnalysisDeviceCacheKey > getKeys() {
		// Returns a copy, so the caller's list is unaffected by later updates.
		return new ArrayList< >( this.cacheMap.keySet() );
	}

	@Override
	public boolean isEmpty() {
		return this.cacheMap.isEmpty();
	}

}
