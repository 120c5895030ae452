package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex;

import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.io.Serializable;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * An aggregator of {@link DataRecord}s into a dataset bins.
 *
 */
@Immutable
public interface FlexServerSideDatasetAggregator extends Serializable {

    /**
     * @return A set of information elements id that are required to compute the dataset aggregation.
     */
    Set<InfoElementId> getRequiredInfoElementIds();

    /**
     * The output-side counterpart of getRequiredInfoElementIds.
     */
    Set<InfoElementId> getResultingInfoElementIds();

    /**
     * @return A set of information elements id that are derived/computed by this dataset aggregator.
     */
    Set<InfoElementId> getDerivedInfoElementIds();

    /**
     * Computes the new aggregated dataset value based on the newly received record.
     *
     * @param builder The {@link DataRecordBuilder} to use in the generation.
     * @param oldDataset The old {@link DataRecord}.
     * @param newEntity The new information to aggregate into the aggregate.
     * @param newEntityTime The time of the new information entity.
     *
     * @return The new aggregated record.
     */
    DataRecord aggregateInline(DataRecordBuilder builder, DataRecord oldDataset, DataRecord newEntity, long newEntityTime) throws Exception;
}
