/*
 * Feeds ServerSystemStatisticsInfoService a database size sample taken forty days ago and checks
 * the growth map it then reports for the local node. The test expects the map to have entries, but
 * a null value for each one, because no sample falls inside the window.
 */
package com.melritix.lanet.server.core.node.services;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.commons.propnode.store.InMemoryPropNodeStore;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.nodestore.DatabaseSizeGrowthStats;
import com.melritix.lanet.server.node.SimpleNodeManager;
import com.melritix.lanet.server.rest.responses.DatabaseSizeGrowthRateResponse;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ServerSystemStatisticsInfoServiceTest {

    @Test
    void growthStatsWithOnlySamplesOlderThanWindowGiveNullDays() throws Exception {
        SimpleNodeManager nodeManager = new SimpleNodeManager();
        NodeId nodeId = nodeManager.getLocalNodeId();
        // The service reads and writes through an in-memory store, so nothing persists between
        // runs.
        ServerSystemStatisticsInfoService service = new ServerSystemStatisticsInfoService(nodeManager, new InMemoryPropNodeStore());
        try {
            long now = System.currentTimeMillis();
            long fortyDaysAgo = now - TimeUnit.DAYS.toMillis(40);
            TreeMap<Long, DatabaseSizeGrowthStats> stats = new TreeMap<>();
            // The only sample sits at fortyDaysAgo and is keyed by its own timestamp.
            stats.put(fortyDaysAgo, new DatabaseSizeGrowthStats(fortyDaysAgo, 1, 0.0, 1, 0.0, 1, 0.0, 1, 0.0));
            // The event is stamped with now, forty days after the sample.
            service.stateDatabasesSizeAndGrowthStatsFired(nodeId, now, stats);

            Map<Long, DatabaseSizeGrowthRateResponse> growth = service.getNodesDatabaseSizeGrowthStatsMap(nodeId);

            assertFalse(growth.isEmpty());
            growth.values().forEach(value -> assertNull(value));
        } finally {
            // Shutdown runs in finally, so the service is stopped even when an assertion fails.
            service.shutdown();
        }
    }
}
