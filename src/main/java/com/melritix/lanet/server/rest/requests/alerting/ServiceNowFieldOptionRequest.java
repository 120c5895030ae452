/*
 * One ServiceNow field name and value pair; the JSON key fieldName is read back through getField.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ServiceNowFieldOptionRequest
{
    @JsonProperty("fieldName")
    private String fieldName;

    @JsonProperty("value")
    private String value;

    public String getField()
    {
        return fieldName;
    }

    public String getValue()
    {
        return value;
    }
}
