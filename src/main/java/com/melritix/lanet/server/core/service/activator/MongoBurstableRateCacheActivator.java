/*
 * Creates a MongoBurstableRateCacheManager over the burstable-rate collection taken from
 * MongoManager and the QoS query engine, then registers it under
 * MONGO_BURSTABLE_RATE_REPORT_MANAGER_SID.
 */
package com.melritix.lanet.server.core.service.activator;

import static com.melritix.lanet.server.core.service.ServerServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.server.core.reporting.cache.burstable.rate.MongoBurstableRateCacheManager;
import com.melritix.lanet.server.database.MongoManager;

public class MongoBurstableRateCacheActivator extends AutoBundleActivator {

    private MongoBurstableRateCacheManager mongoBurstableRateCacheManager;

    public MongoBurstableRateCacheActivator() {
        super(sids(MONGO_MANAGER_SID, QOS_QUERY_ENGINE_SID), sids(MONGO_BURSTABLE_RATE_REPORT_MANAGER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        MongoManager mongoManager = get(MONGO_MANAGER_SID);
        QosQueryEngine qosQueryEngine = get(QOS_QUERY_ENGINE_SID);

        // Only the collection, not the whole MongoManager, is handed to the cache manager,
        // together with the query engine fetched above.
        mongoBurstableRateCacheManager = new MongoBurstableRateCacheManager(mongoManager.getBurstableRateCollection(), qosQueryEngine);
        register(mongoBurstableRateCacheManager, MONGO_BURSTABLE_RATE_REPORT_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Stop clears the reference without closing anything; the MongoManager the collection came
        // from is closed by its own activator.
        mongoBurstableRateCacheManager = null;
    }
}
