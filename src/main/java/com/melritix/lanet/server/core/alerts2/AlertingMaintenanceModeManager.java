package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.filters.AcceptAllExcludingFilter;
import com.melritix.commons.filters.AcceptAllFilter;
import com.melritix.commons.filters.Filter;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.server.core.alerts2.identifiers.DeviceEventPayload;
import com.melritix.lanet.server.core.alerts2.identifiers.InterfaceEventPayload;
import com.melritix.lanet.server.core.maintenancemode.MaintenanceModeDefinition;
import com.melritix.lanet.server.core.maintenancemode.MaintenanceModeManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

/**
 * A class for managing maintenance mode entries for the alerting system. This class reacts to new
 * maintenance mode entries and clears alerts related to the same. This class operates in
 * conjunction with {@link AlertingStorageAndStatusManager}, which is why it is inside the alerting
 * package, instead of inside the general maintenance mode package.
 */
@ThreadSafe
public class AlertingMaintenanceModeManager {
    private final InternalMaintenanceModeListener internalMaintenanceModeListener = new InternalMaintenanceModeListener();
    private final MaintenanceModeManager maintenanceModeManager;
    private final AlertingStorageAndStatusManager alertingStorageAndStatusManager;
    /**
     * CopyOnWriteArrayList lets notifyCallbacks iterate while other threads add or remove
     * callbacks, without locking.
     */
    private final List<Consumer<AlertDto<?>>> alertModifiedCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that a filter replaced on the listener's thread is seen by getEventFilter
     * callers. It accepts every event until a maintenance mode is set.
     */
    private volatile Filter<AlertingEvent<?>> eventFilter = new AcceptAllFilter<>();

    /**
     * Constructor
     *
     * @param maintenanceModeManager        The maintenance mode manager
     * @param alertingStorageAndStatusManager The storage and status manager for alerts
     */
    public AlertingMaintenanceModeManager(MaintenanceModeManager maintenanceModeManager,
                                          AlertingStorageAndStatusManager alertingStorageAndStatusManager) {
        ValidationUtils.checkAllNull(maintenanceModeManager, alertingStorageAndStatusManager);

        this.maintenanceModeManager = maintenanceModeManager;
        // Registered here and removed in shutdown.
        this.maintenanceModeManager.addMaintenanceModeChangeListener(internalMaintenanceModeListener);
        this.alertingStorageAndStatusManager = alertingStorageAndStatusManager;
    }

    /**
     * Add a {@link Consumer} that will be called on alerts that have had their user status changed
     *
     * @param callback The callback to add
     * @throws NullPointerException if callback is null
     */
    public void addAlertModifiedCallback(Consumer<AlertDto<?>> callback) {
        ValidationUtils.checkNull(callback);
        alertModifiedCallbacks.add(callback);
    }

    /**
     * Remove a callback from this manager
     *
     * @param callback The callback to remove
     * @throws NullPointerException if callback is null
     */
    public void removeAlertModifiedCallback(Consumer<AlertDto<?>> callback) {
        ValidationUtils.checkNull(callback);
        alertModifiedCallbacks.remove(callback);
    }

    public Filter<AlertingEvent<?>> getEventFilter(){
        return eventFilter;
    }

    /**
     * Shut down the manager. This will de-register itself from the {@link MaintenanceModeManager}
     * and clear all {@link #alertModifiedCallbacks}.
     */
    public void shutdown() {
        this.maintenanceModeManager.removeMaintenanceModeChangeListener(internalMaintenanceModeListener);
        alertModifiedCallbacks.clear();
    }

