/*
 * Static helpers that reduce an EntityStatusResult to one EntityStatusIndicator for a single
 * concern, and that translate a SiteStatus into an indicator. The three result-based methods share
 * one pattern. An overall status of NOT_APPLICABLE or POLLING_DISABLED is returned unchanged. When
 * the caller allows it, a device-down alert turns the answer into NOT_APPLICABLE. Otherwise the
 * contributing alerts are filtered by type, each alert is converted to an indicator, and the
 * greatest one under natural ordering wins, with GOOD when nothing matches.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.EntityStatusIndicator;
import com.melritix.lanet.common.core.status.EntityStatusResult;
import com.melritix.lanet.common.core.status.EntityStatusResultUtils;
import com.melritix.lanet.common.core.status.MultipleEntityAggregator;
import com.melritix.lanet.commons.domain.SiteStatus;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds no state; every member is static.
 */
public class StatusReportUtils {

    /**
     * Takes the information from {@link EntityStatusResult} and returns device down status information
     *
     * @param result status result to process
     * @return {@link EntityStatusIndicator} for device down
     */
    public static EntityStatusIndicator getDeviceDownStatus(EntityStatusResult<?> result) {
        ValidationUtils.checkNull(result);
        final EntityStatusIndicator overallStatus = result.getOverallStatus();
        // The overall status is checked before any alerts, so a not-applicable or polling-disabled
        // entity is reported that way no matter what alerts it carries.
        if (EntityStatusIndicator.NOT_APPLICABLE.equals(overallStatus)) {
            return EntityStatusIndicator.NOT_APPLICABLE;
        } else if (EntityStatusIndicator.POLLING_DISABLED.equals(overallStatus)) {
            return EntityStatusIndicator.POLLING_DISABLED;
        }
        // Only DEVICE_DOWN alerts count here; CPU, memory and drop alerts on the same result are
        // ignored.
        final List<AlertDto<?>> downAlerts = result.getContributingAlerts()
                .stream()
                .filter(alertDto -> AlertIdentifierType.DEVICE_DOWN.equals(alertDto.getType()))
                .collect(Collectors.toList());

        // With two down alerts, the larger of their two indicators under natural ordering is
        // returned; with no down alerts the result is GOOD.
        return downAlerts.stream()
                .map(MultipleEntityAggregator.STATUS_ENTITY_INDICATOR_EXTRACTOR::extract)
                .max(Comparator.naturalOrder())
                .orElse(EntityStatusIndicator.GOOD);
    }

    /**
     * Takes the information from {@link EntityStatusResult} and returns CPU or Memory status information
     *
     * @param result            status result to process
     * @param allowDownOverride return {@link EntityStatusIndicator#NOT_APPLICABLE} if the device is down
     * @return {@link EntityStatusIndicator} for cpu or memory
     */
    public static EntityStatusIndicator getCpuOrMemoryStatus(EntityStatusResult<?> result, final boolean allowDownOverride) {
        ValidationUtils.checkNull(result);
        final EntityStatusIndicator overallStatus = result.getOverallStatus();
        if (EntityStatusIndicator.NOT_APPLICABLE.equals(overallStatus)) {
            return EntityStatusIndicator.NOT_APPLICABLE;
        } else if (EntityStatusIndicator.POLLING_DISABLED.equals(overallStatus)) {
            return EntityStatusIndicator.POLLING_DISABLED;
        } else if (allowDownOverride && EntityStatusResultUtils.containsDeviceDownAlert(result)) {
            return EntityStatusIndicator.NOT_APPLICABLE;
        }
        // Memory and CPU alerts are pooled, so the worst of either becomes the single returned
        // indicator.
        final List<AlertDto<?>> cpuOrMemoryAlerts = result.getContributingAlerts()
                .stream()
                .filter(alertDto ->
                        AlertIdentifierType.DEVICE_MEM.equals(alertDto.getType())
                                || AlertIdentifierType.DEVICE_CPU.equals(alertDto.getType()))
                .collect(Collectors.toList());
        return cpuOrMemoryAlerts.stream()
                .map(MultipleEntityAggregator.STATUS_ENTITY_INDICATOR_EXTRACTOR::extract)
                .max(Comparator.naturalOrder())
                .orElse(EntityStatusIndicator.GOOD);
    }

    /**
     * Takes the information from {@link EntityStatusResult} and returns congestion drop status information
     *
     * @param result            status result to process
     * @param allowDownOverride return {@link EntityStatusIndicator#NOT_APPLICABLE} if the device is down
     * @return {@link EntityStatusIndicator} for congestion drops
     */
    public static EntityStatusIndicator getCongestionDrops(EntityStatusResult<?> result, final boolean allowDownOverride) {
        ValidationUtils.checkNull(result);
        final EntityStatusIndicator overallStatus = result.getOverallStatus();
        if (EntityStatusIndicator.NOT_APPLICABLE.equals(overallStatus)) {
            return EntityStatusIndicator.NOT_APPLICABLE;
        } else if (EntityStatusIndicator.POLLING_DISABLED.equals(overallStatus)) {
            return EntityStatusIndicator.POLLING_DISABLED;
        } else if (allowDownOverride && EntityStatusResultUtils.containsDeviceDownAlert(result)) {
            return EntityStatusIndicator.NOT_APPLICABLE;
        }

        // Interface drop, class drop and class-default alert types all count as congestion drops.
        final List<AlertDto<?>> interfaceAlerts = result.getContributingAlerts()
                .stream()
                .filter(alertDto -> AlertIdentifierType.QOS_INTERFACE_DROP.equals(alertDto.getType())
                        || AlertIdentifierType.QOS_CLASS_DROP.equals(alertDto.getType())
                        || AlertIdentifierType.QOS_CLASS_DEFAULT.equals(alertDto.getType()))
                .collect(Collectors.toList());

        // Returns GOOD when none of the three drop alert types is present.
        return interfaceAlerts.stream()
                .map(MultipleEntityAggregator.STATUS_ENTITY_INDICATOR_EXTRACTOR::extract)
                .max(Comparator.naturalOrder())
                .orElse(EntityStatusIndicator.GOOD);
    }

    /**
     * Maps a SiteStatus directly, without looking at alerts: both DOWN and CRITICAL become
     * CRITICAL, both NO_DATA and LOADING become NOT_APPLICABLE, CONGESTED becomes WARNING and
     * INACTIVE becomes POLLING_DISABLED.
     */
    public static EntityStatusIndicator getStatus(final SiteStatus status) {
        ValidationUtils.checkNull(status);
        switch (status) {
            case NO_DATA:
                return EntityStatusIndicator.NOT_APPLICABLE;
            case NORMAL:
                return EntityStatusIndicator.GOOD;
            case CONGESTED:
                return EntityStatusIndicator.WARNING;
            case CRITICAL:
                return EntityStatusIndicator.CRITICAL;
            case DOWN:
                return EntityStatusIndicator.CRITICAL;
            case INACTIVE:
                return EntityStatusIndicator.POLLING_DISABLED;
            case LOADING:
                return EntityStatusIndicator.NOT_APPLICABLE;
        }
        // Reached only for a SiteStatus constant not listed in the switch, because the switch has
        // no default branch.
        throw new IllegalArgumentException("Invalid status " + status);
    }
}
