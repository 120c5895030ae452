/*
 * Passes seventeen registry services to the PollManager constructor, in the same order as the
 * required ids. It registers the manager under POLL_MANAGER_SID and shuts it down on stop.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.poller.PollManager;

/**
 * Runs the SNMP poller of the node: one poll controller per configured device, started by the
 * PollManager itself.
 */
public final class NodePollManagerActivator extends AutoBundleActivator {

    /**
     * The field is set only between doStart and doStop, and register and shutdown both act on this
     * one instance.
     */
    private PollManager pollManager;

    public NodePollManagerActivator() {
        // HIERARCHY_CHANGE_MONITOR_SID and HISTORICAL_DEVICE_INFO_SERVICE_SID are the ids
        // registered by NodeHierarchyChangeMonitorActivator and
        // NodeHistoricalDeviceInfoServiceActivator. This activator therefore depends on both.
        super(
                sids(
                        SNMP_MANAGER_SID,
                        CONFIG_MANAGER_SID,
                        CONNECTION_SETTINGS_MANAGER_SID,
                        HIERARCHY_CHANGE_MONITOR_SID,
                        DEVICE_INFO_CACHE_SID,
                        HIERARCHY_CACHE_SID,
                        HIERARCHY_MONITOR_MODEL_SID,
                        ALERTS_MANAGER_SID,
                        NODE_LICENSE_SERVICE_SID,
                        SNMP_STORE_SID,
                        HISTORICAL_DEVICE_INFO_SERVICE_SID,
                        FLOW_STORE_NOTIFIER_SID,
                        USER_DEFINED_ENTITY_PROPERTIES_SID,
                        NODE_DEVICE_CACHE_MANAGER_SID,
                        NODE_DEVICE_POLL_TASK_SCHEDULER,
                        NODE_CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID,
                        SERVER_TO_NODE_SETTINGS_SID
                ),
                sids(POLL_MANAGER_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // The arguments follow the order of the required ids above. The constructor is positional,
        // so this order must match its parameter list.
        pollManager = new PollManager(
                get(SNMP_MANAGER_SID),
                get(CONFIG_MANAGER_SID),
                get(CONNECTION_SETTINGS_MANAGER_SID),
                get(HIERARCHY_CHANGE_MONITOR_SID),
                get(DEVICE_INFO_CACHE_SID),
                get(HIERARCHY_CACHE_SID),
                get(HIERARCHY_MONITOR_MODEL_SID),
                get(ALERTS_MANAGER_SID),
                get(NODE_LICENSE_SERVICE_SID),
                get(SNMP_STORE_SID),
                get(HISTORICAL_DEVICE_INFO_SERVICE_SID),
                get(FLOW_STORE_NOTIFIER_SID),
                get(USER_DEFINED_ENTITY_PROPERTIES_SID),
                get(NODE_DEVICE_CACHE_MANAGER_SID),
                get(NODE_DEVICE_POLL_TASK_SCHEDULER),
                get(NODE_CUSTOM_OID_POLLING_CONFIGURATION_MANAGER_SID),
                get(SERVER_TO_NODE_SETTINGS_SID));

        // No start call is made before registration, unlike the flow store monitor, which is
        // started before register.
        register(pollManager, POLL_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Waits until every poll controller has stopped.
        pollManager.shutdown();
        // The field is cleared only after shutdown returns. If shutdown throws, the reference
        // stays set.
        pollManager = null;
    }
}
