/*
 * Checks that the business hours and execution type parameters, plus the device serial when
 * configured, are present and syntactically valid. It then rejects a time-series request that
 * applies business hours to more than one device. The required-type list is built once in the
 * constructor and returned by getRequiredParameters, so every result from one instance reports the
 * same types.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.List;

/**
 * Evaluates the combination of filters for snmp business hour filtering
 * Business hours with multiple devices are only allowed if the result is an aggregation and not a timeseries.
 */
public class SnmpBusinessHoursFilterValidator implements ParameterValidator {

    private final List<QueryParameterType<?>> requiredParameterTypes;
    private final boolean isDeviceParameterRequired;

    public SnmpBusinessHoursFilterValidator(boolean isDeviceParameterRequired) {
        this.isDeviceParameterRequired = isDeviceParameterRequired;

        ImmutableListBuilder<QueryParameterType<?>> requiredParametersListBuilder = new ImmutableListBuilder<>();

        requiredParametersListBuilder.add(QueryParameterType.BUSINESS_HOURS);
        requiredParametersListBuilder.add(QueryParameterType.EXECUTION_TYPE);

        // DEVICE_SERIAL is listed, and its presence enforced in validate, only when the
        // constructor flag is true.
        if (isDeviceParameterRequired) {
            requiredParametersListBuilder.add(QueryParameterType.DEVICE_SERIAL);
        }

        this.requiredParameterTypes = requiredParametersListBuilder.freeze();
    }

    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        QueryParameter<?, DeviceSerial> deviceSerialParameter = ParameterUtils
                .extractParameter(parameters, QueryParameterType.DEVICE_SERIAL);

        QueryParameter<?, BusinessHoursRange> businessHoursParameter = ParameterUtils
                .extractParameter(parameters, QueryParameterType.BUSINESS_HOURS);

        QueryParameter<?, ChartType> chartTypeParameter = ParameterUtils
                        .extractParameter(parameters, QueryParameterType.EXECUTION_TYPE);

        // && binds tighter than ||, so the device serial is tested only when it is required, while
        // business hours and execution type are always required.
        boolean isInvalid = (isDeviceParameterRequired && (deviceSerialParameter == null || !deviceSerialParameter.isValid()) ||
                businessHoursParameter == null || !businessHoursParameter.isValid() ||
                chartTypeParameter == null || !chartTypeParameter.isValid());

        if (isInvalid) {
            return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
        }

        BusinessHoursRange range = businessHoursParameter.getValidatedParameter();
        // A validated null range counts as no business hours, which can never trigger the check
        // below.
        if (range == null) {
            range = BusinessHoursRange.NONE;
        }

        // When no device parameter is required and none is supplied, the request is treated as
        // covering multiple devices.
        boolean isMultipleDevices = !isDeviceParameterRequired;

        // A supplied device parameter overrides that default even when it is not required: only
        // the two all-devices serials count as multiple.
        if (deviceSerialParameter != null) {
            DeviceSerial deviceSerial = deviceSerialParameter.getValidatedParameter();

            isMultipleDevices = ReportingConstants.ALL_DEVICES_SERIAL.equals(deviceSerial) ||
                    ReportingConstants.ALL_WAN_DEVICES.equals(deviceSerial);
        }
        ChartType chartType = chartTypeParameter.getValidatedParameter();

        boolean isTimeSeries = chartType == ChartType.TIME_SERIES;

        // Example: with no device required or given, execution type TIME_SERIES and a range other
        // than NONE fails; any other chart type, a NONE range or a single device serial passes.
        isInvalid = isMultipleDevices && isTimeSeries &&  range != BusinessHoursRange.NONE;

        if (isInvalid) {
            return ParameterValidationResult.failed(getRequiredParameters(), "Business hours cannot be used with multiple devices " +
                    "for time series reports. Select a single device, change the report type to 'Aggregation', " +
                    "or disable business hours.");
        }

        return ParameterValidationResult.validated(getRequiredParameters());
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return requiredParameterTypes;
    }
}
