/*
 * Accepts a request only when the injected device resolver reports the device serial from its
 * parameters as an analytics device for the requesting user. Unlike the option-list evaluators, it
 * asks the resolver instead of reading the supported options.
 */
package com.melritix.lanet.server.rest.reports.analytics.evaluators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.analytics.AnalyticsDeviceResolver;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.analytics.AnalyticsReportSupportedOptions;

public final class DeviceParameterEvaluator extends AbstractSingleParameterEvaluator<DeviceSerial> {

    /**
     * Required collaborator, checked for null in the constructor after the options are passed up.
     */
    private final AnalyticsDeviceResolver analyticsDeviceResolver;

    public DeviceParameterEvaluator(final AnalyticsReportSupportedOptions supportedOptions, final AnalyticsDeviceResolver analyticsDeviceResolver) {
        super(supportedOptions);

        ValidationUtils.checkNull(analyticsDeviceResolver);
        this.analyticsDeviceResolver = analyticsDeviceResolver;
    }

    @Override
    protected QueryParameterType<DeviceSerial> getEvaluatingParameterType() {
        return QueryParameterType.DEVICE_SERIAL;
    }

    @Override
    protected boolean evaluateParameter(String requestingUserId, DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(requestingUserId);

        // The resolver's answer takes both the serial and the user id, so the same serial may pass
        // for one user and fail for another.
        return this.analyticsDeviceResolver.isAnalyticsDevice(deviceSerial, requestingUserId);
    }
}
