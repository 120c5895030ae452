/*
 * Keys the playback device cache by query time and display filter, comparing filters only by UUID.
 * The no-argument constructor builds the sentinel key that asks for the latest result, with
 * NO_QUERY_TIME and a built-in no-filtering filter; the other constructor builds a key for one
 * specific time and filter.
 */
package com.melritix.lanet.client.core.netflow.model.cache;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNetflowDisplayFilterSettingsEntry;

import java.util.ArrayList;
import java.util.List;

public class NFPlaybackDeviceCacheKey implements NFCacheKey {

	private final long queryTime;
	private final ResolvedNFDisplayFilter filter;

	private static final long NO_QUERY_TIME = -1L;

	/**
	 * A filter is needed even here, since hashCode, equals and toString call getUuid on it.
	 */
	public NFPlaybackDeviceCacheKey() {
		this.queryTime = NO_QUERY_TIME;

		//Need to create the proper filter objects
		final List< ResolvedNetflowDisplayFilterSettingsEntry > entriesList = new ArrayList< ResolvedNetflowDisplayFilterSettingsEntry >();

		final List< ColorMappingDefinition > colorMappingDefinitions = ColorMappingDefinitionUtils.getDefaultSettings();
		final List< ResolvedColorMappingDefinition > resolvedColorMappingDefinitions = ColorMappingDefinitionUtils.getResolvedColorMappingDefinitions( colorMappingDefinitions );

		//Create the filter
		this.filter = ResolvedNFDisplayFilter.newInstance( "No Display Filtering", NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID, entriesList, resolvedColorMappingDefinitions, ResolvedColorMappingDefinition.newInstance( colorMappingDefinitions.get( colorMappingDefinitions.size() - 1 ) ) );
	}

	public NFPlaybackDeviceCacheKey( final long queryTime, final ResolvedNFDisplayFilter filter ) {
		ValidationUtils.checkNegative( queryTime );
		ValidationUtils.checkNull( filter );

		this.queryTime = queryTime;
		this.filter = filter;
	}

	public long getQueryTime() {
		return this.queryTime;
	}

	public ResolvedNFDisplayFilter getFilter() {
		return this.filter;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the filter UUID and query time are hashed, matching equals, so two filters with the
		// same UUID but other settings give equal keys.
		result = prime * result + ( ( this.filter.getUuid() == null ) ? 0 : this.filter.getUuid().hashCode() );
		result = prime * result + ( int ) ( this.queryTime ^ ( this.queryTime >>> 32 ) );
		return result;
	}

	@Override
	public boolean equals( final Object object ) {
		if ( this == object ) {
			return true;
		}

		if ( object == null || this.getClass() != object.getClass() ) {
			return false;
		}

		final NFPlaybackDeviceCacheKey other = ( NFPlaybackDeviceCacheKey ) object;

		if ( !this.filter.getUuid().equals( other.filter.getUuid() ) || this.queryTime != other.queryTime ) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		return "QueryTime=" + this.queryTime + ", Filter ID=" + this.filter.getUuid();
	}
	
	public boolean shouldGetLatest() {
		// True only for the no-argument key; the caches then swap in their recorded latest time
		// and filter.
		if( this.queryTime == NO_QUERY_TIME ) {
			return true;
		}
		return false;
	}
}
