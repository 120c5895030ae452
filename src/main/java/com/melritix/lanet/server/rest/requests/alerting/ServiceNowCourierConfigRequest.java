/*
 * Config for the SERVICE_NOW courier type, holding the field name and value pairs given in the
 * JSON fieldOptions array.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ServiceNowCourierConfigRequest implements AlertCourierConfigRequest
{
    @JsonProperty("fieldOptions")
    private List<ServiceNowFieldOptionRequest> fieldOptions;

    public List<ServiceNowFieldOptionRequest> getFieldOptions()
    {
        return fieldOptions;
    }
}
