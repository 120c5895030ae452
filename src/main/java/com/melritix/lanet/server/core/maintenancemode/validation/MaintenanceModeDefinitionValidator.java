/*
 * Checks a maintenance-mode definition against the devices the server knows, either in the current
 * configuration or in historical device info. A muted device is invalid when neither source knows
 * its serial. A muted interface is invalid when its name is not among the selected interface names
 * of its device, taken from current settings when they exist and otherwise from history. validate
 * runs both checks in full and then throws one InvalidMaintenanceModeException naming every
 * invalid entry.
 */
package com.melritix.lanet.server.core.maintenancemode.validation;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.server.core.maintenancemode.MaintenanceModeDefinition;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class MaintenanceModeDefinitionValidator {
    private final SdfConfigManager sdfConfigManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;

    public MaintenanceModeDefinitionValidator(
            SdfConfigManager sdfConfigManager,
            HistoricalDeviceInfoService historicalDeviceInfoService
    ) {
        ValidationUtils.checkAllNull(sdfConfigManager, historicalDeviceInfoService);
        this.sdfConfigManager = sdfConfigManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
    }

    public void validate(MaintenanceModeDefinition definition) throws InvalidMaintenanceModeException {
        ValidationUtils.checkNull(definition);
        // An empty definition needs no lookups and is always accepted.
        if (definition.isEmpty()) return;
        // Both searches run before anything is thrown, so a single message reports every bad
        // device and every bad interface.
        final Set<DeviceSerial> invalidSerials = findInvalidSerials(definition);
        final Set<InterfaceEntityId> invalidInterfaces = findInvalidInterfaces(definition);
        if (!invalidSerials.isEmpty() || !invalidInterfaces.isEmpty()) {
            final String exceptionMessage = createExceptionMessage(invalidSerials, invalidInterfaces);
            throw new InvalidMaintenanceModeException(exceptionMessage);
        }
    }

    private Set<DeviceSerial> findInvalidSerials(MaintenanceModeDefinition definition) {
        ValidationUtils.checkNull(definition);
        Set<DeviceSerial> invalidSerials = new HashSet<>();
        for (DeviceSerial serial : definition.getMutedDevices()) {
            // A serial is rejected only when both sources fail to know it; being known to either
            // one is enough.
            if (!sdfConfigManager.hasDeviceSerial(serial)
                    && !historicalDeviceInfoService.hasHistoricalDeviceInfo(serial)) {
                invalidSerials.add(serial);
            }
        }
        return invalidSerials;
    }

    private Set<InterfaceEntityId> findInvalidInterfaces(MaintenanceModeDefinition definition) {
        ValidationUtils.checkNull(definition);
        Set<InterfaceEntityId> invalidInterfaces = new HashSet<>();
        for (InterfaceEntityId interfaceEntityId : definition.getMutedInterfaces()) {
            final DeviceSerial serial = interfaceEntityId.getDeviceSerial();
            // A null result means the device is not in the current configuration, which sends the
            // check to historical data below.
            final DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(serial);

            if (deviceSettings != null) {
                final Set<String> interfaces = deviceSettings.getSelectedInterfaceNames();
                if (!interfaces.contains(interfaceEntityId.getInterfaceName())) {
                    invalidInterfaces.add(interfaceEntityId);
                }
            } else {
                // Historical selected interface names stand in for current settings when the
                // device is no longer configured.
                final Set<String> interfaces = historicalDeviceInfoService.getHistoricalSelectedInterfaceNames(serial);
                if (!interfaces.contains(interfaceEntityId.getInterfaceName())) {
                    invalidInterfaces.add(interfaceEntityId);
                }
            }
        }
        return invalidInterfaces;
    }

    /**
     * Builds the text from the two result sets; for example, serial "A" invalid and interface "x"
     * on "B" invalid gives "Found invalid devices: A  Found invalid interfaces: x on B".
     */
    private static String createExceptionMessage(Set<DeviceSerial> invalidSerials, Set<InterfaceEntityId> invalidInterfaces) {
        ValidationUtils.checkAllNull(invalidSerials, invalidInterfaces);
        StringBuilder invalidMessage = new StringBuilder();
        if (!invalidSerials.isEmpty()) {
            invalidMessage.append("Found invalid devices: ");
            invalidMessage.append(invalidSerials.stream().map(DeviceSerial::getSerialString)
                    .collect(Collectors.joining(", ")));
        }
        // The two-space separator is appended whether or not either section is present, so a
        // message with only one section still carries those spaces.
        invalidMessage.append("  ");
        if (!invalidInterfaces.isEmpty()) {
            invalidMessage.append("Found invalid interfaces: ");
            // Each interface is shown as "name on serial", and the order follows HashSet
            // iteration, so it is not stable between runs.
            invalidMessage.append(invalidInterfaces.stream()
                    .map(id -> id.getInterfaceName() + " on " + id.getDeviceSerial().getSerialString())
                    .collect(Collectors.joining(", ")));
        }
        return invalidMessage.toString();
    }
}
