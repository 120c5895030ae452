/*
 * Builds a poller bandwidth monitor on the node from four registry services and publishes it.
 * doStart fetches the poll manager, the bandwidth flow store, historical device info and
 * server-to-node settings, then wraps the store in a BandwidthStoreInserter. It attaches that
 * inserter as a listener on the new monitor and registers the monitor. doStop shuts the monitor
 * down and clears the field, the only state the two methods share.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.node.services.NodeHistoricalDeviceInfoService;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.poller.PollManager;
import com.melritix.lanet.server.poller.processor.BandwidthStoreInserter;
import com.melritix.lanet.server.poller.processor.PollerBandwidthMonitorImpl;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

public class NodePollerBandwidthMonitorActivator extends AutoBundleActivator
{
    /**
     * Set by doStart and cleared by doStop; null means there is no live monitor to shut down.
     */
    private PollerBandwidthMonitorImpl pollerBandwidthMonitor;

    public NodePollerBandwidthMonitorActivator()
    {
        // The first list names the services doStart reads with get, and the second names the id
        // the monitor is registered under.
        super(sids(POLL_MANAGER_SID, BANDWIDTH_STORE_SID, HISTORICAL_DEVICE_INFO_SERVICE_SID, SERVER_TO_NODE_SETTINGS_SID),
                sids(POLLER_BANDWIDTH_MONITOR));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {

        PollManager pollManager = get(POLL_MANAGER_SID);
        FlowStore bandwidthStore = get(BANDWIDTH_STORE_SID);
        NodeHistoricalDeviceInfoService historicalDeviceInfoService = get(HISTORICAL_DEVICE_INFO_SERVICE_SID);
        ServerToNodeSettingsService serverToNodeSettingsService = get(SERVER_TO_NODE_SETTINGS_SID);

        // The bandwidth store is reached only through this inserter; the monitor itself never
        // receives the store.
        BandwidthStoreInserter bandwidthStoreInserter = new BandwidthStoreInserter(bandwidthStore);

        pollerBandwidthMonitor = new PollerBandwidthMonitorImpl(pollManager, historicalDeviceInfoService, serverToNodeSettingsService);
        // The listener is attached before register, so the monitor is already wired to the store
        // when it is published.
        pollerBandwidthMonitor.addPollerBandwidthListener(bandwidthStoreInserter);

        register(pollerBandwidthMonitor, POLLER_BANDWIDTH_MONITOR);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Skips shutdown when doStart never assigned the field; because the field is nulled after
        // shutdown, a second stop call does nothing.
        if (pollerBandwidthMonitor!=null)
        {
            pollerBandwidthMonitor.shutdown();
            pollerBandwidthMonitor = null;
        }
    }

}
