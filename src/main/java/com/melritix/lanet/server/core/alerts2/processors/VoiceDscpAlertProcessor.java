/*
 * Turns voice DSCP events into alerts keyed by device serial. An alert is opened only when an
 * event's DSCP differs from EF, and an open alert is moved to INACTIVE_CLEARED when a later event
 * brings the DSCP from non-EF back to EF. createAlert and updateAlert check the event type before
 * acting, and the same key extractor builds the key for lookup and for new alerts, so both agree
 * on which alert an event belongs to.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertKey.AlertKeyBuilder;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.VoiceDscpEventGenerator.VoiceDscpEvent;

import java.util.UUID;

/**
 * Builds alerts for voice event with DSCP other than EF (46).
 */
public class VoiceDscpAlertProcessor implements AlertDtoProcessor<VoiceDscpEvent> {

    /**
     * Compared by equals against each event's DSCP; it is the only value that never opens an
     * alert.
     */
    private final static Dscp DSCP_EF = new Dscp(46);
    private final AlertIdentifierType type = AlertIdentifierType.VOICE_DSCP;
    /**
     * The key holds only the device serial string, so all DSCP events from one device share one
     * alert. Returns null for events of another type or without a payload.
     */
    private final Extractor<AlertingEvent<VoiceDscpEvent>, AlertKey> eventKeyExtractor = Extractor.forFunction(
        event -> {
            if (event.getType() == type) {
                final VoiceDscpEvent payload = event.getPayload();
                if (payload != null) {
                    return new AlertKeyBuilder(type).with(payload.getDeviceSerial().getSerialString())
                        .build();
                }
            }
            return null;
        });


    @Override
    public AlertIdentifierType getAlertType() {
        return type;
    }


    @Override
    public Extractor<AlertingEvent<VoiceDscpEvent>, AlertKey> getEventKeyExtractor() {
        return eventKeyExtractor;
    }


    @Override
    public AlertDto<VoiceDscpEvent> createAlert(final UUID id, final AlertingEvent<VoiceDscpEvent> event) {
        ValidationUtils.checkAllNull(id, event);
        // Events of another type, events without a payload, and events whose DSCP is EF all fall
        // through to the null return, meaning no alert is created.
        if (event.getType() == type) {
            final VoiceDscpEvent voiceDscpEvent = event.getPayload();
            if (voiceDscpEvent != null) {
                final boolean isNonEFDscpPackets = !voiceDscpEvent.getDscp()
                    .equals(DSCP_EF);

                if (isNonEFDscpPackets) {
                    // The key passes the same type and payload checks already made here, so it is
                    // non-null at this point.
                    final AlertKey key = eventKeyExtractor.extract(event);
                    return AlertDto.createNewAlert(id, getAlertType(), key, event);
                }
            }
        }

        return null;
    }


    @Override
    public AlertDto<VoiceDscpEvent> updateAlert(final AlertDto<VoiceDscpEvent> existingAlert,
                                                final AlertingEvent<VoiceDscpEvent> event) {
        ValidationUtils.checkAllNull(existingAlert, event);
        if (event.getType() == type) {
            final VoiceDscpEvent newVoiceDscpEvent = event.getPayload();
            final VoiceDscpEvent existingAlertPayload = existingAlert.getLatestEvent().getPayload();

            final Dscp newPayloadDscp = newVoiceDscpEvent.getDscp();
            final Dscp existingPayloadDscp = existingAlertPayload.getDscp();
            // EF to non-EF keeps the current state and only records the new event as the latest.
            if (existingPayloadDscp.equals(DSCP_EF) && !newPayloadDscp.equals(DSCP_EF)) {
                return AlertDto.createUpdatedAlert(existingAlert, event, existingAlert.getState());
            }

            // Non-EF to EF clears the alert; for example, a latest stored DSCP of 0 followed by a
            // new event with DSCP 46 yields INACTIVE_CLEARED.
            if (!existingPayloadDscp.equals(DSCP_EF) && newPayloadDscp.equals(DSCP_EF)) {
                return AlertDto.createUpdatedAlert(existingAlert, event, AlertInternalState.INACTIVE_CLEARED);
            }
        }

        // Both EF, both non-EF, or an event of another type: the state is kept and the event is
        // still stored as the latest.
        return AlertDto.createUpdatedAlert(existingAlert, event, existingAlert.getState());
    }

}
