/*
 * Brings a stored alerting configuration up to the shipped default. The default configuration is
 * loaded once in the constructor and held for every upgrade. upgradeConfigurationToDefaultVersion
 * first merges identifiers: it keeps old identifiers only for types the defaults know, plus custom
 * OIDs, and merges their settings and thresholds with the matching default. It then merges
 * couriers by id and drops disabled scoped couriers that hold no configuration. Last, the global
 * ServiceNow courier, if present, is split into one new scoped ServiceNow courier per identifier
 * that referenced it, and the old last-updated version is carried into the result unchanged.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierFilterConfig;
import com.melritix.lanet.server.core.alerts2.AlertingNodeConfigUtils;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfig;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfigOptions;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierScope;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;
import com.melritix.lanet.server.core.alerts2.couriers.ServiceNowCourierConfigOptions;
import com.melritix.lanet.server.core.alerts2.couriers.email.EmailCourierOptions;
import com.melritix.lanet.server.core.alerts2.customoid.CustomOidConfigurationAlertSynchronizer;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertingConfigurationUpgrader {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Id of the global ServiceNow courier that upgradeServiceNowCouriers replaces; identifiers
     * refer to it through their courier id lists.
     */
    private static final UUID OLD_SERVICE_NOW_DEFAULT_COURIER_ID = 
            UUID.fromString("07b4836b-af37-4b85-8b43-7962a9e61184");
    /**
     * Defaults loaded once at construction and read by every merge below.
     */
    private final AlertingConfigurationImpl defaultConfiguration;

    public AlertingConfigurationUpgrader(AlertingConfigurationPersistence alertingConfigurationPersistence)
            throws RuntimeException {
        ValidationUtils.checkNull(alertingConfigurationPersistence);
        // A failure to read the defaults is logged and rethrown unchecked, so the constructor
        // fails instead of producing an upgrader without defaults.
        try {
            defaultConfiguration = alertingConfigurationPersistence.getDefaultConfiguration();
        } catch (IOException | JAXBException e) {
            LOGGER.error("Failed to load default alerting config for the AlertingConfigurationUpgrader", e);
            throw new RuntimeException(e);
        }
    }

    public AlertingConfigurationImpl getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public AlertingConfigurationImpl upgradeConfigurationToDefaultVersion(AlertingConfigurationImpl oldConfiguration) {
        ValidationUtils.checkNull(oldConfiguration);

        // Identifiers and couriers are merged independently; neither merge reads the other's
        // result.
        List<AlertIdentifierConfig> mergedIdentifierConfigs = mergeAlertIdentifierConfigs(oldConfiguration);

        List<AlertCourierConfig> mergedCourierConfigs = mergeAlertCourierConfigs(oldConfiguration);

        // The merged lists and the old last-updated version form an interim configuration that the
        // ServiceNow split runs on afterwards. Because of this order, the scoped couriers the
        // split creates, whose option maps are empty, never reach
        // removeUnconfiguredScopedCouriers, whose all-match test is true for an empty map.
        AlertingConfigurationImpl alertingConfiguration = new AlertingConfigurationImpl(
                mergedIdentifierConfigs,
                mergedCourierConfigs,
                oldConfiguration.getLastUpdatedVersion()
        );

        // upgrade old ServiceNow courier configuration design
        alertingConfiguration = upgradeServiceNowCouriers(alertingConfiguration);

        return alertingConfiguration;
    }

    /**
     * Returns the input itself when no courier has the old global id; identifiers that still list
     * that id without such a courier present are left as they are.
     */
    private static AlertingConfigurationImpl upgradeServiceNowCouriers(AlertingConfigurationImpl oldConfiguration) {
        ValidationUtils.checkNull(oldConfiguration);

        List<AlertIdentifierConfig> existingIdentifierConfigs = oldConfiguration.getIdentifiers();
        List<AlertCourierConfig> existingCourierConfigs = oldConfiguration.getCouriers();

        // findAny picks one courier with the old id, and only that one is removed below.
        Optional<AlertCourierConfig> globalServiceNowCourierOptional = existingCourierConfigs.stream()
                .filter(courierConfig -> OLD_SERVICE_NOW_DEFAULT_COURIER_ID.equals(courierConfig.getId()))
                .findAny();

        if (globalServiceNowCourierOptional.isPresent()) {
            // Replace the global ServiceNow courier with one scoped courier per identifier using it
            List<AlertIdentifierConfig> newIdentifierConfigs = new ArrayList<>(existingIdentifierConfigs);
            List<AlertCourierConfig> newCourierConfigs = new ArrayList<>(existingCourierConfigs);

            newCourierConfigs.remove(globalServiceNowCourierOptional.get());

            // Holds the ids of all original couriers, including the removed global one, so a new
            // random id can never reuse it; each created id is added as the loop runs.
            Set<UUID> existingCourierIds = existingCourierConfigs.stream()
                    .map(AlertCourierConfig::getId).collect(Collectors.toSet());

            // Identifiers are gathered into a set, so equal identifier configs are handled once
            // and the loop order, and with it the order of the new couriers, is not fixed.
            Set<AlertIdentifierConfig> identifiersContainServiceNowCourier = existingIdentifierConfigs.stream()
                    .filter(identifierConfig -> identifierConfig.getAlertCourierIds()
                            .contains(OLD_SERVICE_NOW_DEFAULT_COURIER_ID))
                    .collect(Collectors.toSet());

            // Example, with G the old global id: identifier A with ids [G, E] and B with [G]
            // become A [E, S1] and B [S2], with new couriers S1 and S2 appended and G removed.
            for (AlertIdentifierConfig alertIdentifierConfig : identifiersContainServiceNowCourier) {
                AlertCourierConfig scopedServiceNowCourierConfig =
                        createScopedServiceNowCourierConfig(existingCourierIds);

                existingCourierIds.add(scopedServiceNowCourierConfig.getId());
                newCourierConfigs.add(scopedServiceNowCourierConfig);

                // Removing and re-adding moves each rewritten identifier to the end of the
                // identifier list.
                newIdentifierConfigs.remove(alertIdentifierConfig);
                newIdentifierConfigs.add(replaceGlobalServiceNowCourier(
                        alertIdentifierConfig, scopedServiceNowCourierConfig));
            }

            return new AlertingConfigurationImpl(
                    newIdentifierConfigs,
                    newCourierConfigs,
                    oldConfiguration.getLastUpdatedVersion()
            );
        } else {
            return oldConfiguration;
        }
    }

    /**
     * Draws random UUIDs until one is absent from existingCourierIds; the caller adds the returned
     * id to that set before the next call, so ids stay distinct across calls.
     */
    private static AlertCourierConfig createScopedServiceNowCourierConfig(Set<UUID> existingCourierIds) {
        ValidationUtils.checkNull(existingCourierIds);

        UUID newUUID;
        do {
            newUUID = UUID.randomUUID();
        } while (existingCourierIds.contains(newUUID));

        // The new courier is of the ServiceNow type and starts with an empty incident field map.
        return new AlertCourierConfig(
                newUUID,
                AlertCourierType.SERVICE_NOW,
                new ServiceNowCourierConfigOptions(Collections.emptyMap()),
                true
        );
    }

    /**
     * Copies the id list so the input identifier's list is not changed, removes the first
     * occurrence of the old global id and appends the new courier's id; for example, [G, E]
     * becomes [E, S].
     */
    private static AlertIdentifierConfig replaceGlobalServiceNowCourier(AlertIdentifierConfig identifierConfig,
                                                                 AlertCourierConfig newCourierConfig) {
        ValidationUtils.checkNull(identifierConfig);
        ValidationUtils.checkNull(newCourierConfig);

        List<UUID> alertCourierIds = new ArrayList<>(identifierConfig.getAlertCourierIds());

        alertCourierIds.remove(OLD_SERVICE_NOW_DEFAULT_COURIER_ID);
        alertCourierIds.add(newCourierConfig.getId());

        return identifierConfig.withCourierIds(alertCourierIds);
    }

    /**
     * Old couriers come first and win on id clashes; a default courier is appended only when no
     * old courier has its id. Example: old [A, B] and default [B', C], with B' sharing B's id,
     * give [A, B, C] before filtering.
     */
    private List<AlertCourierConfig> mergeAlertCourierConfigs(AlertingConfigurationImpl oldConfiguration) {
        Set<UUID> oldCourierIds = oldConfiguration.getCouriers().stream()
                .map(AlertCourierConfig::getId)
                .collect(Collectors.toSet());

        List<AlertCourierConfig> mergedCourierConfigs = new ArrayList<>(oldConfiguration.getCouriers());

        defaultConfiguration.getCouriers().stream()
                .filter(courierConfig -> !oldCourierIds.contains(courierConfig.getId()))
                .forEach(mergedCourierConfigs::add);

        return removeUnconfiguredScopedCouriers(mergedCourierConfigs);

    }

    private List<AlertCourierConfig> removeUnconfiguredScopedCouriers(List<AlertCourierConfig> courierConfigs) {
        // Drops disabled scoped couriers whose options hold no configuration
        List<AlertCourierConfig> filteredCourierConfigs = new ArrayList<>(courierConfigs);
        // Loops over the unchanged input while removing from the copy, so the list being iterated
        // is never modified; remove(Object) drops the first equal entry.
        for (AlertCourierConfig alertCourierConfig : courierConfigs) {
            // Only disabled couriers of a scoped type are candidates; global and enabled couriers
            // always stay.
            if (AlertCourierScope.SCOPED.equals(alertCourierConfig.getType().getScope())) {
                if (!alertCourierConfig.isEnabled()) {
                    AlertCourierConfigOptions courierOptions = alertCourierConfig.getCourierOptions();
                    AlertCourierConfigOptions.Type courierOptionsType = courierOptions.getType();

                    // The casts rely on the options type matching the options class; options of
                    // any other type keep their courier.
                    if (AlertCourierConfigOptions.Type.EMAIL.equals(courierOptionsType)) {
                        EmailCourierOptions emailCourierOptions = (EmailCourierOptions) courierOptions;
                        if (emailCourierOptions.getRecipientList().isEmpty()) {
                            filteredCourierConfigs.remove(alertCourierConfig);
                        }
                    } else if (AlertCourierConfigOptions.Type.SERVICE_NOW.equals(courierOptionsType)) {
                        ServiceNowCourierConfigOptions serviceNowCourierConfigOptions =
                                (ServiceNowCourierConfigOptions) courierOptions;
                        // A map with no entries also matches, since allMatch on an empty stream is
                        // true, so a disabled scoped ServiceNow courier with no incident fields is
                        // dropped.
                        if (serviceNowCourierConfigOptions.getIncidentFieldOptionMap().values().stream()
                            .allMatch(option -> "NOT_CONFIGURED".equals(option.getValue()))
                        ) {
                            filteredCourierConfigs.remove(alertCourierConfig);
                        }
                    }
                }
            }
        }
        return filteredCourierConfigs;
    }

    private List<AlertIdentifierConfig> mergeAlertIdentifierConfigs(AlertingConfigurationImpl oldConfiguration) {

        List<AlertIdentifierConfig> upgradedIdentifierConfigs = new ArrayList<>();

        // Defaults grouped by identifier type, used to test which old types are still known.
        Map<AlertIdentifierType, List<AlertIdentifierConfig>> defaultConfigMap =
                defaultConfiguration.getIdentifiers().stream()
                        .collect(Collectors.groupingBy(AlertIdentifierConfig::getAlertIdentifierType));

        // Old identifiers whose type is absent from the defaults are discarded here, unless they
        // are custom OIDs.
        Map<AlertIdentifierType, List<AlertIdentifierConfig>> validatedOldConfigMap =
                oldConfiguration.getIdentifiers().stream()
                        .filter(existingConfig -> defaultConfigMap.containsKey(existingConfig.getAlertIdentifierType())
                                || existingConfig.getAlertIdentifierType() == AlertIdentifierType.CUSTOM_OID)
                        .collect(Collectors.groupingBy(AlertIdentifierConfig::getAlertIdentifierType));

        // Output follows the order of the default identifiers. A default with no old counterpart
        // is taken as-is; otherwise each old identifier of that type is merged with this default,
        // so two old configs of one type yield two entries.
        for (AlertIdentifierConfig defaultConfig : defaultConfiguration.getIdentifiers()) {

            List<AlertIdentifierConfig> existingConfigList =
                    validatedOldConfigMap.get(defaultConfig.getAlertIdentifierType());

            if (existingConfigList == null || existingConfigList.isEmpty()) {
                upgradedIdentifierConfigs.add(defaultConfig);
                continue;
            }

            for (AlertIdentifierConfig existingConfig : existingConfigList) {
                upgradedIdentifierConfigs.add(mergeSingleIdentifierConfig(defaultConfig, existingConfig));
            }

        }

        // Keep existing identifiers whose type has no default, such as custom OIDs
        for (AlertIdentifierType existingIdentifier : validatedOldConfigMap.keySet()) {
            // Because of the filter above, only custom OID identifiers can reach here, and only
            // when the defaults hold no custom OID entry.
            if (defaultConfigMap.get(existingIdentifier) == null) {
                upgradedIdentifierConfigs.addAll(validatedOldConfigMap.get(existingIdentifier));
            }
        }

        return upgradedIdentifierConfigs;
    }

    /**
     * The existing config's name, cool-down, rank and filter win over the default's unless they
     * are null, and the enabled flag always comes from the existing config. Thresholds follow the
     * first matching case: node-synchronized, custom OID, no default thresholds, the listed
     * per-threshold types, QoS class drop, then all others.
     */
    private AlertIdentifierConfig mergeSingleIdentifierConfig(AlertIdentifierConfig defaultConfig,
                                                              AlertIdentifierConfig existingConfig) {
        ValidationUtils.checkNull(defaultConfig);

        LOGGER.info("processing alert type " + defaultConfig.getAlertIdentifierType());

        // A null existing config returns the default object itself.
        if (existingConfig == null) {
            return defaultConfig;
        }

        // Example: an existing null name with default name D gives D, and an existing name N gives
        // N, unless the listed-types branch below resets it.
        String updatedName =
                existingConfig.getName() == null ? defaultConfig.getName() : existingConfig.getName();

        Integer updatedCoolDownMinutes =
                existingConfig.getCoolDownMinutes() == null ? defaultConfig.getCoolDownMinutes() : existingConfig.getCoolDownMinutes();

        Integer updatedRank =
                existingConfig.getRank() == null ? defaultConfig.getRank() : existingConfig.getRank();

        AlertIdentifierFilterConfig updatedAlertIdentifierFilterConfig =
                existingConfig.getAlertIdentifierFilterConfig() == null
                        ? defaultConfig.getAlertIdentifierFilterConfig()
                        : existingConfig.getAlertIdentifierFilterConfig();

        List<LabeledAlertThreshold<?>> updatedThresholds = new ArrayList<>();

        // This check comes first, so a config that is node-synchronized takes this branch even if
        // a later case would also match.
        if (AlertingNodeConfigUtils.isNodeSynchronizedType(existingConfig)) {
            // Existing thresholds are merged with the node-synchronized defaults
            for (LabeledAlertThreshold<?> existingThreshold : existingConfig.getThresholds()) {
                // Each existing threshold is kept and merged with the default that
                // getDefaultThreshold finds for its own label in the loaded defaults.
                LabeledAlertThreshold<?> defaultThreshold = AlertingNodeConfigUtils.getDefaultThreshold(
                        defaultConfiguration,
                        existingThreshold.getEventPropertyLabel(),
                        existingConfig);

                updatedThresholds.add(existingThreshold.mergeKeepingExisting(defaultThreshold));
            }
        } else if (AlertIdentifierType.CUSTOM_OID.equals(existingConfig.getAlertIdentifierType())) {
            // Custom OID thresholds are merged with the synchronizer's default threshold
            LabeledAlertThreshold<Integer> defaultThreshold =
                    CustomOidConfigurationAlertSynchronizer.DEFAULT_THRESHOLD;

            for (LabeledAlertThreshold<?> existingThreshold : existingConfig.getThresholds()) {
                updatedThresholds.add(existingThreshold.mergeKeepingExisting(defaultThreshold));
            }

        } else if (defaultConfig.getThresholds().isEmpty()) {
            // With no defaults to merge, the existing threshold list object is reused as-is; this
            // case also guarantees that get(0) in the later branches has an element.
            updatedThresholds = existingConfig.getThresholds();
        } else if (defaultConfig.getAlertIdentifierType() == AlertIdentifierType.INTERFACE_UTILIZATION ||
                defaultConfig.getAlertIdentifierType() == AlertIdentifierType.NETWORK_AVC_DELAY ||
                defaultConfig.getAlertIdentifierType() == AlertIdentifierType.NETWORK_AVC_APP_DELAY ||
                defaultConfig.getAlertIdentifierType() == AlertIdentifierType.INTERFACE_LOW_UTILIZATION ||
                defaultConfig.getAlertIdentifierType() == AlertIdentifierType.MEDIA_JITTER_AVERAGE ||
                defaultConfig.getAlertIdentifierType() == AlertIdentifierType.MEDIA_JITTER_MAX ||
                defaultConfig.getAlertIdentifierType() == AlertIdentifierType.MEDIA_PACKET_LOSS_PERCENT) {

            // Driven by the default thresholds: each one is matched by type and label and merged
            // if found, otherwise added as-is, and existing thresholds with no matching default
            // are dropped. Example: defaults [T1, T2] and existing [T1, T3] give [T1 merged, T2].
            for (LabeledAlertThreshold<?> defaultThreshold : defaultConfig.getThresholds()) {
                LabeledAlertThreshold<?> existingThreshold = findMatchingExistingThreshold(defaultThreshold,
                        existingConfig.getThresholds());

                if (existingThreshold != null) {
                    updatedThresholds.add(existingThreshold.mergeKeepingExisting(defaultThreshold));
                } else {
                    updatedThresholds.add(defaultThreshold);
                }
            }
            // For these types the name is reset to the type's display name, overriding any
            // existing name.
            updatedName = defaultConfig.getAlertIdentifierType().getDisplayName();
        } else if (defaultConfig.getAlertIdentifierType() == AlertIdentifierType.QOS_CLASS_DROP) {

            // Example: existing thresholds labeled [x, y] give [default, x merged, y merged]; if
            // one existing threshold is unlabeled, the default is not added and only the merged
            // ones remain.
            LabeledAlertThreshold<?> defaultThreshold = defaultConfig.getThresholds().get(0);

            // Add the unlabeled default threshold when no existing threshold is unlabeled
            if (existingConfig.getThresholds().stream()
                    .noneMatch(threshold -> threshold.getEventPropertyLabel() == null)) {
                updatedThresholds.add(defaultThreshold);
            }

            updatedThresholds.addAll(mergeExistingThresholdsWithSingleDefaultThreshold(
                    defaultThreshold, existingConfig.getThresholds()));

        } else {
            // All other types merge each existing threshold with the first default threshold only,
            // keeping the count and order of the existing thresholds.
            updatedThresholds.addAll(mergeExistingThresholdsWithSingleDefaultThreshold(
                    defaultConfig.getThresholds().get(0), existingConfig.getThresholds()));
        }

        return existingConfig
                .withName(updatedName)
                .withThreshold(updatedThresholds)
                .withCoolDownMinutes(updatedCoolDownMinutes)
                .withEnabled(existingConfig.isEnabled())
                .withRank(updatedRank)
                .withAlertIdentifierFilterConfig(updatedAlertIdentifierFilterConfig);
    }

    /**
     * Maps each existing threshold to its merge with the one default, keeping list size and order;
     * an empty list gives an empty result.
     */
    private static List<LabeledAlertThreshold<?>> mergeExistingThresholdsWithSingleDefaultThreshold(
            LabeledAlertThreshold<?> defaultThreshold, List<LabeledAlertThreshold<?>> existingThresholds) {
        ValidationUtils.checkAllNull(defaultThreshold, existingThresholds);
        return existingThresholds.stream()
                .map(threshold -> threshold.mergeKeepingExisting(defaultThreshold))
                .collect(Collectors.toList());
    }

    /**
     * Matches on both type and event property label through Objects.equals, so two null labels
     * match. Returns null when nothing matches, and any one of several matches.
     */
    private static LabeledAlertThreshold<?> findMatchingExistingThreshold(LabeledAlertThreshold<?> defaultThreshold,
                                                                          List<LabeledAlertThreshold<?>> existingThresholds) {
        ValidationUtils.checkAllNull(defaultThreshold, existingThresholds);
        return existingThresholds.stream()
                .filter(threshold ->
                                Objects.equals(threshold.getType(), defaultThreshold.getType())
                                        && Objects.equals(threshold.getEventPropertyLabel(),
                                        defaultThreshold.getEventPropertyLabel())
                )
                .findAny()
                .orElse(null);
    }
}
