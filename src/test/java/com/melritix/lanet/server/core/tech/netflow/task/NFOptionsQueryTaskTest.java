/*
 * Runs NFOptionsQueryTask over a flow store holding one NBAR record whose name is not among the
 * defaults. The result must hold the default entries plus that one, while the shared default NBAR
 * map keeps its size.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsQueryResults;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class NFOptionsQueryTaskTest {

    /** A device's NBAR options record is returned with the defaults but does not join the shared defaults. */
    @Test
    void nbarRecordIsReturnedWithoutJoiningDefaults() throws Exception {
        FlowOptionsType nbar = FlowOptionsTypeManager.DEFAULT_INSTANCE.getFlowOptionsType("NBAR Mapping");
        // The default entry count taken before the query is the baseline for both assertions.
        int defaults = NFOptionsQueryTask.getDefaultNbarMap().get(nbar).getEntryMap().size();

        // Queries with 0 and 1000 for the one serial and only the NBAR Mapping options type, using
        // the store and record helpers from NFNbarQueryTaskTest.
        FlowOptionsQueryResults results = new NFOptionsQueryTask(NFNbarQueryTaskTest.storeWith(NFNbarQueryTaskTest.nbarRecord(424243, "zz-private-app")),
                0L, 1000L, Collections.singleton(NFNbarQueryTaskTest.SERIAL), Collections.singleton(nbar)).call();

        // A record with a new name adds exactly one entry. For example, 500 defaults give 501
        // results.
        assertEquals(defaults + 1, results.getFlowOptionsResults().get(0).getEntries().size());
        // Unchanged size shows the device's record was copied into the result rather than added to
        // the shared map.
        assertEquals(defaults, NFOptionsQueryTask.getDefaultNbarMap().get(nbar).getEntryMap().size());
    }
}
