/*
 * Identifies a device query by its time range, display filter, flow technology types, NFlow set
 * value and search string. Equality and the hash use the filter's UUID rather than the whole
 * filter, so two filters with the same UUID but other differences give equal keys. The hash is
 * computed on first use and kept in a volatile field, since all inputs are final. The no-argument
 * constructor sets both times to NO_QUERY_TIME, which makes shouldGetLatest true. NFDeviceCache
 * then replaces such a key with the settings of its last update.
 */
package com.melritix.lanet.client.core.netflow.model.cache;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFlowSetValue;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ColorMappingDefinitionUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedNetflowDisplayFilterSettingsEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The key of the device cache. The no-argument constructor creates a key
 * without query times, which asks for the latest cached data.
 */
public class NFDeviceCacheKey implements NFCacheKey {

    private final long startTime;
    private final long endTime;
    private final ResolvedNFDisplayFilter filter;
    private final Set<FlowTechnologyType> flowTechTypes;
    private final NFlowSetValue nFlowSetValue;
    private final String searchString;

    /**
     * Zero means not yet computed; if the real hash is zero it is simply recomputed on each call,
     * giving the same value.
     */
    private volatile int hashCode = 0;

    /**
     * Same value as the times set by the no-argument constructor, which is what shouldGetLatest
     * tests for.
     */
    public static final long NO_QUERY_TIME = -1L;

    public NFDeviceCacheKey() {
        // Both times equal NO_QUERY_TIME, so shouldGetLatest returns true for every key made this
        // way.
        startTime = -1;
        endTime = -1;
        final List<ResolvedNetflowDisplayFilterSettingsEntry> entriesList = new ArrayList<>();
        // Builds a "No Display Filtering" filter with the repository's no-filtering UUID and no
        // entries, so the key always has a non-null filter.
        final List<ColorMappingDefinition> colorMappingDefinitions = ColorMappingDefinitionUtils.getDefaultSettings();
        final List<ResolvedColorMappingDefinition> resolvedColorMappingDefinitions = ColorMappingDefinitionUtils.getResolvedColorMappingDefinitions(colorMappingDefinitions);
        filter = ResolvedNFDisplayFilter.newInstance("No Display Filtering", NFDisplayFilterRepository.NO_DISPLAY_FILTERING_UUID,
                entriesList, resolvedColorMappingDefinitions, ResolvedColorMappingDefinition
                .newInstance(colorMappingDefinitions.get(colorMappingDefinitions.size() - 1)));
        // The empty type set and TOP_N with 200 match the initial nFlowSetValue of NFDeviceCache.
        flowTechTypes = new HashSet<>();
        nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.TOP_N, 200);
        searchString = "";

    }

    /**
     * Instantiates a new nF device cache key.
     *
     * @param startTime
     *            the start time
     * @param endTime
     *            the end time
     * @param filter
     *            the filter
     * @param flowTechTypes
     *            the flow technology types
     * @param nFlowSetValue
     * @param searchString
     *            previous search string
     */
    public NFDeviceCacheKey(final long startTime, final long endTime, final ResolvedNFDisplayFilter filter,
            final Set<FlowTechnologyType> flowTechTypes, final NFlowSetValue nFlowSetValue, final String searchString) {
        // Every input is checked before any field is set, so hashCode and equals can dereference
        // the fields.
        ValidationUtils.checkNegative(startTime);
        ValidationUtils.checkNegative(endTime);
        ValidationUtils.checkNull(filter);
        ValidationUtils.checkNull(flowTechTypes);
        ValidationUtils.checkNull(nFlowSetValue);
        ValidationUtils.checkNull(searchString);
        this.startTime = startTime;
        this.endTime = endTime;
        this.filter = filter;
        // The set is stored by reference, not copied; changing it after the key is used in a map
        // breaks lookups, because the cached hash stays fixed.
        this.flowTechTypes = flowTechTypes;
        this.nFlowSetValue = nFlowSetValue;
        this.searchString = searchString;

    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public ResolvedNFDisplayFilter getFilter() {
        return filter;
    }

    public Set<FlowTechnologyType> getFlowTechnologyTypes() {
        return flowTechTypes;
    }

    public NFlowSetValue getNFlowSetValue() {
        return nFlowSetValue;
    }

    /**
     * Gets the search string.
     *
     * @return the search string
     */
    public String getSearchString() {
        return searchString;
    }

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            final int prime = 31;
            int result = 1;
            // The UUID term is null-guarded here, so a filter without a UUID still hashes.
            result = prime * result + (filter.getUuid() == null ? 0 : filter.getUuid().hashCode());
            // Folds the 64-bit time into 32 bits by XOR of its high and low halves; for 1000 the
            // high half is zero, so the term is 1000.
            result = prime * result + (int) (startTime ^ (startTime >>> 32));
            result = prime * result + (int) (endTime ^ (endTime >>> 32));
            result = prime * result + flowTechTypes.hashCode();
            result = prime * result + nFlowSetValue.hashCode();
            result = prime * result + searchString.hashCode();
            hashCode = result;
        }
        return hashCode;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        final NFDeviceCacheKey other = (NFDeviceCacheKey) object;

        // Compares the same six values that hashCode mixes in, so equal keys always hash alike.
        if (!filter.getUuid().equals(other.filter.getUuid())) {
            return false;
        }

        if (startTime != other.startTime) {
            return false;
        }

        if (endTime != other.endTime) {
            return false;
        }

        if (!flowTechTypes.equals(other.flowTechTypes)) {
            return false;
        }

        if (!getNFlowSetValue().equals(other.getNFlowSetValue())) {
            return false;
        }

        if (!searchString.equals(other.searchString)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "StartTime=" + startTime + ", EndTime=" + endTime + ", Filter ID=" + filter.getUuid() + ", Flow Technology Types=" +
               flowTechTypes + ", nFlowSetValue=" + nFlowSetValue + ", searchString=" + searchString;
    }

    /**
     * Either time being NO_QUERY_TIME is enough; for example, start 1000 with end NO_QUERY_TIME
     * still gives true.
     */
    public boolean shouldGetLatest() {
        // If the start or end time is -1/NO_QUERY_TIME, this key has not been set
        // for real values and is meant to be treated as get the latest.
        if (startTime != NO_QUERY_TIME && endTime != NO_QUERY_TIME) {
            return false;
        }
        return true;
    }

}
