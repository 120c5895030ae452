/*
 * Publishes an error handler for flow packets that fail processing, backed by the node's config
 * manager. In doStart the activator fetches CONFIG_MANAGER_SID, wraps it in the nested handler and
 * registers that under EXPORTER_PACKET_ERROR_HANDLER_SID. The handler logs one warning per
 * exporter. It names the device by its system name, falls back to its serial, and then falls back
 * to the exporter id.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.node.configmanager.NodeSdfConfigManager;
import com.melritix.lanet.server.core.tech.flow.collector.ExporterPacketErrorHandler;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnalyticsExporterPacketErrorHandlerActivator extends AutoBundleActivator {
    private static final Logger LOGGER = LogManager.getLogger(AnalyticsExporterPacketErrorHandlerActivator.class);

    public AnalyticsExporterPacketErrorHandlerActivator() {
        super(sids(AnalyticsNodeServicesSids.CONFIG_MANAGER_SID),
                sids(AnalyticsNodeServicesSids.EXPORTER_PACKET_ERROR_HANDLER_SID));
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        NodeSdfConfigManager configManager = get(AnalyticsNodeServicesSids.CONFIG_MANAGER_SID);

        ExporterPacketErrorHandler errorHandler = new AnalyticsExporterPacketErrorHandler(configManager);
        register(errorHandler, AnalyticsNodeServicesSids.EXPORTER_PACKET_ERROR_HANDLER_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
        // nop
    }

    private static class AnalyticsExporterPacketErrorHandler implements ExporterPacketErrorHandler {
        private final SdfConfigManager configManager;
        /**
         * A concurrent set of exporters already warned about. add returns true only on the first
         * call for an id, so when threads race on the same exporter just one of them logs. Entries
         * are only ever added, so each exporter is warned about once for the life of this handler.
         */
        private final Set<ExporterId> warnedExporterIds = new ConcurrentHashSet<>();

        public AnalyticsExporterPacketErrorHandler(final SdfConfigManager configManager) {
            ValidationUtils.checkNull(configManager);
            this.configManager = configManager;
        }

        @Override
        public void handleError(final BandPath<String, ExporterId> bandPath, final String errorMessage, final Exception exception) {
            // Rejects a null band path before the exporter id is read from its band.
            ValidationUtils.checkNull(bandPath);

            ExporterId exporterId = bandPath.getBand();

            // only warn once per exporterId so we don't spam the logs
            if (warnedExporterIds.add(exporterId)) {
                String device = getDeviceDescription(exporterId);

                String title = "Error processing flow packet from device " + device;
                String error = String.format("An error was encountered while processing a flow packet from device %s: %s (subsequent packet processing errors will be suppressed for this device)", device, errorMessage);

                // The exception is passed as the throwable, so its stack trace is logged; any
                // later error for the same exporter returns without logging.
                LOGGER.warn(error, exception);
            }
        }

        /**
         * Resolves a readable label in three steps. It uses the system name when the config
         * manager knows the device and the name is not blank. Otherwise it uses the serial string,
         * or the exporter id's toString when converting to a serial throws. For example, a device
         * whose system name is all spaces gets its serial string.
         */
        private String getDeviceDescription(final ExporterId exporterId) {
            ValidationUtils.checkNull(exporterId);

            try {
                DeviceSerial device = exporterId.toDeviceSerial();

                try {
                    // Any exception from the lookup or from reading and trimming the name is
                    // swallowed by the inner catch, so the serial is used instead.
                    DeviceInfo deviceInfo = configManager.getDeviceInfo(device);

                    if (deviceInfo != null) {
                        String name = deviceInfo.getSystemName();
                        if (!name.trim().isEmpty()) {
                            return name;
                        }
                    }

                } catch (Exception ignore) {
                }

                return device.getSerialString();
            } catch (Exception e) {
                return exporterId.toString();
            }
        }
    }
}
