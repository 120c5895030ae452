/*
 * Converts alert identifier configs to and from their XML element form, and in both directions
 * forces the sharing flag to true when the rank is the default. convertToXml writes UUIDs as
 * strings and the alarm type by its key, and gets the threshold elements from the subclass's
 * getThresholdXmlElementList. convertFromXml parses those strings back and skips courier ids it
 * cannot parse. It returns null for an element that has no identifier type. Thresholds are read
 * back by getLabeledAlertThresholdsFromXml, which builds them the same way for every subclass.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.viptela.alarm.SdwanAlarmType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractAlertIdentifierXmlConverter implements AlertIdentifierXmlConverter {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public AlertIdentifierXmlElement convertToXml(AlertIdentifierConfig config) {
        ValidationUtils.checkNull(config);
        // A missing custom OID id or alarm type is written as null rather than as a string, and
        // convertFromXml checks for null before parsing either one back.
        UUID customOidId = config.getCustomOidId();
        String customOidIdString = customOidId != null ? customOidId.toString() : null;
        SdwanAlarmType sdwanAlarmType = config.getSdwanAlarmType();
        // The alarm type is stored by its key, and convertFromXml maps the key back with
        // SdwanAlarmType.getSdwanAlarmTypeFromString.
        String sdwanAlarmTypeString = sdwanAlarmType != null ? sdwanAlarmType.getKey() : null;
        Integer rank = config.getRank();
        if (rank == null) {
            // Fall back to the default rank and log a warning
            rank = AlertIdentifierConfig.DEFAULT_INSTANCE_RANK;
            LOGGER.warn("Trying to write a config with a null rank. Using the default rank instead." +
                "This may happen on a node after an upgrade. Any other time or place this is an error." );
        }
        // When the rank is the default, useDefaultSharingConfig is written as true whatever the
        // config holds. For example, a config with the default rank and sharing set to false is
        // saved with sharing true.
        boolean defaultRank = rank.equals(AlertIdentifierConfig.DEFAULT_INSTANCE_RANK);

        return new AlertIdentifierXmlElement(
            config.getAlertIdentifierId().toString(),
            config.getName(),
            config.getAlertIdentifierType(),
            getThresholdXmlElementList(config),
            ExtractCourierIds(config),
            config.isEnabled(),
            defaultRank ? true : config.getUseDefaultSharingConfig(),
            rank,
            config.getInstanceName(),
            config.getFilter(),
            customOidIdString,
            sdwanAlarmTypeString,
            config.getDefaultThresholdValue(),
            config.getCoolDownMinutes(),
            config.getAlertIdentifierFilterConfig()
        );
    }

    @Override
    public AlertIdentifierConfig convertFromXml(AlertIdentifierXmlElement AlertIdentifierXmlElement) {
        ValidationUtils.checkNull(AlertIdentifierXmlElement);
        // UUID.fromString throws IllegalArgumentException for a malformed id, and nothing here
        // catches it, unlike the courier ids below.
        UUID alertIdentifierUuid = UUID.fromString(AlertIdentifierXmlElement.getIdentifierId());
        // An element with no identifier type yields null instead of a config, so callers must
        // expect null results.
        if (AlertIdentifierXmlElement.getAlertIdentifierType() == null) {
            LOGGER.warn("Unable to support identifier type for identifier with id " + alertIdentifierUuid
                + ", ignoring identifier");
            return null;
        }

        // Courier ids are parsed one at a time, and a malformed id is logged and skipped so the
        // others stay registered. For example, one valid id followed by "abc" gives a one-element
        // list.
        List<UUID> registeredCourierIds = new ArrayList<>();

        List<String> courierIds = AlertIdentifierXmlElement.getCouriers();
        if (courierIds == null || courierIds.isEmpty()) {
            LOGGER.warn("No courier found for alert " + alertIdentifierUuid);
        } else {
            for (String courierId : courierIds) {
                try {
                    UUID courierUuid = UUID.fromString(courierId);
                    registeredCourierIds.add(courierUuid);
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Unable to parse id into uuid: " + courierId + " for alert " + alertIdentifierUuid);
                }
            }
        }

        String customOidIdString = AlertIdentifierXmlElement.getCustomOidId();
        UUID customOidId;
        if (customOidIdString != null) {
            customOidId = UUID.fromString(customOidIdString);
        } else {
            customOidId = null;
        }

        String sdwanAlarmTypeString = AlertIdentifierXmlElement.getSdwanAlarmType();
        SdwanAlarmType sdwanAlarmType;
        if (sdwanAlarmTypeString != null) {
            sdwanAlarmType = SdwanAlarmType.getSdwanAlarmTypeFromString(sdwanAlarmTypeString);
        } else {
            sdwanAlarmType = null;
        }
        // A missing rank counts as the default rank, which forces the sharing flag to true, and a
        // missing sharing flag is also read as true. Only an explicit false with a non-default
        // rank gives false. The rank itself is passed on unchanged, even when it is null.
        boolean defaultRank = AlertIdentifierXmlElement.getRank() == null ||
                AlertIdentifierXmlElement.getRank().equals(AlertIdentifierConfig.DEFAULT_INSTANCE_RANK);

        return new AlertIdentifierConfig(
            alertIdentifierUuid,
            AlertIdentifierXmlElement.getName(),
            AlertIdentifierXmlElement.getAlertIdentifierType(),
            getLabeledAlertThresholdsFromXml(AlertIdentifierXmlElement),
            registeredCourierIds,
            AlertIdentifierXmlElement.getEnabled(),
            defaultRank || AlertIdentifierXmlElement.getUseDefaultSharingConfig() == null ||
                    AlertIdentifierXmlElement.getUseDefaultSharingConfig(),
            AlertIdentifierXmlElement.getRank(),
            AlertIdentifierXmlElement.getInstanceName(),
            AlertIdentifierXmlElement.getFilter(),
            customOidId,
            sdwanAlarmType,
            AlertIdentifierXmlElement.getDefaultThresholdValue(),
            AlertIdentifierXmlElement.getCoolDownMinutes(),
            AlertIdentifierXmlElement.getAlertIdentifierFilterConfig()
        );
    }

    /**
     * Builds one LabeledAlertThreshold for each threshold element, in list order, and casts each
     * raw value to Number. A value that is not a Number throws ClassCastException.
     */
    protected List<LabeledAlertThreshold<?>> getLabeledAlertThresholdsFromXml(AlertIdentifierXmlElement alertIdentifierXmlElement) {
        List<ThresholdXmlElement<?>> thresholdElementList = alertIdentifierXmlElement.getThresholdElementList();

        //@formatter:off
        List<LabeledAlertThreshold<?>> labeledAlertThresholds = thresholdElementList
                .stream()
                .<LabeledAlertThreshold<?>>map(thresholdXmlElement -> new LabeledAlertThreshold<>(
                    thresholdXmlElement.isEnabled(),
                    thresholdXmlElement.getForEventProperty(),
                    thresholdXmlElement.getSeverity(),
                    (Number) thresholdXmlElement.getValue(),
                    thresholdXmlElement.getTimeOverMinutes()))
                .collect(Collectors.toList());
        //@formatter:on

        return labeledAlertThresholds;
    }

    /**
     * Subclasses supply the threshold elements for a config; this is the writing side of
     * getLabeledAlertThresholdsFromXml.
     */
    abstract List<ThresholdXmlElement<?>> getThresholdXmlElementList(AlertIdentifierConfig alertIdentifier);

    /**
     * Turns each courier UUID into its string form, which convertFromXml parses back with
     * UUID.fromString.
     */
    private static List<String> ExtractCourierIds(AlertIdentifierConfig alertIdentifierConfig) {
        ValidationUtils.checkNull(alertIdentifierConfig);

        //@formatter:off
        return alertIdentifierConfig.getAlertCourierIds()
                .stream()
                .map(Object::toString)
                .collect(Collectors.toList());
        //@formatter:on
    }

}
