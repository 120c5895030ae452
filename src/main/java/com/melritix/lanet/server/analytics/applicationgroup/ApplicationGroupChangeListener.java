/*
 * Turns monitoring callbacks about application groups into lists of protobuf change messages and
 * passes each list, in one call, to the consumer given at construction. Groups that start being
 * monitored become CREATION changes and updated groups become UPDATE changes, both built from the
 * full group values. Groups that stop being monitored become REMOVAL changes built from their UUID
 * keys alone.
 */
package com.melritix.lanet.server.analytics.applicationgroup;

import com.melritix.analytics_api.application_group_manager.v1.ApplicationGroupChange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.analytics.monitors.AnalyticsMonitoringListener;
import com.melritix.lanet.server.core.applications.ApplicationGroup;
import com.melritix.protobuf.event.v1.ChangeType;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class ApplicationGroupChangeListener implements AnalyticsMonitoringListener<UUID, ApplicationGroup> {
    /**
     * Receives exactly one list per callback; an empty map still produces a call with an empty
     * list.
     */
    private final Consumer<List<ApplicationGroupChange>> appGroupChangeConsumer;

    public ApplicationGroupChangeListener(Consumer<List<ApplicationGroupChange>> appGroupChangeConsumer) {
        ValidationUtils.checkNull(appGroupChangeConsumer);
        this.appGroupChangeConsumer = appGroupChangeConsumer;
    }

    @Override
    public void startedMonitoring(Map<UUID, ApplicationGroup> settingsMap) {
        ValidationUtils.checkNull(settingsMap);
        List<ApplicationGroupChange> changes = settingsMap.values().stream()
                .map(appGroup -> ApplicationGroupGrpcUtils.createApplicationGroupChange(appGroup, ChangeType.CREATION))
                .collect(Collectors.toList());
        appGroupChangeConsumer.accept(changes);
    }

    @Override
    public void stoppedMonitoring(Map<UUID, ApplicationGroup> settingsMap) {
        ValidationUtils.checkNull(settingsMap);
        // Only the keys are used because a removal message carries nothing but the group ID.
        List<ApplicationGroupChange> changes = settingsMap.keySet().stream()
                .map(ApplicationGroupGrpcUtils::createApplicationGroupRemovalChange)
                .collect(Collectors.toList());
        appGroupChangeConsumer.accept(changes);
    }

    @Override
    public void monitoredSettingsUpdated(Map<UUID, ApplicationGroup> settingsMap) {
        ValidationUtils.checkNull(settingsMap);
        // Same mapping as startedMonitoring except for the change type, so the receiver gets the
        // whole group again rather than a delta.
        List<ApplicationGroupChange> changes = settingsMap.values().stream()
                .map(appGroup -> ApplicationGroupGrpcUtils.createApplicationGroupChange(appGroup, ChangeType.UPDATE))
                .collect(Collectors.toList());
        appGroupChangeConsumer.accept(changes);
    }
}
