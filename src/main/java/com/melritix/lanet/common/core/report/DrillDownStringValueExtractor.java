package com.melritix.lanet.common.core.report;

import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

/**
 * Interface for extracting information from a {@link NetFlowEntry} corresponding to a given {@link InfoElementId},
 * in a processed form (a resolved form, for instance), in one string.<br>
 * <p>
 */
@FunctionalInterface
public interface DrillDownStringValueExtractor {

    /**
     * Extracts the processed information from a specified field of a given {@link NetFlowEntry}
     * in the form of a string.
     *
     * @param infoElementId The field of the provided {@link NetFlowEntry} that is to be processed.
     * @param flow          The {@link NetFlowEntry} to process
     * @return The processed information of the provided {@link com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId}
     * in string format.
     */
    public String extractString(InfoElementId infoElementId, NetFlowEntry flow, FlexFlowOptionsManager optionsManager);
}
