/*
 * Keeps SD-WAN alarm alert settings in line with the set of SdwanAlarmType values and feeds the
 * enabled ones to the Viptela alarms manager. On construction it reads the registration manager's
 * current configuration, replaces any parent-level SDWAN_ALARM identifier (the one with a null
 * name) by one identifier per alarm type, and stores the rebuilt configuration when the rebuild
 * yields one. It also registers updateConfiguration as a listener, so each configuration the
 * manager delivers recomputes the selected alarm types. The listener is added before the initial
 * setConfiguration call, and shutdown removes it again.
 */
package com.melritix.lanet.server.core.alerts2.sdwanAlarms;

import com.google.common.base.Functions;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.ServerAlertingRegistrationManager;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfig;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;
import com.melritix.lanet.server.core.alerts2.couriers.email.EmailCourierOptions;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.persistence.AlertingConfigurationImpl;
import com.melritix.lanet.server.viptela.alarm.SdwanAlarmType;
import com.melritix.lanet.server.viptela.alarm.ViptelaAlarmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SdwanAlarmsAlertSynchronizer {

    private final ViptelaAlarmsManager viptelaAlarmsManager;
    private ServerAlertingRegistrationManager serverAlertingRegistrationManager;


    public SdwanAlarmsAlertSynchronizer(final ViptelaAlarmsManager viptelaAlarmsManager,
                                        final ServerAlertingRegistrationManager serverAlertingRegistrationManager) {
        ValidationUtils.checkNull(viptelaAlarmsManager);
        ValidationUtils.checkNull(serverAlertingRegistrationManager);

        this.viptelaAlarmsManager = viptelaAlarmsManager;
        this.serverAlertingRegistrationManager = serverAlertingRegistrationManager;
        // Registered before the migrated configuration is stored below, so if setConfiguration
        // notifies listeners, the alarm manager receives the migrated selection at once.
        this.serverAlertingRegistrationManager.addListener(this::updateConfiguration);

        // A null result means nothing had to change and the stored configuration is left
        // untouched.
        final AlertingConfigurationImpl alertingConfiguration = updateWithSdwanAlarms();
        if (alertingConfiguration != null) {
            this.serverAlertingRegistrationManager.setConfiguration(alertingConfiguration);
        }
    }


    /**
     * Builds a new configuration from the current one without mutating it; the caller decides
     * whether to store the result.
     */
    public AlertingConfigurationImpl updateWithSdwanAlarms() {
        final AlertingConfigurationImpl fullConfiguration = this.serverAlertingRegistrationManager.getConfiguration();
        // Existing SD-WAN identifiers indexed by name; if two share a name the first one wins. The
        // parent-level identifier is stored under a null name key.
        final Map<String, AlertIdentifierConfig> existingSdwanAlarmTypeToIdentifierConfigs = fullConfiguration
            .getIdentifiers()
            .stream()
            .filter(alertIdentifierConfig ->
                        AlertIdentifierType.SDWAN_ALARM.equals(alertIdentifierConfig.getAlertIdentifierType()))
            .collect(Collectors.toMap(AlertIdentifierConfig::getName, Functions.identity(), (o, n) -> o));

        // Courier lookup by id; duplicate ids would make toMap throw IllegalStateException since
        // no merge function is given.
        final Map<UUID, AlertCourierConfig> existingCouriers = fullConfiguration
            .getCouriers()
            .stream()
            .collect(Collectors.toMap(AlertCourierConfig::getId, Function.identity()));

        boolean shouldEnableSdwanAlarms = false;
        final List<UUID> parentAlertCourierUuids = new ArrayList<>();
        final List<AlertIdentifierConfig> alertIdentifierConfigsToAdd = new ArrayList<>();
        final List<AlertCourierConfig> alertCourierConfigsToAdd = new ArrayList<>();
        final List<AlertIdentifierConfig> alertIdentifierConfigsToRemove = new ArrayList<>();

        // Removing the parent-level identifier both retires it and hands its enabled flag and
        // courier ids down to every per-type identifier created below.
        AlertIdentifierConfig parentLevelSdwanAlertConfig = existingSdwanAlarmTypeToIdentifierConfigs.remove(null);
        if (parentLevelSdwanAlertConfig != null) {
            alertIdentifierConfigsToRemove.add(parentLevelSdwanAlertConfig);
            shouldEnableSdwanAlarms = parentLevelSdwanAlertConfig.isEnabled();
            parentAlertCourierUuids.addAll(parentLevelSdwanAlertConfig.getAlertCourierIds());
        }

        final List<AlertCourierConfig> parentLevelSdwanAlertCourierConfig = new ArrayList<>();
        // Courier ids with no matching courier config are silently dropped.
        for (final UUID id : parentAlertCourierUuids) {
            final AlertCourierConfig alertCourierConfig = existingCouriers.get(id);
            if (alertCourierConfig != null) {
                parentLevelSdwanAlertCourierConfig.add(alertCourierConfig);
            }
        }

        // Spans all alarm types, not one: only the first new identifier reuses an inherited
        // PagerDuty email courier; each later one gets a copy under a fresh UUID. Example: parent
        // couriers P (PagerDuty email) and C (other), three new types give P and C, then P' and C,
        // then P'' and C, so C is shared and P is not.
        boolean first = true;
        for (final SdwanAlarmType sdwanAlarmType : SdwanAlarmType.values()) {
            // Per-type identifiers are matched by a name equal to the type's value; the remove
            // leaves later lookups for other types unaffected.
            final AlertIdentifierConfig existingAlertIdentifierConfig =
                existingSdwanAlarmTypeToIdentifierConfigs.remove(sdwanAlarmType.getValue());

            if (existingAlertIdentifierConfig == null) {
                final List<UUID> courierUuids = new ArrayList<>();

                for (final AlertCourierConfig alertCourierConfig : parentLevelSdwanAlertCourierConfig) {
                    if (AlertCourierType.PAGER_DUTY_EMAIL.equals(alertCourierConfig.getType())) {
                        if (first) {
                            courierUuids.add(alertCourierConfig.getId());
                            first = false;
                        }
                        else {
                            final UUID courierUuid = UUID.randomUUID();
                            courierUuids.add(courierUuid);
                            final AlertCourierConfig newAlertCourierConfig = new AlertCourierConfig(courierUuid,
                                                                                                    alertCourierConfig
                                                                                                        .getType(),
                                                                                                    alertCourierConfig
                                                                                                        .getCourierOptions(),
                                                                                                    alertCourierConfig
                                                                                                        .isEnabled());
                            alertCourierConfigsToAdd.add(newAlertCourierConfig);
                        }
                    }
                    else {
                        courierUuids.add(alertCourierConfig.getId());
                    }
                }

                // With nothing inherited, each new identifier gets its own disabled PagerDuty
                // email courier with an empty recipient list, so no identifier is left without a
                // courier.
                if (courierUuids.isEmpty()) {
                    final UUID courierUuid = UUID.randomUUID();
                    courierUuids.add(courierUuid);

                    final AlertCourierConfig sdwanAlarmEmailCourierConfig = new AlertCourierConfig(courierUuid,
                                                                                                   AlertCourierType.PAGER_DUTY_EMAIL,
                                                                                                   new EmailCourierOptions(
                                                                                                       Collections
                                                                                                           .emptyList()),
                                                                                                   false);
                    alertCourierConfigsToAdd.add(sdwanAlarmEmailCourierConfig);
                }

                // New identifier with a random id, the alarm type's value as name, a single INFO
                // threshold, the parent's enabled flag, the default instance rank and the alarm
                // type attached.
                final AlertIdentifierConfig sdwanAlarmIdentifierConfig = new AlertIdentifierConfig(UUID.randomUUID(),
                                                                                                   sdwanAlarmType
                                                                                                       .getValue(),
                                                                                                   AlertIdentifierType.SDWAN_ALARM,
                                                                                                   Collections
                                                                                                       .singletonList(
                                                                                                           new LabeledAlertThreshold<>(
                                                                                                               null,
                                                                                                               null,
                                                                                                               DefaultAlertLabel.INFO,
                                                                                                               null,
                                                                                                               null)),
                                                                                                   courierUuids,
                                                                                                   shouldEnableSdwanAlarms,
                                                                                                   true,
                                                                                                   AlertIdentifierConfig.DEFAULT_INSTANCE_RANK,
                                                                                                   "Default Instance",
                                                                                                   null, null,
                                                                                                   sdwanAlarmType,
                                                                                                   null, null, null);
                alertIdentifierConfigsToAdd.add(sdwanAlarmIdentifierConfig);
            }
            else {
                // An already present identifier is swapped for a copy carrying the alarm type; the
                // old instance is removed from the list later by equals.
                final AlertIdentifierConfig sdwanAlarmIdentifierConfig = existingAlertIdentifierConfig
                    .withSdwanAlarmType(sdwanAlarmType);
                alertIdentifierConfigsToRemove.add(existingAlertIdentifierConfig);
                alertIdentifierConfigsToAdd.add(sdwanAlarmIdentifierConfig);
            }
        }

        // Both branches above add an identifier for every alarm type, so this null return is
        // reached only when SdwanAlarmType declares no values.
        if (alertIdentifierConfigsToRemove.isEmpty() && alertIdentifierConfigsToAdd
            .isEmpty() && alertCourierConfigsToAdd.isEmpty()) {
            return null;
        }

        // Copies so the fetched configuration's lists stay unchanged; couriers are only appended,
        // never removed, and the last updated version is carried over as is.
        final List<AlertIdentifierConfig> identifiers = new ArrayList<>(fullConfiguration.getIdentifiers());
        identifiers.removeAll(alertIdentifierConfigsToRemove);
        identifiers.addAll(alertIdentifierConfigsToAdd);
        final List<AlertCourierConfig> couriers = new ArrayList<>(fullConfiguration.getCouriers());
        couriers.addAll(alertCourierConfigsToAdd);
        return new AlertingConfigurationImpl(identifiers, couriers, fullConfiguration.getLastUpdatedVersion());
    }


    /**
     * Collects the alarm types of enabled identifiers whose alarm type is non-null; the set
     * collapses duplicates, and an empty set is passed on as is.
     */
    private void updateConfiguration(final AlertingConfigurationImpl configuration) {
        final Set<SdwanAlarmType> sdwanAlarmTypes = configuration.getIdentifiers()
            .stream()
            .filter(alertIdentifierConfig -> {
                return alertIdentifierConfig.isEnabled() && alertIdentifierConfig.getSdwanAlarmType() != null;
            })
            .map(AlertIdentifierConfig::getSdwanAlarmType)
            .collect(Collectors.toSet());
        this.viptelaAlarmsManager.setSelectedSdwanAlarmTypes(sdwanAlarmTypes);
    }


    public void shutdown() {
        this.serverAlertingRegistrationManager.removeListener(this::updateConfiguration);
    }

}
