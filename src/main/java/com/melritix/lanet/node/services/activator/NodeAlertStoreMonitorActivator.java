/*
 * Runs an alert-store monitor on the node. doStart gathers the config manager, the alert store
 * manager registered by NodeAlertStoreManagerActivator, the advisory forwarder and the file
 * locations. It builds the monitor with an interval of 300000, starts it and registers it as
 * ALERT_STORE_MONITOR_SID. The interval is twenty times the 15000 used by the CPU and memory
 * monitors. doStop shuts the monitor down and waits for it before clearing the field.
 */
package com.melritix.lanet.node.services.activator;

import static com.melritix.lanet.node.service.NodeServicesSids.*;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreManager;
import com.melritix.lanet.server.monitor.alertstore.AlertStoreMonitorImpl;

import net.jcip.annotations.ThreadSafe;

/**
 * This bundle starts the AlertStoreMonitorImpl instance.
 */
@ThreadSafe
public final class NodeAlertStoreMonitorActivator extends AutoBundleActivator {

    // ----------------------------------------------------------------------
    // Constants
    // ----------------------------------------------------------------------

    private static final long MONITOR_INTERVAL = 300000;

    // ----------------------------------------------------------------------
    // Private Attributes
    // ----------------------------------------------------------------------

    /**
     * the store monitor.
     */
    private AlertStoreMonitorImpl alertStoreMonitor;

    // ----------------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------------

    public NodeAlertStoreMonitorActivator() {
        // All four required services are read with get in doStart, and the monitor is published
        // under the single provided id.
        super(
                sids(
                        CONFIG_MANAGER_SID,
                        ALERT_STORE_MANAGER_SID,
                        ADVISORY_FORWARDER_SID,
                        FILE_LOCATIONS_SID),
                sids(
                        ALERT_STORE_MONITOR_SID));
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final SdfConfigManager configManager = get(CONFIG_MANAGER_SID);
        // This is the AlertStoreImpl that NodeAlertStoreManagerActivator registers, fetched here
        // through the AlertStoreManager type.
        final AlertStoreManager alertStoreManager = get(ALERT_STORE_MANAGER_SID);
        final AdvisoryForwarder advisoryForwarder = get(ADVISORY_FORWARDER_SID);
        final FileLocations fileLocations = get(FILE_LOCATIONS_SID);

        alertStoreMonitor = new AlertStoreMonitorImpl(configManager, alertStoreManager, advisoryForwarder, MONITOR_INTERVAL, fileLocations);
        // Started before registration, so the published monitor is already running.
        alertStoreMonitor.start();

        register(alertStoreMonitor, ALERT_STORE_MONITOR_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // Blocks until the monitor has stopped; only then is the reference dropped.
        alertStoreMonitor.shutDownAndWait();
        alertStoreMonitor = null;
    }
}
