/*
 * Pairs a list of flex data entries with a set of filter entities called cache-hit interfaces, and
 * builds its equality, hash and text form from both. The constructor keeps the references it is
 * given and the getters return them as they are, so callers that share these collections see each
 * other's changes.
 */
package com.melritix.lanet.server.core.reporting.cache.burstable.rate;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class BurstableRateCacheData {

    private final List<FlexDataEntry> burstableRateData;
    private final Set<FlexFilterEntity> cacheHitInterfaces;

    public BurstableRateCacheData(final List<FlexDataEntry> burstableRateData,
                                  final Set<FlexFilterEntity> cacheHitInterfaces) {
        this.burstableRateData = burstableRateData;
        this.cacheHitInterfaces = cacheHitInterfaces;
    }

    public List<FlexDataEntry> getBurstableRateData() {
        return burstableRateData;
    }

    public Set<FlexFilterEntity> getCacheHitInterfaces() {
        return cacheHitInterfaces;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final BurstableRateCacheData that = (BurstableRateCacheData) o;
        // Objects.equals accepts null on either side, so two instances whose fields are both null
        // are equal.
        return Objects.equals(burstableRateData, that.burstableRateData) && Objects.equals(cacheHitInterfaces, that.cacheHitInterfaces);
    }

    @Override
    public int hashCode() {
        return Objects.hash(burstableRateData, cacheHitInterfaces);
    }

    @Override
    public String toString() {
        return "BurstableRateCacheData{" +
                "burstableRateData=" + burstableRateData +
                ", cacheHitInterfaces=" + cacheHitInterfaces +
                '}';
    }
}
