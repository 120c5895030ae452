/*
 * Builds a row with the flex aggregation defined for the MEDIANET_AUDIT report and adds two
 * jitter-mean samples, 20 and then 30. The expected 30 shows that this element is combined by
 * maximum, not by sum (50) or by average (25).
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataImpl;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ReportConfigurationManagerTest {

    @Test
    void auditRowMergingTwoRecordsShowsTheLargerJitterMean() {
        ReportDefinition audit = new ReportConfigurationManager().getReportDefinition(ReportTypeDto.MEDIANET_AUDIT);
        FlexIntervalDataImpl row = new FlexIntervalDataImpl(audit.getFlexAggregationDefinition());

        row.aggregate(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), 20);
        row.aggregate(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), 30);

        assertEquals(30L, row.getAggregatedValue(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId()));
    }
}
