package com.melritix.lanet.cbqosviewer.routerimage.policymap;

import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.RouterStatsObject;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveTask;
import com.melritix.lanet.server.core.snmp.SnmpTarget;

/**
 * Policy maps have no counters, so the refresh task issues no SNMP requests and these stats never
 * change.
 */
public class PolicyMapStats extends RouterStatsObject {

    /**
     * No counters are retrieved for policy maps,
     * so nothing to retrieve here
     */

    public PolicyMapStats(InstanceIdentifier identifier) {
        super(identifier);
    }

    @Override
    public SnmpRetrieveTask<RouterStatsObject> getRefreshStatsTask() {
        return new SnmpRetrieveTask<RouterStatsObject>(this) {

            @Override
            public void run(SnmpTarget target) throws Exception {
                // nothing to do here
            }

        };
    }

}
