/*
 * Builds the per-interface threshold settings used to reject impossible traffic rates, and the
 * rate calculators that apply them. The interface speed comes from historical device info. A
 * name-based InterfaceId is first turned into an ifIndex through the device's InterfaceInfoMap,
 * then the bandwidth is read for that index, and null is returned whenever a lookup step finds
 * nothing. The multiplier comes either straight from the caller or from the server-to-node
 * settings. The resulting InvalidIfSpeedThresholdSettings decide whether a dropping calculator or
 * a plain one is built. The string helpers format interface labels, such as the idString paired
 * with a logger for the calculators.
 */
package com.melritix.lanet.commons.util.data;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.InterfaceDirectionId;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.basic.LastValidKilobitsPerSecondCalculator;

import org.apache.logging.log4j.Logger;

public final class InvalidIfSpeedThresholdUtils {

    private InvalidIfSpeedThresholdUtils() {
    }

    /**
     * The speed may be null when the device has no interface map, the name has no index, or no
     * historical info exists for that index. The settings object is still built with that null
     * speed.
     */
    public static InvalidIfSpeedThresholdSettings getSettings(InterfaceId interfaceId, HistoricalDeviceInfoService historicalDeviceInfoService, ServerToNodeSettingsService serverToNodeSettingsService) {
        ValidationUtils.checkNull(interfaceId);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(serverToNodeSettingsService);

        final Long ifSpeed = getIfSpeedOrNull(interfaceId, historicalDeviceInfoService);
        final Integer invalidIfSpeedMultiplier = serverToNodeSettingsService.getSettings().getInvalidIfSpeedMultiplier();
        return new InvalidIfSpeedThresholdSettings(ifSpeed, invalidIfSpeedMultiplier);
    }

    public static InvalidIfSpeedThresholdSettings getSettings(InterfaceIndexId interfaceIndexId, HistoricalDeviceInfoService historicalDeviceInfoService, ServerToNodeSettingsService serverToNodeSettingsService) {
        ValidationUtils.checkNull(interfaceIndexId);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(serverToNodeSettingsService);

        // Delegates so that the multiplier is read from the server-to-node settings as they stand
        // at call time.
        return getSettings(interfaceIndexId, historicalDeviceInfoService, serverToNodeSettingsService.getSettings().getInvalidIfSpeedMultiplier());
    }

    /**
     * The multiplier is not null-checked, so a null value is handed straight to the settings
     * object.
     */
    public static InvalidIfSpeedThresholdSettings getSettings(InterfaceIndexId interfaceIndexId, HistoricalDeviceInfoService historicalDeviceInfoService, Integer invalidIfSpeedMultiplier) {
        ValidationUtils.checkNull(interfaceIndexId);
        ValidationUtils.checkNull(historicalDeviceInfoService);

        final Long ifSpeed = getIfSpeedOrNull(interfaceIndexId, historicalDeviceInfoService);
        return new InvalidIfSpeedThresholdSettings(ifSpeed, invalidIfSpeedMultiplier);
    }

    public static Long getIfSpeedOrNull(InterfaceId interfaceId, HistoricalDeviceInfoService historicalDeviceInfoService) {
        ValidationUtils.checkNull(interfaceId);
        ValidationUtils.checkNull(historicalDeviceInfoService);

        // Resolution takes two lookups. The device's interface map turns the name into an ifIndex,
        // then the index-based overload reads the bandwidth; for example, "eth0" mapped to index 3
        // becomes InterfaceIndexId(serial, 3).
        final InterfaceInfoMap interfaceInfoMap = historicalDeviceInfoService.getInterfaceInfoMap(interfaceId.getDeviceSerial());
        if (interfaceInfoMap != null) {
            final Integer ifIndex = interfaceInfoMap.getIndexFromInterfaceName(interfaceId.getInterfaceName());
            if (ifIndex != null)
                return getIfSpeedOrNull(new InterfaceIndexId(interfaceId.getDeviceSerial(), ifIndex), historicalDeviceInfoService);
        }
        return null;
    }

    public static Long getIfSpeedOrNull(InterfaceIndexId interfaceIndexId, HistoricalDeviceInfoService historicalDeviceInfoService) {
        ValidationUtils.checkNull(interfaceIndexId);
        ValidationUtils.checkNull(historicalDeviceInfoService);

        final HistoricalInterfaceInfo historicalInterfaceInfo = historicalDeviceInfoService.getHistoricalInterfaceInfo(interfaceIndexId.getDeviceSerial(), interfaceIndexId.getInterfaceIndex());
        // The stored bandwidth serves as the interface speed, and a missing historical record
        // gives null rather than zero.
        return historicalInterfaceInfo != null ? historicalInterfaceInfo.getBandwidth() : null;
    }

    /**
     * Produces "serial | name | direction", with the direction's display name. A call with exactly
     * three arguments binds to this fixed-arity overload, because Java prefers it over the varargs
     * one; both give the same text when there are no extra names.
     */
    public static String getIdString(DeviceSerial deviceSerial, String interfaceName, InterfaceDirection direction) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(direction);

