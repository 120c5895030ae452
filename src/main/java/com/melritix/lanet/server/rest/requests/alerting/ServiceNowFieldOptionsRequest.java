/*
 * Request body naming a set of ServiceNow fields and whether only required fields should be
 * queried.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.server.rest.responses.alerting.NXServiceNowFieldRestResource;

import java.util.Set;

public class ServiceNowFieldOptionsRequest
{
    @JsonProperty("fields")
    private Set<NXServiceNowFieldRestResource> fields;

    /**
     * The initializer is what keeps true when the key is absent; the defaultValue attribute is
     * metadata that Jackson does not apply when binding.
     */
    @JsonProperty(value = "queryRequiredOnly", defaultValue = "true")
    private boolean queryRequiredOnly = true;

    public Set<NXServiceNowFieldRestResource> getFields()
    {
        return fields;
    }

    public void setFields(Set<NXServiceNowFieldRestResource> fields)
    {
        this.fields = fields;
    }

    public boolean getQueryRequiredOnly()
    {
        return queryRequiredOnly;
    }

    public void setQueryRequiredOnly(boolean queryRequiredOnly)
    {
        this.queryRequiredOnly = queryRequiredOnly;
    }
}
