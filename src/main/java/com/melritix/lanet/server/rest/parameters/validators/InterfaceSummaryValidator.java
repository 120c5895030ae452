/*
 * Requires both DEVICE_SERIAL and FLEX_SEARCH, and asks NetFlowReportUtils whether that pair is
 * acceptable for an interface bandwidth report. If the helper refuses, the failure message asks
 * for an interface tag or wan filter when all devices are selected. A missing or invalid parameter
 * gives the generic syntax-or-missing result.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.lanet.common.core.netflow.report.NetFlowReportUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Arrays;
import java.util.List;

public class InterfaceSummaryValidator implements ParameterValidator {
    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        QueryParameter<?, DeviceSerial> deviceSerialParameter = ParameterUtils.extractParameter(
                parameters, QueryParameterType.DEVICE_SERIAL);
        QueryParameter<?, String> flexSearchParameter = ParameterUtils.extractParameter(parameters, QueryParameterType.FLEX_SEARCH);

        // The nested checks both fall through to the generic failure, so a valid device with a
        // missing search is treated like a missing device.
        if (deviceSerialParameter != null && deviceSerialParameter.isValid()) {
            if (flexSearchParameter != null && flexSearchParameter.isValid()) {
                String flexSearchString = flexSearchParameter.getValidatedParameter();
                // A null search is normalised to "", so the helper is never passed null and can
                // judge the case where no filter is given.
                flexSearchString = flexSearchString == null ? "" : flexSearchString;

                boolean isValid = NetFlowReportUtils.isInterfaceBandwidthReportOk(
                        deviceSerialParameter.getValidatedParameter(),
                        flexSearchString);
                if (!isValid) {
                    return ParameterValidationResult.failed(getRequiredParameters(),
                            "Please specify an interface tag or wan when selecting All Devices to run report. (e.g. - wan, tag = provider)");
                }
                return ParameterValidationResult.validated(getRequiredParameters());
            }
        }
        return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Arrays.asList(QueryParameterType.DEVICE_SERIAL, QueryParameterType.FLEX_SEARCH);
    }
}
