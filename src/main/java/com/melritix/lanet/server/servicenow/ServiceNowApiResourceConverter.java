package com.melritix.lanet.server.servicenow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.requests.alerting.ServiceNowConfigRequest;
import com.melritix.lanet.server.rest.responses.alerting.ServiceNowConfigResponse;

public class ServiceNowApiResourceConverter {

    private ServiceNowApiResourceConverter() {
    }

    /**
     * Creates a ServiceNowConfigResponse from a ServiceNowConfiguration
     *
     * @param config the configuration to be converted
     * @return a ServiceNowConfigResponse object
     */
    public static ServiceNowConfigResponse convert(ServiceNowConfiguration config) {
        // A null configuration yields an empty response instead of an error, so an unconfigured
        // instance can still be reported.
        if (config == null) {
            return new ServiceNowConfigResponse();
        }
        return new ServiceNowConfigResponse(config.getUrl(), config.getUsername(), config.getIntegrationType().getName());
    }

    /**
     * Creates a ServiceNowConfiguration from a ServiceNowConfigRequest
     *
     * @param request the request to be converted
     * @return a ServiceNowConfiguration object
     */
    public static ServiceNowConfiguration convert(ServiceNowConfigRequest request) {
        // The request and its password must be non-null; the password is turned into the char
        // array the configuration holds.
        ValidationUtils.checkNull(request);
        String password = request.getPassword();
        return new ServiceNowConfiguration(request.getHostname(), request.getUsername(),
                password.toCharArray(),
                ServiceNowConfiguration.IntegrationType.getIntegrationTypeFromString(request.getIntegrationType()));
    }
}
