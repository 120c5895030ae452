/*
 * Requires the DEVICE_SERIAL parameter to be present, syntactically valid and not one of the two
 * all-devices serials, so that only a single named device passes.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Collections;
import java.util.List;

public class SpecificDeviceSerialValidator implements ParameterValidator {

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        QueryParameter<?, DeviceSerial> parameter = ParameterUtils.extractParameter(parameters, QueryParameterType.DEVICE_SERIAL);

        // Missing or invalid input fails before the serial is read.
        if (parameter == null || !parameter.isValid()) {
            return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
        }

        DeviceSerial deviceSerial = parameter.getValidatedParameter();

        // The two all-devices serials are matched with their equals, so a serial equal to either
        // constant fails even if it is a distinct object.
        return ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial) || ReportingConstants.ALL_WAN_DEVICES.equals(deviceSerial) ?
                ParameterValidationResult.failed(getRequiredParameters(), "A single device must be specified") : ParameterValidationResult.validated(getRequiredParameters());
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Collections.singletonList(QueryParameterType.DEVICE_SERIAL);
    }
}
