package com.melritix.lanet.common.core.netflow.report;

import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Validate that a {@link FlexDataRecord} is ready for consumption by a report.
 */
@Immutable
public interface ReportFlowValidator extends Serializable {

    /**
     * @return False if this flow should not be consumed for a report. True otherwise.
     */
    boolean isFlowValid(FlexDataRecord flowDataRecord);
}
