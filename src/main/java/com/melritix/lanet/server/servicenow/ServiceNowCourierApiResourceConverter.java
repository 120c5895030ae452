/*
 * Translates between the REST-facing ServiceNow courier request and response types and the
 * in-memory global courier configuration. Requests are converted one field option at a time into
 * ServiceNowGlobalFieldOption values, keeping request order. Responses wrap the configuration
 * directly.
 */
package com.melritix.lanet.server.servicenow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.requests.alerting.ServiceNowCourierConfigRequest;
import com.melritix.lanet.server.rest.requests.alerting.ServiceNowFieldOptionRequest;

import java.util.ArrayList;
import java.util.List;

public class ServiceNowCourierApiResourceConverter {

    private ServiceNowCourierApiResourceConverter() {
    }

    /**
     * Creates a ServiceNowGlobalCourierConfigResponse from a ServiceNowGlobalCourierConfiguration
     *
     * @param config the configuration to be converted
     * @return a ServiceNowGlobalCourierConfigResponse object
     */
    public static ServiceNowGlobalCourierConfigResponse convert(ServiceNowGlobalCourierConfiguration config) {
        // A missing config and a config with null field options both produce an empty response.
        if (config == null || config.getFieldOptions() == null) {
            return new ServiceNowGlobalCourierConfigResponse();
        }
        return new ServiceNowGlobalCourierConfigResponse(config);
    }

    /**
     * Creates a ServiceNowGlobalCourierConfiguration from a ServiceNowCourierConfigRequest
     *
     * @param request the request to be converted
     * @return a ServiceNowGlobalCourierConfiguration object
     */
    public static ServiceNowGlobalCourierConfiguration convert(ServiceNowCourierConfigRequest request) {
        ValidationUtils.checkNull(request);
        List<ServiceNowGlobalFieldOption> fieldOptions = new ArrayList<>();
        for (ServiceNowFieldOptionRequest fieldOption : request.getFieldOptions()) {
            fieldOptions.add(convert(fieldOption));
        }
        return new ServiceNowGlobalCourierConfiguration(fieldOptions);
    }

    /**
     * Copies the field and value of one option request into a ServiceNowGlobalFieldOption.
     */
    public static ServiceNowGlobalFieldOption convert(ServiceNowFieldOptionRequest request) {
        ValidationUtils.checkNull(request);
        return new ServiceNowGlobalFieldOption(request.getField(), request.getValue());
    }
}
