/*
 * Builds a space purger from node services and shuts it down on stop. Those services are five flow
 * stores (flow, SNMP, long-term, alert and bandwidth), the Influx manager, file locations, the
 * advisory forwarder and the config manager. The purger is not registered as a service and is
 * reachable only through the field, which doStop uses to shut it down. doStart must therefore have
 * run before doStop.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.monitor.purger.SpacePurgerImpl;

public class NodeSpacePurgerActivator extends AutoBundleActivator {

    /**
     * Assigned in doStart and cleared in doStop; doStop dereferences it, so a stop without a
     * completed start would fail here.
     */
    private SpacePurgerImpl purger;

    @SuppressWarnings({"unchecked"})
    public NodeSpacePurgerActivator() {
        // The first set lists the services doStart fetches with get; the second set is empty,
        // matching that this activator never calls register.
        super(sids(NodeServicesSids.ADVISORY_FORWARDER_SID,
                NodeServicesSids.CONFIG_MANAGER_SID,
                NodeServicesSids.SNMP_STORE_SID,
                NodeServicesSids.BANDWIDTH_STORE_SID,
                NodeServicesSids.FLOW_STORE_SID,
                NodeServicesSids.ALERT_STORE_MANAGER_SID,
                NodeServicesSids.LONG_TERM_FLOW_STORE_SID,
                NodeServicesSids.ADVISORY_FORWARDER_SID,
                NodeServicesSids.FILE_LOCATIONS_SID,
                NodeServicesSids.CONFIG_MANAGER_SID,
                NodeServicesSids.INFLUX_MANAGER_SID
        ), sids());
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        FlowStore flowStore = get(NodeServicesSids.FLOW_STORE_SID);
        FlowStore snmpStore = get(NodeServicesSids.SNMP_STORE_SID);
        FlowStore longtermStore = get(NodeServicesSids.LONG_TERM_FLOW_STORE_SID);
        // The alert store manager is not itself a FlowStore, so its FlowStore is pulled out with
        // getFlowStore and handed to the purger like the other stores.
        FlowStore alertStore = get(NodeServicesSids.ALERT_STORE_MANAGER_SID).getFlowStore();
        FlowStore bandwidthStore = get(NodeServicesSids.BANDWIDTH_STORE_SID);
        InfluxManager influxManager = get(NodeServicesSids.INFLUX_MANAGER_SID);
        FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
        AdvisoryForwarder forwarder = get(NodeServicesSids.ADVISORY_FORWARDER_SID);
        SdfConfigManager configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
        // The constructor takes its arguments by position, and here alertStore comes before
        // longtermStore, unlike the order in which they were fetched above.
        this.purger = new SpacePurgerImpl(flowStore, snmpStore, alertStore, longtermStore, bandwidthStore, influxManager, fileLocations, forwarder, configManager);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The purger is shut down through shutDownAndWait before the reference is dropped;
        // clearing the field first would lose the only handle to it.
        this.purger.shutDownAndWait();
        this.purger = null;
    }
}
