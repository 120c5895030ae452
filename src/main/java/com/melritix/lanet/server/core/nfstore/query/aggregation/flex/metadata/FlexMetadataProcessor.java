/*
 * Contract for collecting flow templates and sampling flags and turning them into FlexMetadata.
 * The default methods reduce a record or a collection of entries to bare templates and hand each
 * to process(BareTemplate); aggregate folds another processor's state into this one, and
 * getMetadata derives the result.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Collection;

public interface FlexMetadataProcessor {

    // == Public =======================================================================================================
    void process(BareTemplate bareTemplate);

    void aggregate(FlexMetadataProcessor processor);

    FlexMetadata getMetadata();

    default void process(FlexDataRecord dataRecord) {
        ValidationUtils.checkNull(dataRecord);
        process(dataRecord.getTemplate().getBareTemplate());
    }

    /**
     * Each entry contributes its record's template through process(FlexDataRecord); whether
     * repeated templates are collapsed is up to the implementation.
     */
    default void process(Collection<NetFlowEntry> entries) {
        ValidationUtils.checkNull(entries);
        entries.forEach(entry -> process(entry.getFlexDataRecord()));
    }

    void updateFlowsSampled(boolean flowsSampled);

    void updateSamplerMultiplierUsed(boolean samplerMultiplierUsed);

}