    private void clearAlertsForDefinition(MaintenanceModeDefinition maintenanceModeDefinition) {
        ValidationUtils.checkNull(maintenanceModeDefinition);

        // An empty definition mutes nothing, so no alert is resolved.
        if (maintenanceModeDefinition.isEmpty()) {
            return;
        }

        // Only alerts not already RESOLVED match, so re-applying a definition does not renotify
        // alerts it already resolved.
        AlertQuery.AlertQueryBuilder alertQuery = AlertQuery.AlertQueryBuilder.builder().withoutUserStatus(AlertUserStatus.RESOLVED);

        if (!maintenanceModeDefinition.getMutedDevices().isEmpty()) {
            alertQuery.addDeviceSerials(maintenanceModeDefinition.getMutedDevices());
        }

        if (!maintenanceModeDefinition.getMutedInterfaces().isEmpty()) {
            // Each muted interface is rebuilt as a FlexFilterEntity from its device serial and
            // interface name, the form the query accepts.
            Set<FlexFilterEntity> interfacesForFilter = maintenanceModeDefinition.getMutedInterfaces().stream()
                    .map(flexFilterEntity -> new FlexFilterEntity(flexFilterEntity.getDeviceSerial(), flexFilterEntity.getInterfaceName()))
                    .collect(ImmutableCollectors.toImmutableSet());
            alertQuery.addInterfaces(interfacesForFilter);
        }

        List<AlertDto<?>> matchedAlerts = this.alertingStorageAndStatusManager.getAlerts(alertQuery.build());
        List<AlertDto<?>> modifiedAlerts = matchedAlerts.stream()
                .map(alert -> alert.withUserStatus(AlertUserStatus.RESOLVED))
                .collect(ImmutableCollectors.toImmutableList());
        // Callbacks run before bulkWrite. A callback that throws stops the remaining callbacks and
        // the write.
        notifyCallbacks(modifiedAlerts);
        this.alertingStorageAndStatusManager.bulkWrite(Collections.emptyList(), modifiedAlerts);
    }

    private void notifyCallbacks(List<AlertDto<?>> updatedAlerts) {
        ValidationUtils.checkNull(updatedAlerts);

        // Each callback receives every alert before the next callback runs.
        for (Consumer<AlertDto<?>> callback : alertModifiedCallbacks) {
            for (AlertDto<?> alertDto : updatedAlerts) {
                callback.accept(alertDto);
            }
        }
    }

    /**
     * Internal listener for new maintenance mode definitions
     */
    private class InternalMaintenanceModeListener implements MaintenanceModeManager.MaintenanceModeChangeListener {

        @Override
        public void onNewMaintenanceModeSet(MaintenanceModeDefinition maintenanceModeDefinition) {
            // The filter is replaced before existing alerts are resolved, so events for muted
            // entities are already rejected while the clearing runs.
            eventFilter = convertDefinitionToFilter(maintenanceModeDefinition);
            clearAlertsForDefinition(maintenanceModeDefinition);
        }

        @Override
        public void onMaintenanceModeCleared() {
            // Only restores accept-all. Alerts resolved when the mode was set stay resolved.
            eventFilter = new AcceptAllFilter<>();
        }

    }

    /**
     * Converts an {@link MaintenanceModeDefinition} to a {@link Filter} that can be used to filter based off
     * of {@link DeviceEventPayload} payloads
     */
    private static Filter<AlertingEvent<?>> convertDefinitionToFilter(MaintenanceModeDefinition maintenanceModeDefinition) {
        ValidationUtils.checkNull(maintenanceModeDefinition);
        if (maintenanceModeDefinition.isEmpty()) {
            return new AcceptAllFilter<>();
        }

        // Both filters accept anything not in their muted set.
        Filter<DeviceSerial> deviceFilter = new AcceptAllExcludingFilter<>(maintenanceModeDefinition.getMutedDevices());
        Filter<InterfaceEntityId> interfaceFilter = new AcceptAllExcludingFilter<>(maintenanceModeDefinition.getMutedInterfaces());

        // Null events, null payloads and payloads without a device pass unchanged.
        return data -> {
            // Only apply this filter to events with device payloads; all other events are accepted
            if (data != null) {
                Object eventPayload = data.getPayload();
                if (eventPayload != null && eventPayload instanceof DeviceEventPayload) {
                    DeviceSerial serial = ((DeviceEventPayload) eventPayload).getDeviceSerial();

                    // An interface payload must pass both filters, so muting a device also rejects
                    // events for all of its interfaces.
                    if (eventPayload instanceof InterfaceEventPayload) {
                        String interfaceName = ((InterfaceEventPayload) eventPayload).getInterfaceName();
                        InterfaceEntityId interfaceEntityId = new InterfaceEntityId(serial, interfaceName);
                        return deviceFilter.accept(serial) && interfaceFilter.accept(interfaceEntityId);
                    }

                    return deviceFilter.accept(serial);
                }
            }

            return true;
        };

    }


}
