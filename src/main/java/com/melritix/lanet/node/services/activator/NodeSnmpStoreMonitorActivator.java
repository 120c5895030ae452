/*
 * Builds an SnmpStoreMonitorImpl from five required services, starts it and publishes it under
 * SNMP_STORE_MONITOR_SID. The monitor is started before it is registered, so anything that looks
 * it up gets a running instance. doStop shuts it down with shutDownAndWait and drops the
 * reference, leaving the field null until the next start.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.monitor.snmpstore.SnmpStoreMonitorImpl;

import net.jcip.annotations.ThreadSafe;

/**
 * Starts the SnmpStore monitor service, which watches the SNMP and bandwidth stores,
 * and registers it.
 */
@ThreadSafe
public final class NodeSnmpStoreMonitorActivator extends AutoBundleActivator {

    // Monitor interval: 5 minutes.
    private static final long MONITOR_INTERVAL = 5L * 60 * 1000;

    /**
     * Non-null only between doStart and doStop; doStop dereferences it without a check.
     */
    private SnmpStoreMonitorImpl snmpStoreMonitor;

    public NodeSnmpStoreMonitorActivator() {
        super(sids(NodeServicesSids.CONFIG_MANAGER_SID,
                        NodeServicesSids.SNMP_STORE_SID,
                        NodeServicesSids.BANDWIDTH_STORE_SID,
                        NodeServicesSids.FILE_LOCATIONS_SID,
                        NodeServicesSids.ADVISORY_FORWARDER_SID),
                sids(NodeServicesSids.SNMP_STORE_MONITOR_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        SdfConfigManager configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
        FlowStore snmpStore = get(NodeServicesSids.SNMP_STORE_SID);
        FlowStore bandwidthStore = get(NodeServicesSids.BANDWIDTH_STORE_SID);
        FileLocations fileLocations = get(NodeServicesSids.FILE_LOCATIONS_SID);
        AdvisoryForwarder advisoryForwarder = get(NodeServicesSids.ADVISORY_FORWARDER_SID);

        snmpStoreMonitor = new SnmpStoreMonitorImpl(configManager, snmpStore, bandwidthStore,
                fileLocations, advisoryForwarder, MONITOR_INTERVAL);
        snmpStoreMonitor.start();

        register(snmpStoreMonitor, NodeServicesSids.SNMP_STORE_MONITOR_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        snmpStoreMonitor.shutDownAndWait();
        snmpStoreMonitor = null;
    }
}
