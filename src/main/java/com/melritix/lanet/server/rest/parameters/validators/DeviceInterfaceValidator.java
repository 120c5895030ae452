/*
 * Checks that a device serial and an interface name, given together, refer to an interface known
 * for that device. Both parameters must be present and valid. The all-devices and all-WAN-devices
 * serials may only be paired with "All Interfaces", and that name passes straight away when the
 * flag is set. Otherwise the name must be among the interfaces selected in the device's current
 * settings or among its historical interface names.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The validator will check that the DEVICE_SERIAL and DEVICE_INTERFACE are valid when used together, with a flag to indicate whether the special interface name "All Interfaces" should also validate or not.
 */
public class DeviceInterfaceValidator implements ParameterValidator {
    private final SdfConfigManager configManager;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    /**
     * When false, "All Interfaces" gets no special treatment and must be found like any real
     * interface name.
     */
    private final boolean acceptAllInterfaces;

    public DeviceInterfaceValidator(SdfConfigManager configManager, HistoricalDeviceInfoService historicalDeviceInfoService, boolean acceptAllInterfaces) {
        this.configManager = configManager;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.acceptAllInterfaces = acceptAllInterfaces;
    }

    @Override
    public ParameterValidationResult validate(final List<QueryParameter<?, ?>> parameters) {
        final QueryParameter<?, DeviceSerial> deviceSerialParameter = ParameterUtils.extractParameter(parameters, QueryParameterType.DEVICE_SERIAL);
        final QueryParameter<?, String> deviceInterfaceParameter = ParameterUtils.extractParameter(parameters, QueryParameterType.DEVICE_INTERFACE);

        // If either parameter is missing or invalid, the method falls through to the
        // syntax-or-missing result.
        if(deviceSerialParameter != null
                && deviceInterfaceParameter != null
                && deviceSerialParameter.isValid()
                &&  deviceInterfaceParameter.isValid()) {
            final DeviceSerial deviceSerial = deviceSerialParameter.getValidatedParameter();
            final String interfaceName =  deviceInterfaceParameter.getValidatedParameter();

            // For example, an all-devices serial with "all interfaces" in any case passes this
            // check, while any real interface name fails it.
            if ((ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial) || ReportingConstants.ALL_WAN_DEVICES.equals(deviceSerial))
                    && !"All Interfaces".equalsIgnoreCase(interfaceName)) {
                return ParameterValidationResult.failed(getRequiredParameters(),"Cannot select a specific interface without specifying a specific device");
            }

            // Compared without regard to case, like the check above.
            if (acceptAllInterfaces && "All Interfaces".equalsIgnoreCase(interfaceName)) {
                return ParameterValidationResult.validated(getRequiredParameters());
            }

            // Grab all interface names that are selected in SDF
            final Set<String> validInterfaceNames = new HashSet<>();
            // Settings may be absent for a device; then only the historical names count.
            final DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            if (deviceSettings != null) {
                validInterfaceNames.addAll(deviceSettings.getSelectedInterfaceNames());
            }

            // Now look to the historical interface names
            final Set<String> historicalInterfaceNames = historicalDeviceInfoService.getHistoricalInterfaceNames(deviceSerial);
            // The historical set must not be null for addAll. The final match against the combined
            // set is case-sensitive, unlike the "All Interfaces" checks above.
            validInterfaceNames.addAll(historicalInterfaceNames);

            // Finally, can the one that was passed in be found?
            return validInterfaceNames.contains(interfaceName)
                    ? ParameterValidationResult.validated(getRequiredParameters())
                    : ParameterValidationResult.failed(getRequiredParameters(), interfaceName + " was not found for the specified device");

        }

        // Used when either parameter is missing or did not parse.
        return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.DEVICE_INTERFACE);
    }

    /**
     * Exposes the flag chosen at construction.
     */
    public boolean isAcceptAllInterfaces() {
        return acceptAllInterfaces;
    }
}
