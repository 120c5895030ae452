/*
 * Turns one batch of SD-WAN alarm records into alerting events for a single alarm type. The
 * constructor wraps a ViptelaAlarmAlertProcessor in an asynchronous time-over-threshold processor,
 * and forwardEvent passes events to it. process skips records whose rule name differs from the
 * configured type and emits one event per remaining record. It then handles the ids each record
 * lists as cleared: it clears matching active alerts in storage, or emits an inactive copy of a
 * record from the same batch. Severity strings are mapped to alert labels, with WARNING as the
 * fallback.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.MongoAlertingStorageAndStatusManager;
import com.melritix.lanet.server.core.alerts2.processors.ViptelaAlarmAlertProcessor;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.viptela.alarm.SdwanAlarmType;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAlarmModel;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ViptelaAlarmEventGenerator extends AbstractSingleEventGenerator<List<ViptelaApiAlarmModel>, ViptelaAlarmPayload> {

    private static final AlertIdentifierType IDENTIFIER_TYPE = AlertIdentifierType.SDWAN_ALARM;
    /**
     * Keys are upper case because lookups upper-case the incoming severity; MINOR, MEDIUM and
     * MAJOR all collapse to WARNING.
     */
    private static final Map<String, DefaultAlertLabel> VIPTELA_TO_LIVENX_SEVERITY_MAP = CollectionUtils.toImmutableMap(
            new ImmutablePair<>("INFO", DefaultAlertLabel.INFO),
            new ImmutablePair<>("MINOR", DefaultAlertLabel.WARNING),
            new ImmutablePair<>("MEDIUM", DefaultAlertLabel.WARNING),
            new ImmutablePair<>("MAJOR", DefaultAlertLabel.WARNING),
            new ImmutablePair<>("CRITICAL", DefaultAlertLabel.CRITICAL)
    );
    private static final DefaultAlertLabel DEFAULT_SEVERITY = DefaultAlertLabel.WARNING;

    private final SdwanAlarmType alarmType;
    private final MongoAlertingStorageAndStatusManager alertingStorageManager;


    public ViptelaAlarmEventGenerator(UUID identifierId, SdwanAlarmType alarmType, Integer timeOverMinutes, ApplicationNameExtractionService applicationNameExtractionService, MongoAlertingStorageAndStatusManager alertingStorageManager) {
        super(identifierId, AlertSourceType.SDWAN_ALARM, IDENTIFIER_TYPE,
                AsynchronousTimeOverThresholdProcessor.makeAsynchronousTimeOverThresholdProcessor(new ViptelaAlarmAlertProcessor(), timeOverMinutes, applicationNameExtractionService));
        this.alarmType = alarmType;
        this.alertingStorageManager = alertingStorageManager;
    }

    @Override
    public void process(List<ViptelaApiAlarmModel> alarmApiData) {
        ValidationUtils.checkNull(alarmApiData);

        Map<String, ViptelaApiAlarmModel> alarmDataMap = new HashMap<>();
        // Active alerts are read once per batch and keyed by the string form of their id, so they
        // can be matched against cleared-event ids. Collectors.toMap throws if two active alerts
        // share an id.
        Map<String, AlertDto<?>> activeSDWANAlertMap = alertingStorageManager
                .getActiveAlerts(Collections.singleton(AlertIdentifierType.SDWAN_ALARM)).stream()
                .collect(Collectors.toMap(alert -> alert.getId().toString(), Function.identity()));

        for (ViptelaApiAlarmModel data : alarmApiData) {
            // The comparison ignores case, so a record whose display name differs from the type
            // key only in case is still processed.
            if (!this.alarmType.getKey().equalsIgnoreCase(data.getRuleNameDisplay())) {
                continue;
            }
            ViptelaAlarmPayload payload = new ViptelaAlarmPayload(data);

            // The event time comes from the record's entry time in epoch milliseconds. Without
            // one, the time of processing is used instead.
            AlertingEvent<ViptelaAlarmPayload> alertingEvent = new AlertingEventImpl<>(IDENTIFIER_TYPE, getIdentifierId(),
                    getLiveNxSeverityForViptelaSeverity(payload.getSeverity()), payload,
                    payload.getEntryTime() != null ?
                            Instant.ofEpochMilli(payload.getEntryTime()) :
                            Instant.now());
            forwardEvent(alertingEvent);
            // The record is stored by its uuid before its own cleared list is read, so later
            // records in the batch, or this record itself, can clear it without a stored alert.
            alarmDataMap.put(payload.getUuid(), data);

            List<String> clearingEvents = payload.getClearedEvents();

            if (clearingEvents != null) {
                clearingEvents.forEach(alertId -> {
                    // process clearing event
                    if (activeSDWANAlertMap.containsKey(alertId)) {
                        AlertDto<?> clearedAlert = alertingStorageManager.clearAlert(activeSDWANAlertMap.get(alertId));
                        if (clearedAlert != null) {
                            forwardEvent((AlertingEvent<ViptelaAlarmPayload>) clearedAlert.getLatestEvent());
                        }
                    } else if (alarmDataMap.get(alertId) != null) {
                        // process fake clearing
                        ViptelaApiAlarmModel alarmData = alarmDataMap.get(alertId);
                        // This changes the same record object that is held in the caller's list,
                        // and it is stored in the map; an inactive payload is then rebuilt from it
                        // and forwarded with its original severity and entry time.
                        alarmData.setActive(false);
                        ViptelaAlarmPayload alarmPayload = new ViptelaAlarmPayload(alarmData);
                        AlertingEvent<ViptelaAlarmPayload> updatedEvent = new AlertingEventImpl<>(IDENTIFIER_TYPE, getIdentifierId(),
                                getLiveNxSeverityForViptelaSeverity(alarmPayload.getSeverity()), alarmPayload,
                                alarmPayload.getEntryTime() != null ? Instant.ofEpochMilli(alarmPayload.getEntryTime()) : Instant.now());
                        forwardEvent(updatedEvent);
                    }
                });
            }
        }
    }

    /**
     * For example, "critical" is upper-cased to CRITICAL, while null and unknown values such as
     * "SEVERE" fall back to WARNING.
     */
    private static DefaultAlertLabel getLiveNxSeverityForViptelaSeverity(String viptelaSeverity) {
        if (viptelaSeverity == null) {
            return DEFAULT_SEVERITY;
        }
        return VIPTELA_TO_LIVENX_SEVERITY_MAP.getOrDefault(viptelaSeverity.toUpperCase(), DEFAULT_SEVERITY);
    }
}
