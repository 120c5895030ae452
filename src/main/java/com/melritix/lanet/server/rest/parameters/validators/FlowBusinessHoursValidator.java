/*
 * Blocks business hours on flow reports that target one of the two all-device serial values. It
 * needs both DEVICE_SERIAL and BUSINESS_HOURS to be present and valid. It passes when the serial
 * names a single device or when the business-hours range is NONE, and fails with an explanatory
 * message otherwise.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Arrays;
import java.util.List;

public class FlowBusinessHoursValidator implements ParameterValidator {
    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        QueryParameter<?, DeviceSerial> deviceSerialParameter = ParameterUtils.extractParameter(
                parameters, QueryParameterType.DEVICE_SERIAL);

        QueryParameter<?, BusinessHoursRange> businessHoursParameter = ParameterUtils.extractParameter(
                parameters, QueryParameterType.BUSINESS_HOURS);

        if ((deviceSerialParameter != null && deviceSerialParameter.isValid())
                && (businessHoursParameter != null && businessHoursParameter.isValid())) {
            BusinessHoursRange range = businessHoursParameter.getValidatedParameter();
            // A null range is treated as NONE, so an unset business-hours value never blocks an
            // all-devices report.
            range = range == null ? BusinessHoursRange.NONE : range;

            DeviceSerial deviceSerial = deviceSerialParameter.getValidatedParameter();
            boolean isAllDevices = ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial);
            boolean isAllWanDevices = ReportingConstants.ALL_WAN_DEVICES.equals(deviceSerial);
            // Any serial other than the two ReportingConstants sentinels counts as a single
            // device.
            boolean isSingleDevice = !isAllDevices && !isAllWanDevices;

            // For example, ALL_DEVICES_SERIAL with NONE is valid, and a single device with any
            // range is valid, but ALL_WAN_DEVICES with a range other than NONE is invalid.
            boolean isValid = isSingleDevice || range == BusinessHoursRange.NONE;
            if (!isValid) {
                return ParameterValidationResult.failed(getRequiredParameters(),
                        "Business hours can only be used on single devices for flow reports. " +
                                "Please update the parameters to use either a single device, or disable business hours.");
            } else {
                return ParameterValidationResult.validated(getRequiredParameters());
            }
        }
        // Reached when either parameter is missing or failed its own parsing; the business-hours
        // rule is never evaluated then.
        return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Arrays.asList(QueryParameterType.BUSINESS_HOURS, QueryParameterType.DEVICE_SERIAL);
    }
}
