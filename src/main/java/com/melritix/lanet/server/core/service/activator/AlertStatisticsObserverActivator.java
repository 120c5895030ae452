/*
 * Creates an alert statistics observer from a fixed node id and the advisory forwarder, then
 * registers it as a service. Nothing is started or closed, and stop only drops the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.alerts2.AlertStatisticsObserver;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public class AlertStatisticsObserverActivator extends AutoBundleActivator {

    private AlertStatisticsObserver alertStatisticsObserver;

    public AlertStatisticsObserverActivator() {
        // The forwarder is the only id read in doStart, and the statistics observer id is the only
        // one registered.
        super(sids(
                ServerServicesSids.ADVISORY_FORWARDER_SID),
                sids(
                        ServerServicesSids.ALERT_STATISTICS_OBSERVER_SID
                ));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        AdvisoryForwarder advisoryForwarder = get(ServerServicesSids.ADVISORY_FORWARDER_SID);

        // Every observer created here receives the same fixed node id.
        String nodeId = "Server/Local Node";
        alertStatisticsObserver = new AlertStatisticsObserver(nodeId, advisoryForwarder);

        register(alertStatisticsObserver, ServerServicesSids.ALERT_STATISTICS_OBSERVER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Only this reference is cleared, and the observer itself gets no shutdown call.
        alertStatisticsObserver = null;
    }
}
