/*
 * Folds several FlexMetadata results into one by unioning their drilldown and aggregate id sets
 * and ORing their two flags, so a flag that is true in any merged input stays true. merge can be
 * called any number of times before getMetadata, and getMetadata can be called repeatedly to see
 * the state after all merges so far. With no merges at all, getMetadata yields empty sets and both
 * flags false.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.HashSet;
import java.util.Set;

public class FlexMetadataMerger {

    // == Attributes ===================================================================================================
    private final Set<InfoElementId> drilldownInfoElementIds;
    private final Set<InfoElementId> aggregateInfoElementIds;
    private boolean flowsSampled;
    private boolean samplerMultiplierUsed;

    // == Constructor ==================================================================================================
    public FlexMetadataMerger() {
        drilldownInfoElementIds = new HashSet<>();
        aggregateInfoElementIds = new HashSet<>();
    }

    // == Public =======================================================================================================
    public void merge(final FlexMetadata metadata) {
        ValidationUtils.checkNull(metadata);

        drilldownInfoElementIds.addAll(metadata.getDrilldownInfoElementIds());
        aggregateInfoElementIds.addAll(metadata.getAggregateableInfoElementIds());
        // Compound OR means a later false never clears a true recorded earlier.
        flowsSampled |= metadata.isFlowsSampled();
        samplerMultiplierUsed |= metadata.isSamplerMultiplierUsed();
    }

    public FlexMetadata getMetadata() {
        return new FlexMetadata(drilldownInfoElementIds,
                aggregateInfoElementIds,
                flowsSampled,
                samplerMultiplierUsed);
    }
}
