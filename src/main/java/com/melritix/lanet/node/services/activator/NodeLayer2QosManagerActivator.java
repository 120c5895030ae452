/*
 * Builds the node's layer-2 QoS manager during bundle start and publishes it under
 * NODE_L2_QOS_MANAGER. doStart looks up the seven services named in the constructor's first sids
 * set and hands them, with a new system clock, to NodeLayer2QosManagerImpl. It then registers the
 * result, and doStop shuts that same instance down. The field carries the instance between the two
 * calls, so doStop depends on doStart having completed.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.manager.InfluxManager;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.clock.Clock;
import com.melritix.commons.util.clock.SystemClock;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.node.service.NodeServicesSids;
import com.melritix.lanet.server.core.qos.layer2.Layer2QosManager;
import com.melritix.lanet.server.core.qos.layer2.NodeLayer2QosManagerImpl;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.poller.DevicePollTaskScheduler;

public class NodeLayer2QosManagerActivator extends AutoBundleActivator {

    /**
     * Set only by doStart and cleared by doStop, so it is null whenever the bundle is not started.
     */
    private Layer2QosManager layer2QosManager;

    public NodeLayer2QosManagerActivator() {
        // The first sids set lists exactly the services doStart reads with get, and the second
        // lists the single id this activator registers.
        super(sids(
                NodeServicesSids.CONFIG_MANAGER_SID,
                NodeServicesSids.CONNECTION_SETTINGS_MANAGER_SID,
                NodeServicesSids.SNMP_MANAGER_SID,
                NodeServicesSids.NODE_DEVICE_POLL_TASK_SCHEDULER,
                NodeServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID,
                NodeServicesSids.INFLUX_SID,
                NodeServicesSids.INFLUX_MANAGER_SID
        ), sids(
                NodeServicesSids.NODE_L2_QOS_MANAGER
        ));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        SdfConfigManager configManager = get(NodeServicesSids.CONFIG_MANAGER_SID);
        ConnectionSettingsManager connectionSettingsManager = get(NodeServicesSids.CONNECTION_SETTINGS_MANAGER_SID);
        SnmpManager snmpManager = get(NodeServicesSids.SNMP_MANAGER_SID);
        DevicePollTaskScheduler scheduler = get(NodeServicesSids.NODE_DEVICE_POLL_TASK_SCHEDULER);
        HistoricalDeviceInfoService historicalDeviceInfoService = get(NodeServicesSids.HISTORICAL_DEVICE_INFO_SERVICE_SID);
        final Influx influx = get(NodeServicesSids.INFLUX_SID);
        final InfluxManager influxManager = get(NodeServicesSids.INFLUX_MANAGER_SID);

        // A new SystemClock is created on each start and passed to the manager as its time source.
        Clock clock = new SystemClock();

        layer2QosManager = new NodeLayer2QosManagerImpl(
                clock,
                configManager,
                historicalDeviceInfoService,
                connectionSettingsManager,
                snmpManager,
                scheduler,
                influx,
                influxManager);

        // Registration comes last, so the service is published only after the manager has been
        // built from every dependency.
        register(layer2QosManager, NodeServicesSids.NODE_L2_QOS_MANAGER);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // The manager is shut down before the reference is dropped, so each doStop must follow its
        // own doStart or the field is null.
        layer2QosManager.shutdown();
        layer2QosManager = null;
    }
}
