/*
 * Identifies one cached top-analysis result for a device by a query time and the UUID of a
 * resolved display filter. The no-argument constructor builds a key holding the sentinel time and
 * an unfiltered display filter with the default colour mappings, and shouldGetLatest reports such
 * a key as a request for the newest data. The other constructor takes a caller's time and filter.
 * Equality and hashing look only at the filter UUID and the query time, so filters with equal
 * UUIDs but different entries give equal keys.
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

public class NFTopAnalysisDeviceCacheKey implements NFCacheKey {
    
    private final long queryTime;
    private final ResolvedNFDisplayFilter filter;
    /**
     * Sentinel query time set by the no-argument constructor; shouldGetLatest compares against it.
     */
    private final static long NO_QUERY_TIME = -1;
    
    public NFTopAnalysisDeviceCacheKey() {
        queryTime = NO_QUERY_TIME;
        
        List<ResolvedNetflowDisplayFilterSettingsEntry> entriesList = new ArrayList<>();
        List<ColorMappingDefinition> colorMappingDefinitions = ColorMappingDefinitionUtils.getDefaultSettings();
        List<ResolvedColorMappingDefinition> resolvedColorMappingDefinitions = ColorMappingDefinitionUtils.getResolvedColorMappingDefinitions(colorMappingDefinitions);
        
        filter = ResolvedNFDisplayFilter.newInstance(
                "No Display Filtering",
                NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID,
                entriesList,
                resolvedColorMappingDefinitions,
                ResolvedColorMappingDefinition.newInstance(colorMappingDefinitions.get(colorMappingDefinitions.size() - 1))
                );
    }
    
    public NFTopAnalysisDeviceCacheKey(long queryTime, ResolvedNFDisplayFilter filter) {
        ValidationUtils.checkNegative(queryTime);
        ValidationUtils.checkNull(filter);
        
        this.queryTime = queryTime;
        this.filter = filter;
    }

    public long getQueryTime() {
        return queryTime;
    }
    
    public ResolvedNFDisplayFilter getFilter() {
        return filter;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((filter.getUuid() == null) ? 0 : filter.getUuid().hashCode());
        // Folds the 64-bit time into an int by XORing its halves: 4294967301 (high word 1, low
        // word 5) contributes 1 ^ 5 = 4.
        result = prime * result + (int) (queryTime ^ (queryTime >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        
        NFTopAnalysisDeviceCacheKey other = (NFTopAnalysisDeviceCacheKey) object;
        
        // Other filter contents, such as entries and colour mappings, are not compared.
        if (filter.getUuid().equals(other.filter.getUuid()) && queryTime == other.queryTime) {
            return true;
        }
        
        return false;
    }
    
    @Override
    public String toString() {
        return "QueryTime=" + queryTime + ", Filter ID=" + filter.getUuid();
    }

    public boolean shouldGetLatest() {
        if (queryTime == NO_QUERY_TIME) {
            return true;
        }
        return false;
    }
}
