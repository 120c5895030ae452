/*
 * Reports flow packet processing errors at most once per exporter, as a log warning plus a durable
 * error advisory sent to all users. handleError deduplicates on the exporter id held in the band
 * path. It then builds a readable device description from configuration before composing the title
 * and message. Later errors from an exporter that was already reported are ignored entirely and
 * are not even logged.
 */
package com.melritix.lanet.server.core.tech.flow.collector;

import com.melritix.commons.collection.ConcurrentHashSet;
import com.melritix.commons.debug.DebugUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;

import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public final class ExporterPacketErrorHandlerImpl implements ExporterPacketErrorHandler {

    private static final Logger LOGGER = LogManager.getLogger();

    private final SdfConfigManager configManager;
    private final AdvisoryForwarder advisoryForwarder;

    /**
     * Records the exporters already reported. Nothing here removes entries, so suppression lasts
     * as long as this handler does.
     */
    private final Set<ExporterId> warnedExporterIds = new ConcurrentHashSet<>();

    public ExporterPacketErrorHandlerImpl(SdfConfigManager configManager, AdvisoryForwarder advisoryForwarder) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(advisoryForwarder);

        this.configManager = configManager;
        this.advisoryForwarder = advisoryForwarder;
    }

    @Override
    public void handleError(BandPath<String, ExporterId> bandPath, String errorMessage, Exception exception) {
        ValidationUtils.checkNull(bandPath);

        ExporterId exporterId = bandPath.getBand();
        // add returns true only for the first error from an exporter, so only that call builds and
        // sends the warning and advisory.
        if (warnedExporterIds.add(exporterId)) {
            String device = getDeviceDescription(exporterId);

            String title = "Error processing flow packet from device " + device;
            String error = String.format(
                    "An error was encountered while processing a flow packet from device %s: %s (subsequent packet processing errors will be suppressed for this device)",
                    device,
                    errorMessage);

            LOGGER.warn(error, exception);

            AdvisoryParams params = AdvisoryParamsBuilder.create(title, error)
                    .asDurable()
                    .asError()
                    .withPayload(exception != null ? DebugUtils.getStackTraceString(exception) : null)
                    .finish();
            advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);
        }
    }

    /**
     * Falls back in three steps: the configured system name if it is present and not blank, else
     * the serial string, else the exporter id's toString when it cannot be converted to a serial.
     * A null system name makes trim throw, and the inner catch turns that into the serial
     * fallback.
     */
    private String getDeviceDescription(ExporterId exporterId) {
        ValidationUtils.checkNull(exporterId);

        try {
            DeviceSerial serial = exporterId.toDeviceSerial();
            try {
                DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
                if (deviceInfo != null) {
                    String systemName = deviceInfo.getSystemName();
                    if (!systemName.trim().isEmpty()) {
                        return systemName;
                    }
                }
            } catch (Exception e) {
                // We could not get the device info, so we fall through to using the serial.
            }
            return serial.getSerialString();
        } catch (Exception e) {
            return exporterId.toString();
        }
    }

}
