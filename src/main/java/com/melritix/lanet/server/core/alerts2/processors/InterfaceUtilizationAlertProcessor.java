/*
 * Handles INTERFACE_UTILIZATION and INTERFACE_LOW_UTILIZATION alerts, one instance per type, with
 * the threshold handling in the single-threshold base class. The two static factory methods build
 * key and threshold extractors bound to a given type, suited for passing to the constructor. The
 * constructor rejects any other type. updateAlert overrides the base class: it compares the
 * threshold evaluation result of the stored latest event with that of the new event. It keeps the
 * alert state when they match and moves the alert to CLEARING when they differ.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.InterfaceUtilizationEventGenerator;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

public class InterfaceUtilizationAlertProcessor extends
        AbstractSingleThresholdAlertProcessor<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload> {

    /**
     * Held per instance rather than as a static, because one class serves two alert types.
     */
    private final AlertIdentifierType TYPE;

    public InterfaceUtilizationAlertProcessor(AlertIdentifierType identifierType,
                                              Extractor<AlertingEvent<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload>, AlertKey> eventKeyExtractor,
                                              Extractor<AlertingEvent<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload>, ThresholdEvaluationResult> eventThresholdExtractor) {
        super(identifierType, eventKeyExtractor, eventThresholdExtractor);
        // Assigned after super has already received the type and before the check. An unsupported
        // type still throws, so no instance with another type leaves the constructor.
        TYPE = identifierType;
        if (identifierType != AlertIdentifierType.INTERFACE_UTILIZATION &&
                identifierType != AlertIdentifierType.INTERFACE_LOW_UTILIZATION) {
            throw new IllegalArgumentException("Only supports " + AlertIdentifierType.INTERFACE_UTILIZATION + " or " + AlertIdentifierType.INTERFACE_LOW_UTILIZATION);
        }
    }

    @Override
    public AlertIdentifierType getAlertType() {
        return TYPE;
    }

    @Override
    public Extractor<AlertingEvent<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload>, AlertKey> getEventKeyExtractor() {
        // Returns a new extractor bound to TYPE on each call, not the instance given to the
        // constructor. The two produce the same keys when the constructor's one came from this
        // factory with the same type.
        return InterfaceUtilizationAlertProcessor.getEventKeyExtractor(TYPE);
    }

    public static Extractor<AlertingEvent<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload>, AlertKey> getEventKeyExtractor(AlertIdentifierType alertIdentifierType) {
        return Extractor.forFunction(
                event -> {
                    // The type check stops an extractor made for one utilization type from keying
                    // events of the other; such events give null.
                    if (event.getType() == alertIdentifierType) {
                        InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload payload = event.getPayload();
                        // The key parts are device serial, interface name and direction, so each
                        // direction of an interface has its own key within a type.
                        return new AlertKey.AlertKeyBuilder(alertIdentifierType)
                                .with(payload.getDeviceSerial().getSerialString())
                                .with(payload.getInterfaceName())
                                .with(payload.getDirection())
                                .build();
                    }
                    return null;
                });
    }

    public static Extractor<AlertingEvent<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload>, ThresholdEvaluationResult> getEventThresholdExtractor(AlertIdentifierType alertIdentifierType) {
        return Extractor.forFunction(
                event -> {
                    if (event.getType() == alertIdentifierType) {
                        InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload payload = event.getPayload();
                        if (payload != null) {
                            return payload.getThresholdEvaluationResult();
                        }
                    }
                    return null;
                });
    }

    @Override
    public AlertDto<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload> updateAlert(AlertDto<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload> existingAlert, AlertingEvent<InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload> event) {
        ValidationUtils.checkAllNull(existingAlert, event);
        final InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload storedPayload = existingAlert.getLatestEvent().getPayload();
        final InterfaceUtilizationEventGenerator.InterfaceUtilizationAlertPayload newPayload = event.getPayload();

        // A change in the threshold evaluation result moves the alert to clearing
        final ThresholdEvaluationResult storedEvaluationResult = storedPayload.getThresholdEvaluationResult();
        final ThresholdEvaluationResult newEvaluationResult = newPayload.getThresholdEvaluationResult();

        final AlertInternalState alertInternalState;
        // Compared by reference with ==. For example, when the stored and new results are the same
        // object, the current state is kept. Any other pair, including one null and one not, gives
        // CLEARING.
        if (storedEvaluationResult == newEvaluationResult) {
            alertInternalState = existingAlert.getState();
        } else {
            alertInternalState = AlertInternalState.CLEARING;
        }

        return AlertDto.createUpdatedAlert(existingAlert, event, alertInternalState);
    }
}
