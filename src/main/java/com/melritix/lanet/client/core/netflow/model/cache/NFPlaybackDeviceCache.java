/*
 * Holds at most one playback device result: update clears the map before storing, and records the
 * value's query timestamp and filter. A key whose query time is the no-query-time sentinel is
 * rewritten by updateKey into a key for that recorded time and filter, so a caller can fetch the
 * newest result without knowing its time.
 */
package com.melritix.lanet.client.core.netflow.model.cache;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NFPlaybackDeviceCache implements NFCache< NFPlaybackDeviceCacheKey, NFPlaybackDeviceCacheValue > {

	private final Map< NFPlaybackDeviceCacheKey, NFPlaybackDeviceCacheValue > cacheMap = new HashMap< >();
	private long currentQueryTime = 0L;
	private ResolvedNFDisplayFilter currentFilter = null;
	

	@Override
	public void clear() {
		this.cacheMap.clear();
	}

	@Override
	public NFPlaybackDeviceCacheValue get( final NFPlaybackDeviceCacheKey key ) {
		if ( this.hasValue( key ) ) {
			final NFCacheKey modifiedKey = this.updateKey( key );

			return this.cacheMap.get( modifiedKey );
		}

		throw new IllegalArgumentException( "There is no cache associated with the key: " + key );
	}

	@Override
	public boolean hasValue( final NFPlaybackDeviceCacheKey key ) {
		ValidationUtils.checkNull( key );
		
		final NFCacheKey modifiedKey = this.updateKey( key );

		return this.cacheMap.containsKey( modifiedKey );
	}

	@Override
	public void update( final NFPlaybackDeviceCacheKey key, final NFPlaybackDeviceCacheValue value ) {
		ValidationUtils.checkNull( key );
		ValidationUtils.checkNull( value );

		// Clearing first keeps only the latest result; clear leaves currentQueryTime and
		// currentFilter set.
		this.clear();

		this.cacheMap.put( key, value );
		this.currentQueryTime = value.getTaskReturn().getQueryTimestamp();
		this.currentFilter = value.getFilter();
	}

	@Override
	public NFPlaybackDeviceCacheValue remove( final NFPlaybackDeviceCacheKey key ) {
		if ( this.hasValue( key ) ) {
			final NFCacheKey modifiedKey = this.updateKey( key );

			return this.cacheMap.remove( modifiedKey );
		}

		throw new IllegalArgumentException( "There is no cache associated with the key: " + key );
	}
	
	private NFCacheKey updateKey( final NFPlaybackDeviceCacheKey key ) {
		// A latest-style lookup hits only when the stored key's query time and filter UUID match
		// the value's task-return timestamp and filter UUID, e.g. update with key (5000, F) and a
		// value stamped 5000 with filter F lets the no-argument key find it. Before any update the
		// key is used unchanged.
		if ( key.shouldGetLatest() && this.currentFilter != null ) {
			return new NFPlaybackDeviceCacheKey( this.currentQueryTime, this.currentFilter );
		}
		
		return key;
	}

	@Override
	public List< NFPlaybackDeviceCacheKey > getKeys() {
		return new ArrayList< >( this.cacheMap.keySet() );
	}

	@Override
	public boolean isEmpty() {
		return this.cacheMap.isEmpty();
	}

}
