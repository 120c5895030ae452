/*
 * Keeps the alerting configuration in step with the custom OID polling configuration, so that each
 * configured OID has one alert identifier of type CUSTOM_OID and identifiers for OIDs no longer
 * configured are dropped. The constructor syncs once from the current polling configuration and
 * then registers a listener, so every later change runs through the same path. Each change is
 * handed to a serial executor, whose task builds a new configuration with createConfiguration and
 * pushes it to the registration manager. shutdown detaches the listener and then stops the
 * executor.
 */
package com.melritix.lanet.server.core.alerts2.customoid;

import com.google.common.base.Functions;
import com.melritix.commons.concurrent.SkipToLastSerialExecutor;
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
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfiguration;
import com.melritix.lanet.server.poller.poller.custom.ServerCustomOidPollingConfigurationManager;
import com.melritix.lanet.server.poller.poller.custom.SingleOidConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class CustomOidConfigurationAlertSynchronizer {
    public static final DefaultAlertLabel DEFAULT_SEVERITY = DefaultAlertLabel.INFO;
    public static final int DEFAULT_TIME_OVER_MINUTES = 0;
    public static final int DEFAULT_THRESHOLD_VALUE = 100;
    /**
     * Used as the sole threshold of every newly created identifier and merged into the thresholds
     * of existing ones on each sync. It is built from the constants above: severity INFO, value
     * 100, time over 0 minutes.
     */
    public static final LabeledAlertThreshold<Integer> DEFAULT_THRESHOLD = new LabeledAlertThreshold<>(null, null, DEFAULT_SEVERITY, DEFAULT_THRESHOLD_VALUE, DEFAULT_TIME_OVER_MINUTES);

    private final ServerCustomOidPollingConfigurationManager customOidPollingConfigurationManager;
    private final ServerAlertingRegistrationManager serverAlertingRegistrationManager;
    /**
     * Every sync task goes through this one executor, and shutdown stops it.
     */
    private final SkipToLastSerialExecutor skipToLastSerialExecutor = new SkipToLastSerialExecutor("CustomOidConfigurationAlertSynchronizer-Executor");
    /**
     * Held in a field so that shutdown removes the same object that was added; a second evaluation
     * of this::handleOidConfigurationChange need not produce an equal object.
     */
    private final ServerCustomOidPollingConfigurationManager.CustomOidPollingConfigurationListener customOidPollingConfigurationListener;

    public CustomOidConfigurationAlertSynchronizer(ServerCustomOidPollingConfigurationManager customOidPollingConfigurationManager, ServerAlertingRegistrationManager serverAlertingRegistrationManager) {
        ValidationUtils.checkNull(customOidPollingConfigurationManager);
        ValidationUtils.checkNull(serverAlertingRegistrationManager);

        this.customOidPollingConfigurationManager = customOidPollingConfigurationManager;
        this.serverAlertingRegistrationManager = serverAlertingRegistrationManager;

        // The initial sync is only submitted to the executor, so it may still be pending when the
        // constructor returns.
        this.handleOidConfigurationChange(this.customOidPollingConfigurationManager.getConfiguration());

        this.customOidPollingConfigurationListener = this::handleOidConfigurationChange;
        this.customOidPollingConfigurationManager.addListener(this.customOidPollingConfigurationListener);
    }

    public void shutdown() {
        // The listener is removed before the executor is stopped, so no new task is submitted to
        // an executor that has already shut down.
        customOidPollingConfigurationManager.removeListener(customOidPollingConfigurationListener);
        skipToLastSerialExecutor.shutdown();
    }

    /**
     * The method is synchronized, which serialises submissions, while the sync itself runs later
     * on the executor with the captured configuration.
     */
    private synchronized void handleOidConfigurationChange(CustomOidPollingConfiguration configuration) {
        skipToLastSerialExecutor.execute(
                () -> {
                    AlertingConfigurationImpl alertingConfiguration = createConfiguration(configuration);
                    // A null result only comes from a null polling configuration, and in that case
                    // the alerting configuration is left as it is.
                    if (alertingConfiguration != null) {
                        serverAlertingRegistrationManager.setConfiguration(alertingConfiguration);
                    }
                }
        );
    }

    /**
     * Reads the current alerting configuration and builds a new one from copied identifier and
     * courier lists; the fetched configuration is only read. A null input returns null.
     */
    public AlertingConfigurationImpl createConfiguration(CustomOidPollingConfiguration configuration) {
        if (configuration != null) {
            List<SingleOidConfiguration> oidConfigurationList = configuration.getOidConfigurationList();

            AlertingConfigurationImpl fullConfiguration = serverAlertingRegistrationManager.getConfiguration();

            // Collectors.toMap throws IllegalStateException on a duplicate key, so two CUSTOM_OID
            // identifiers with the same custom OID id make the sync fail.
            Map<UUID, AlertIdentifierConfig> existingOidIdToIdentifierConfigs = fullConfiguration.getIdentifiers().stream()
                    .filter(alertIdentifierConfig -> alertIdentifierConfig.getAlertIdentifierType().equals(AlertIdentifierType.CUSTOM_OID))
                    .collect(Collectors.toMap(AlertIdentifierConfig::getCustomOidId, Functions.identity()));

            // Courier configs are indexed by id so the ones chosen for deletion can be fetched
            // later; duplicate ids throw here as well.
            Map<UUID, AlertCourierConfig> uuidAlertCourierConfigMap = fullConfiguration.getCouriers().stream()
                    .collect(Collectors.toMap(AlertCourierConfig::getId, Functions.identity()));

            List<AlertIdentifierConfig> alertIdentifierConfigsToAdd = new ArrayList<>();
            List<AlertIdentifierConfig> alertIdentifierConfigsToRemove = new ArrayList<>();
            List<AlertCourierConfig> newAlertCourierConfigs = new ArrayList<>();

            // Holds every OID id that is still configured; it is later subtracted from the
            // existing ids to find stale identifiers.
            Set<UUID> configuredCustomOidIds = new HashSet<>();

            for (SingleOidConfiguration singleOidConfiguration : oidConfigurationList) {
                configuredCustomOidIds.add(singleOidConfiguration.getId());
                AlertIdentifierConfig existingAlertIdentifierConfig = existingOidIdToIdentifierConfigs.get(singleOidConfiguration.getId());

                // For a new OID the courier UUID is generated first, because the identifier must
                // reference it. The new courier is a PAGER_DUTY_EMAIL courier with an empty
                // recipient list.
                if (existingAlertIdentifierConfig == null) {
                    UUID courierUuid = UUID.randomUUID();
                    AlertIdentifierConfig oidIdentifierConfig = new AlertIdentifierConfig(UUID.randomUUID(),
                            generateAlertName(singleOidConfiguration),
                            AlertIdentifierType.CUSTOM_OID,
                            Collections.singletonList(DEFAULT_THRESHOLD),
                            Collections.singletonList(courierUuid),
                            false,
                            true,
                            AlertIdentifierConfig.DEFAULT_INSTANCE_RANK,
                            "Default Instance",
                            null,
                            singleOidConfiguration.getId(),
                            null,
                            null,
                            null,
                            null);
                    AlertCourierConfig oidEmailCourierConfig = new AlertCourierConfig(courierUuid,
                            AlertCourierType.PAGER_DUTY_EMAIL,
                            new EmailCourierOptions(Collections.emptyList()),
                            false);

                    alertIdentifierConfigsToAdd.add(oidIdentifierConfig);
                    newAlertCourierConfigs.add(oidEmailCourierConfig);
                } else {
                    // For an existing OID the name is regenerated from the current OID name and
                    // DEFAULT_THRESHOLD is merged into each threshold; the other fields carry
                    // over. The old identifier is replaced by remove-then-add, so it moves to the
                    // end of the list.
                    AlertIdentifierConfig updatedAlertIdentifierConfig = existingAlertIdentifierConfig
                            .withName(generateAlertName(singleOidConfiguration))
                            .withThreshold(existingAlertIdentifierConfig.getThresholds().stream()
                                    .map(threshold -> threshold.mergeKeepingExisting(DEFAULT_THRESHOLD))
                                    .collect(Collectors.toList()));

                    alertIdentifierConfigsToRemove.add(existingAlertIdentifierConfig);
                    alertIdentifierConfigsToAdd.add(updatedAlertIdentifierConfig);
                }
            }

            // Stale ids are the existing ids minus the configured ones. For example, existing {A,
            // B} and configured {B, C} give {A}; in the same sync B is updated and C gets a new
            // identifier.
            Set<UUID> customOidIdsToRemove = new HashSet<>(existingOidIdToIdentifierConfigs.keySet());
            customOidIdsToRemove.removeAll(configuredCustomOidIds);
            List<AlertCourierConfig> alertCourierConfigsToRemove = new ArrayList<>();
            if (!customOidIdsToRemove.isEmpty()) {
                // Counts references to each courier across all identifiers, not only the custom
                // OID ones.
                Map<UUID, Integer> courierIdToCount = new HashMap<>();
                for (AlertIdentifierConfig alertIdentifierConfig : fullConfiguration.getIdentifiers()) {
                    for (UUID courierId : alertIdentifierConfig.getAlertCourierIds()) {
                        courierIdToCount.compute(courierId, (key, count) -> count == null ? 1 : count + 1);
                    }
                }

                // Only PAGER_DUTY_EMAIL couriers referenced by at most one identifier can be
                // deleted, so a courier shared with another alert survives. A count of zero also
                // qualifies.
                Set<UUID> allSingleReferenceEmailCourierIds = uuidAlertCourierConfigMap.values().stream()
                        .filter(alertCourierConfig -> alertCourierConfig.getType().equals(AlertCourierType.PAGER_DUTY_EMAIL)
                                && courierIdToCount.getOrDefault(alertCourierConfig.getId(), 0) <= 1)
                        .map(AlertCourierConfig::getId)
                        .collect(Collectors.toSet());

                for (UUID customOidId : customOidIdsToRemove) {
                    AlertIdentifierConfig alertIdentifierConfig = existingOidIdToIdentifierConfigs.get(customOidId);
                    if (alertIdentifierConfig != null) {
                        alertIdentifierConfigsToRemove.add(alertIdentifierConfig);
                        List<UUID> alertCourierIds = alertIdentifierConfig.getAlertCourierIds();
                        for (UUID alertCourierId : alertCourierIds) {
                            if (allSingleReferenceEmailCourierIds.contains(alertCourierId)) {
                                AlertCourierConfig alertCourierConfig = uuidAlertCourierConfigMap.get(alertCourierId);
                                if (alertCourierConfig != null) {
                                    alertCourierConfigsToRemove.add(alertCourierConfig);
                                }
                            }
                        }
                    }
                }
            }

            // removeAll matches by equals, so removing before adding keeps an updated identifier
            // that equals its old version; in the reverse order it would be removed as well.
            List<AlertIdentifierConfig> identifiers = new ArrayList<>(fullConfiguration.getIdentifiers());
            identifiers.removeAll(alertIdentifierConfigsToRemove);
            identifiers.addAll(alertIdentifierConfigsToAdd);

            // New couriers have fresh random ids, so adding them before the removal cannot make
            // the removal drop them.
            List<AlertCourierConfig> couriers = new ArrayList<>(fullConfiguration.getCouriers());
            couriers.addAll(newAlertCourierConfigs);
            couriers.removeAll(alertCourierConfigsToRemove);

            // lastUpdatedVersion is copied unchanged from the configuration that was read.
            return new AlertingConfigurationImpl(identifiers, couriers, fullConfiguration.getLastUpdatedVersion());
        }

        return null;
    }

    /**
     * Builds the alert name from a fixed prefix; for example, an OID named ifInOctets gives
     * "Custom OID - ifInOctets". A null configuration is rejected by checkNull.
     */
    private static String generateAlertName(SingleOidConfiguration singleOidConfiguration) {
        ValidationUtils.checkNull(singleOidConfiguration);
        return "Custom OID - " + singleOidConfiguration.getName();
    }
}
