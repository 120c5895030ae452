/*
 * Creates an AlertStatisticsObserver tied to this node and registers it as
 * NODE_ALERT_STATISTICS_OBSERVER; doStop only drops the field.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.alerts2.AlertStatisticsObserver;

public class NodeAlertStatisticsObserverActivator extends AutoBundleActivator {

    private AlertStatisticsObserver alertStatisticsObserver;

    public NodeAlertStatisticsObserverActivator() {
        // Needs the node id to build the label and the advisory forwarder to hand to the observer.
        super(sids(NODE_ID_SID, ADVISORY_FORWARDER_SID),
              sids(NODE_ALERT_STATISTICS_OBSERVER));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final NodeId nodeId = get(NODE_ID_SID);
        final AdvisoryForwarder advisoryForwarder = get(ADVISORY_FORWARDER_SID);

        // The label is the text "Node: " followed by the node's UUID, so a UUID u yields "Node:
        // u".
        alertStatisticsObserver = new AlertStatisticsObserver("Node: " + nodeId.getUuid(), advisoryForwarder);

        register(alertStatisticsObserver, NODE_ALERT_STATISTICS_OBSERVER);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // Only the local reference is cleared; the observer object is not otherwise shut down
        // here.
        alertStatisticsObserver = null;
    }
}