        return deviceSerial.getSerialString() + " | " + interfaceName + " | " + direction.getDisplayName();
    }

    /**
     * Each extra name follows another " | ", so extras "in" and "rate" give "<serial> | eth0 |
     * <direction> | in | rate". Extra names are not null-checked, and a null element is appended
     * as the text "null".
     */
    public static String getIdString(DeviceSerial deviceSerial, String interfaceName, InterfaceDirection direction, String... additionalNames) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(direction);

        final StringBuilder sb = new StringBuilder(deviceSerial.getSerialString() + " | " + interfaceName + " | " + direction.getDisplayName());
        for (String additionalName : additionalNames)
            sb.append(" | ").append(additionalName);
        return sb.toString();
    }

    /**
     * Same format as the DeviceSerial overloads, with all three parts taken from one
     * InterfaceDirectionId.
     */
    public static String getIdString(InterfaceDirectionId interfaceDirectionId) {
        ValidationUtils.checkNull(interfaceDirectionId);

        return interfaceDirectionId.getDeviceSerial().getSerialString() + " | " + interfaceDirectionId.getInterfaceName() + " | " + interfaceDirectionId.getIfDirection().getDisplayName();
    }

    /**
     * Appends extra names exactly as the DeviceSerial varargs overload does.
     */
    public static String getIdString(InterfaceDirectionId interfaceDirectionId, String... additionalNames) {
        ValidationUtils.checkNull(interfaceDirectionId);

        final StringBuilder sb = new StringBuilder(interfaceDirectionId.getDeviceSerial().getSerialString() + " | " + interfaceDirectionId.getInterfaceName() + " | " + interfaceDirectionId.getIfDirection().getDisplayName());
        for (String additionalName : additionalNames)
            sb.append(" | ").append(additionalName);
        return sb.toString();
    }

    public static String getInterfaceNameOrIfIndexString(InterfaceIndexId interfaceIndexId, HistoricalDeviceInfoService historicalDeviceInfoService) {
        ValidationUtils.checkNull(interfaceIndexId);
        ValidationUtils.checkNull(historicalDeviceInfoService);

        // The index is narrowed to int before delegating to the lookup by serial and index.
        return getInterfaceNameOrIfIndexString(interfaceIndexId.getDeviceSerial(), (int) interfaceIndexId.getInterfaceIndex(), historicalDeviceInfoService);
    }

    public static String getInterfaceNameOrIfIndexString(DeviceSerial deviceSerial, int ifIndex, HistoricalDeviceInfoService historicalDeviceInfoService) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(historicalDeviceInfoService);

        // Falls back to a label such as "ifIndex 7" when no name is known, so the result is never
        // null.
        String interfaceName = historicalDeviceInfoService.getInterfaceName(deviceSerial, ifIndex);
        if (interfaceName == null)
            interfaceName = "ifIndex " + ifIndex;
        return interfaceName;
    }

    public static KilobitsPerSecondCalculator getInvalidRateDroppingKbpsCalculator(InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings) {
        ValidationUtils.checkNull(invalidIfSpeedThresholdSettings);

        // When the settings do not form a valid threshold, a plain KilobitsPerSecondCalculator is
        // returned, without the threshold check that InvalidRateDroppingKbpsCalculator adds.
        return invalidIfSpeedThresholdSettings.isValidThreshold() ? new InvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings) : new KilobitsPerSecondCalculator();
    }

    /**
     * Wraps whichever calculator the settings select in a LastValidKilobitsPerSecondCalculator,
     * together with the caller's logger config.
     */
    public static LastValidKilobitsPerSecondCalculator getLastInvalidRateDroppingKbpsCalculator(InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings, LoggerConfig loggerConfig) {
        ValidationUtils.checkNull(invalidIfSpeedThresholdSettings);
        ValidationUtils.checkNull(loggerConfig);

        final KilobitsPerSecondCalculator kilobitsPerSecondCalculator = getInvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings);
        return new LastValidKilobitsPerSecondCalculator(kilobitsPerSecondCalculator, loggerConfig);
    }

    public static LastValidKilobitsPerSecondCalculator getLastInvalidRateDroppingKbpsCalculator(InterfaceIndexId interfaceIndexId, String idString, Logger logger, HistoricalDeviceInfoService historicalDeviceInfoService, Integer invalidIfSpeedMultiplier) {
        ValidationUtils.checkNull(interfaceIndexId);
        ValidationUtils.checkNull(idString);
        ValidationUtils.checkNull(logger);
        ValidationUtils.checkNull(historicalDeviceInfoService);

        // Settings come first (one historical lookup). The calculator is then chosen from them,
        // and the logger config is built from idString and logger for the wrapper.
        final InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings = getSettings(interfaceIndexId, historicalDeviceInfoService, invalidIfSpeedMultiplier);
        final KilobitsPerSecondCalculator kilobitsPerSecondCalculator = getInvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings);
        final LoggerConfig loggerConfig = new LoggerConfig(idString, logger);
        return new LastValidKilobitsPerSecondCalculator(kilobitsPerSecondCalculator, loggerConfig);
    }

    public static LastValidKilobitsPerSecondCalculator getLastInvalidRateDroppingKbpsCalculator(InterfaceIndexId interfaceIndexId, String idString, Logger logger, HistoricalDeviceInfoService historicalDeviceInfoService, ServerToNodeSettingsService serverToNodeSettingsService) {
        ValidationUtils.checkNull(interfaceIndexId);
        ValidationUtils.checkNull(idString);
        ValidationUtils.checkNull(logger);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(serverToNodeSettingsService);

        // Reads the multiplier from the current server-to-node settings and otherwise behaves like
        // the overload that takes the multiplier directly.
        return getLastInvalidRateDroppingKbpsCalculator(interfaceIndexId, idString, logger, historicalDeviceInfoService, serverToNodeSettingsService.getSettings().getInvalidIfSpeedMultiplier());
    }
}
