/*
 * Raises DEVICE_MEM alerts from device memory events and leaves the open, update and clear
 * decisions to the single-threshold base class. The class only supplies the type and two static
 * extractors. One keys the alert on the device serial, and the other reads the threshold
 * evaluation result carried in the payload. Each extractor returns null for an event of another
 * type.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;
import com.melritix.lanet.server.core.alerts2.identifiers.rankedeventgenerators.DeviceMemRankedEventGenerator;

public class DeviceMemAlertProcessor
        extends AbstractSingleThresholdAlertProcessor<DeviceMemRankedEventGenerator.DeviceMemEvent> {

    private static final AlertIdentifierType TYPE = AlertIdentifierType.DEVICE_MEM;

    public DeviceMemAlertProcessor() {
        // The static extractors are initialised when the class loads, before any constructor runs,
        // so passing them here works even though they are declared below.
        super(TYPE, EVENT_KEY_EXTRACTOR, EVENT_THRESHOLD_EXTRACTOR);
    }

    private static final Extractor<AlertingEvent<DeviceMemRankedEventGenerator.DeviceMemEvent>, AlertKey> EVENT_KEY_EXTRACTOR =
            Extractor.forFunction(event -> {
                if (event.getType() == TYPE) {
                    DeviceMemRankedEventGenerator.DeviceMemEvent payload = event.getPayload();
                    return new AlertKey.AlertKeyBuilder(TYPE)
                            .with(payload.getDeviceSerial().getSerialString())
                            .build();
                }
                return null;
            });

    private static final Extractor<AlertingEvent<DeviceMemRankedEventGenerator.DeviceMemEvent>, ThresholdEvaluationResult> EVENT_THRESHOLD_EXTRACTOR =
            Extractor.forFunction(event -> {
                if (event.getType() == TYPE) {
                    DeviceMemRankedEventGenerator.DeviceMemEvent payload = event.getPayload();
                    // A DEVICE_MEM event without a payload yields null here instead of failing.
                    if (payload != null) {
                        return payload.getThresholdEvaluationResult();
                    }
                }
                return null;
            });

    @Override
    public Extractor<AlertingEvent<DeviceMemRankedEventGenerator.DeviceMemEvent>, AlertKey> getEventKeyExtractor() {
        return EVENT_KEY_EXTRACTOR;
    }
}
