/*
 * Builds the SNMP bandwidth source from the bandwidth store, the poller bandwidth monitor, the
 * historical device info service and the user-defined entity properties. It registers the source
 * under SNMP_BANDWIDTH_SOURCE and starts an AggRxSnmpBandwidthSourceActor for it as a node
 * service. The actor's props take the source directly rather than through an InvocationActor, and
 * startService gets an extra name argument. doStop has a null check, so it does nothing if doStart
 * never assigned the field.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.node.container.NodeActorSystem;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.analytics.snmp.bandwidth.SnmpBandwidthSourceImpl;
import com.melritix.lanet.server.analytics.snmp.bandwidth.actor.AggRxSnmpBandwidthSourceActor;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.poller.processor.PollerBandwidthMonitor;

public class NodeSnmpBandwidthSourceActivator extends AutoBundleActivator {
    private SnmpBandwidthSourceImpl snmpBandwidthSource;

    public NodeSnmpBandwidthSourceActivator() {
        // POLLER_BANDWIDTH_MONITOR and SNMP_BANDWIDTH_SOURCE have no _SID suffix, but they work as
        // ids in the same way as the others. The five required ids match the five get calls.
        super(
                sids(
                        NodeServicesSids.BANDWIDTH_STORE_SID,
                        NodeServicesSids.POLLER_BANDWIDTH_MONITOR,
                        NodeServicesSids.NODE_ACTOR_SYSTEM_SID,
                        NodeServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
                        NodeServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID
                ),
                sids(
                        NodeServicesSids.SNMP_BANDWIDTH_SOURCE
                )
        );
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        // This is the same FlowStore type as the SNMP store used by the routing activators, but it
        // is fetched under its own id, BANDWIDTH_STORE_SID.
        FlowStore bandwidthStore = get(NodeServicesSids.BANDWIDTH_STORE_SID);
        PollerBandwidthMonitor pollerBandwidthMonitor = get(NodeServicesSids.POLLER_BANDWIDTH_MONITOR);
        // The historical device info service is the only lookup here with an explicit cast.
        HistoricalDeviceInfoService historicalDeviceInfoService = (HistoricalDeviceInfoService) get(NodeServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
        UserDefinedEntityProperties userDefinedEntityProperties = get(NodeServicesSids.USER_DEFINED_ENTITY_PROPERTIES_SID);
        NodeActorSystem nodeActorSystem = get(NodeServicesSids.NODE_ACTOR_SYSTEM_SID);

        // creates and registers the snmp bandwidth source
        snmpBandwidthSource = new SnmpBandwidthSourceImpl(
                bandwidthStore,
                pollerBandwidthMonitor,
                historicalDeviceInfoService,
                userDefinedEntityProperties);
        register(snmpBandwidthSource, NodeServicesSids.SNMP_BANDWIDTH_SOURCE);
        // The third argument, "SnmpBandwidthSource", is an extra name string for this service. The
        // other activators here call startService without it.
        nodeActorSystem.startService(NodeActorIds.NODE_SNMP_BANDWIDTH_SOURCE_AID, AggRxSnmpBandwidthSourceActor.props(snmpBandwidthSource), "SnmpBandwidthSource");
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // The null guard means doStop is harmless after a failed or skipped doStart. After the
        // field is cleared, a repeated doStop also does nothing.
        if (snmpBandwidthSource != null) {
            snmpBandwidthSource.close();
            snmpBandwidthSource = null;
        }
    }
}
