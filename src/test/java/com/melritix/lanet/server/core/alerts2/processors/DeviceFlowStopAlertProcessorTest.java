/*
 * Checks that DeviceFlowStopAlertProcessor.createAlert returns null, meaning no alert, when the
 * event wraps a STARTED flow event for a device.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.DeviceFlowStopEventGenerator.DeviceFlowEventType;
import com.melritix.lanet.server.core.alerts2.identifiers.DeviceFlowStopEventGenerator.DeviceFlowInfoEvent;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class DeviceFlowStopAlertProcessorTest {

    /** A device whose flow has started again, with no open alert, gets no flow-stop alert. */
    @Test
    void startedEventOpensNoAlert() {
        DeviceFlowInfoEvent started = new DeviceFlowInfoEvent(DeviceFlowEventType.STARTED, new DeviceSerial("FTX1"), 1_000L);

        // The event is wrapped with the DEVICE_FLOW_STOP type and a WARNING label; for a STARTED
        // payload under these the expected result is null.
        assertNull(new DeviceFlowStopAlertProcessor().createAlert(UUID.randomUUID(),
                new AlertingEventImpl<>(AlertIdentifierType.DEVICE_FLOW_STOP, UUID.randomUUID(), DefaultAlertLabel.WARNING, started)));
    }
}
