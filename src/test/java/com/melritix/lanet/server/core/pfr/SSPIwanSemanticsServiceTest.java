/*
 * Runs SSPIwanSemanticsService over a one-hour window in which the flow service reports no data,
 * and expects no sites to be learned. Each collaborator is a proxy with a fixed answer. The flow
 * service returns an empty top-aggregation result for every call except queue, the historical
 * device service returns an empty immutable map, and the entity property service returns an empty
 * set. The remaining constructor arguments are null, so the process must not touch them on this
 * path.
 */
package com.melritix.lanet.server.core.pfr;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.services.ReplicateUserDefinedEntityProperties;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreName;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class SSPIwanSemanticsServiceTest {

    @Test
    void aWindowWithoutPfrDataLearnsNoSites() {
        // queue returns null; every other method builds a fresh empty result for the raw flow
        // store, with no rows and empty maps.
        NFService nfService = (NFService) Proxy.newProxyInstance(NFService.class.getClassLoader(),
                new Class<?>[] {NFService.class}, (proxy, method, args) -> method.getName().equals("queue") ? null
                        : NFTopAggregationGrabResult.newInstance(new ArrayList<>(), new HashMap<>(), new HashMap<>(),
                                new FlexMetadata(), null, 0L, null, FlowStoreName.RAW_FLOW_STORE, new ArrayList<>(), false));
        HistoricalDeviceInfoService historicalService = (HistoricalDeviceInfoService) Proxy.newProxyInstance(
                HistoricalDeviceInfoService.class.getClassLoader(), new Class<?>[] {HistoricalDeviceInfoService.class},
                (proxy, method, args) -> CollectionUtils.emptyImmutableMap());
        ReplicateUserDefinedEntityProperties entityProperties = (ReplicateUserDefinedEntityProperties) Proxy.newProxyInstance(
                ReplicateUserDefinedEntityProperties.class.getClassLoader(), new Class<?>[] {ReplicateUserDefinedEntityProperties.class},
                (proxy, method, args) -> Collections.emptySet());
        SSPIwanSemanticsService service = new SSPIwanSemanticsService(nfService, historicalService, null, null,
                entityProperties, null, null, null, null);

        // The window runs from 0 to 3 600 000 ms, one hour, and the resulting site stage map must
        // be empty.
        assertTrue(service.startIwanSemanticsProcess(0L, 3600000L).getSiteStageMap().isEmpty());
    }
}
