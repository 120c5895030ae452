/*
 * Merges two DSCP filter configs through LongTermReportConfigResolver.resolve and checks that the
 * result is a single entry that is still an empty search. Both configs share one report definition
 * and the NetFlow technology, and the one with the empty search comes first. So the second
 * config's device search must not replace it.
 */
package com.melritix.lanet.server.core.tech.netflow.longterm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LongTermReportConfigResolverTest {

    /** An empty search matches all flows, so a later accept-all config must not narrow the merged report. */
    @Test
    void emptySearchSurvivesLaterAcceptAllConfig() {
        // The same definition object goes into both configs, so they differ only in search string
        // and final flag.
        ReportDefinition definition = new ReportConfigurationManager().getReportDefinition(ReportTypeDto.DSCP_FILTER);
        FlowTechnologyTypeDefinition netflow = FlowTechnologyType.NETFLOW.getDefinition();

        // Order matters here: the empty search is first and the device search with true comes
        // after it, which is the case where a later config could narrow the merged one.
        List<ResolvedLongTermReportConfig> resolved = LongTermReportConfigResolver.resolve(Arrays.asList(
                new LongTermReportConfig(ReportTypeDto.DSCP_FILTER, definition, "", netflow, false),
                new LongTermReportConfig(ReportTypeDto.DSCP_FILTER, definition, "device=core1", netflow, true)));

        // A single entry shows the two configs were merged rather than kept apart.
        assertEquals(1, resolved.size());
        assertTrue(resolved.get(0).isEmptySearch());
    }
}
