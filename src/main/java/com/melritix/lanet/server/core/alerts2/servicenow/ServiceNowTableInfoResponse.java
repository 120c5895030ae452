package com.melritix.lanet.server.core.alerts2.servicenow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A row of the ServiceNow table of tables (sys_db_object), parsed from a JSON response: the table
 * name and the reference to its parent table. A table without a parent has an empty super_class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceNowTableInfoResponse {
    @JsonProperty("name")
    private String name;

    /**
     * ServiceNow sends an empty string rather than an object when there is no parent; the String
     * constructor of Reference reads that as a reference without a value.
     */
    @JsonProperty("super_class")
    private ServiceNowFieldResponse.Reference superClass = new ServiceNowFieldResponse.Reference();

    public String getName() {
        return name;
    }

    public ServiceNowFieldResponse.Reference getSuperClass() {
        return superClass;
    }

    @Override
    public String toString() {
        return "ServiceNowTableInfoResponse{name='" + name + "', superClass=" + superClass + '}';
    }
}
