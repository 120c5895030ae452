/*
 * Creates the node's flow collector manager from the license service, packet processor, advisory
 * forwarder and server settings, and registers it as FLOW_COLLECTOR_MANAGER_SID. doStart starts
 * its collector only if the license enables NetFlow and does not call for polling to be disabled.
 * A license check listener then stops or starts the same collector as new license results arrive.
 * The two boolean fields are the state that doStart and the listener share. doStop detaches the
 * listener before it stops the collector.
 */
package com.melritix.lanet.node.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.license.LicenseCheckEvent;
import com.melritix.lanet.commons.core.license.LicenseCheckListener;
import com.melritix.lanet.commons.core.license.LicenseMiscProperties;
import com.melritix.lanet.commons.core.license.jprotection.JProtectionStateProperty;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.license.NodeLicenseService;
import com.melritix.lanet.server.core.license.jprotection.ProtectionSupportUtils;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.core.tech.flow.collector.FlowCollectorManagerImpl;
import com.melritix.lanet.server.core.tech.flow.processor.ReceivedPacketProcessor;

import net.jcip.annotations.ThreadSafe;

import static com.melritix.lanet.node.service.NodeServicesSids.ADVISORY_FORWARDER_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.FLOW_COLLECTOR_MANAGER_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.NODE_LICENSE_SERVICE_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.RECEIVED_PACKET_PROCESSOR_SID;
import static com.melritix.lanet.node.service.NodeServicesSids.SERVER_SETTINGS_SID;

/**
 * Activator for {@link FlowCollectorManagerImpl}.
 */
@ThreadSafe
public final class NodeFlowCollectorManagerActivator extends AutoBundleActivator {

    private NodeLicenseService nodeLicenseService;
    private FlowCollectorManagerImpl flowCollectorManager;
    /**
     * One listener instance is kept so that doStop removes the same object that doStart added.
     */
    private final LicenseCheckListener<JProtectionStateProperty> licenseCheckListener = new LicenseCheckListenerImpl();
    /**
     * Set by doStart and by each stop or start in the listener. The listener's first stop
     * condition fires only while this is still false, so a repeated invalid-license event does not
     * stop the collector again.
     */
    private boolean pollingDisabledDueToInvalidLicense = false;
    /**
     * Captured once in doStart from the license features; the listener compares each event's
     * NetFlow flag against this value.
     */
    private boolean isNetflowEnabled;

    public NodeFlowCollectorManagerActivator() {
        super(
                sids(NODE_LICENSE_SERVICE_SID, RECEIVED_PACKET_PROCESSOR_SID, ADVISORY_FORWARDER_SID, SERVER_SETTINGS_SID),
                sids(FLOW_COLLECTOR_MANAGER_SID)
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        final ReceivedPacketProcessor packetProcessor = get(RECEIVED_PACKET_PROCESSOR_SID);
        final AdvisoryForwarder advisoryForwarder = get(ADVISORY_FORWARDER_SID);
        final ServerSettings serverSettings = get(SERVER_SETTINGS_SID);
        nodeLicenseService = get(NODE_LICENSE_SERVICE_SID);

        flowCollectorManager = new FlowCollectorManagerImpl(packetProcessor, advisoryForwarder, serverSettings);

        // Both flags are read before the start decision. A node that has NetFlow licensed but
        // should disable polling still registers a manager, but its collector is not running.
        pollingDisabledDueToInvalidLicense = ProtectionSupportUtils.shouldPollingBeDisabledDueToInvalidLicense(nodeLicenseService.getMiscProperties());
        isNetflowEnabled = nodeLicenseService.getLicenseFeatures().isNetFlowEnabled();

        if (isNetflowEnabled && !pollingDisabledDueToInvalidLicense) {
            flowCollectorManager.startCollector();
        }

        // The listener is added only after the initial start decision, so later license events
        // adjust from the state set above.
        nodeLicenseService.addLicenseCheckListener(licenseCheckListener);

        register(flowCollectorManager, FLOW_COLLECTOR_MANAGER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // Removing the listener first keeps a license event from restarting the collector during
        // or after the stop.
        nodeLicenseService.removeLicenseCheckListener(licenseCheckListener);
        flowCollectorManager.stopCollector();
        flowCollectorManager = null;
    }

    private class LicenseCheckListenerImpl implements LicenseCheckListener<JProtectionStateProperty> {
        @Override
        public void licenseCheckEvent(final LicenseCheckEvent<JProtectionStateProperty> licenseCheckEvent) {
            final boolean isNetflowEnabledNew = licenseCheckEvent.getLicenseCheckResult().getLicenseFeatures().isNetFlowEnabled();
            final LicenseMiscProperties newLicenseMiscProperties = licenseCheckEvent.getLicenseCheckResult().getLicenseMiscProperties();

            // Stops when the new result newly calls for disabled polling, or when a valid license
            // drops NetFlow that was enabled at start. Example: the node starts with NetFlow on
            // and a valid license. An event whose properties call for disabled polling takes this
            // branch, sets the flag to true and stops the collector.
            if ((ProtectionSupportUtils.shouldPollingBeDisabledDueToInvalidLicense(newLicenseMiscProperties) && !pollingDisabledDueToInvalidLicense) ||
                    (newLicenseMiscProperties.isLicenseValid() && isNetflowEnabled && !isNetflowEnabledNew)) {
                pollingDisabledDueToInvalidLicense = true;

                flowCollectorManager.stopCollector();
            } else if ((pollingDisabledDueToInvalidLicense && newLicenseMiscProperties.isLicenseValid() && isNetflowEnabledNew) ||
                    (newLicenseMiscProperties.isLicenseValid() && !isNetflowEnabled && isNetflowEnabledNew)) {

                // Example continued: a later event with a valid license and NetFlow on matches the
                // first condition, clears the flag and restarts the collector. The second
                // condition covers NetFlow that was off at start and is now licensed.
                pollingDisabledDueToInvalidLicense = false;

                flowCollectorManager.startCollector();
            }
        }
    }
}
