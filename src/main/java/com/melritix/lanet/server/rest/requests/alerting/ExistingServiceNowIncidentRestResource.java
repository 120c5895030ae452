/*
 * Extends the ServiceNow incident resource with the values an already created incident carries:
 * system id, number, caller, close code and close notes. Each of these is exposed to JSON under a
 * snake_case key through its getter. setServiceNowIncidentRestResource fills an instance from
 * another resource plus caller and close details. ServiceNowIncident reads the sys id and number
 * from it when building an incident.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

public class ExistingServiceNowIncidentRestResource extends ServiceNowIncidentRestResource
{
    private String sysId;
    private String number;
    private String callerId;
    private String closeCode;
    private String closeNotes;

    @JsonProperty("sys_id")
    public String getSysId()
    {
        return sysId;
    }

    public void setSysId(String sysId)
    {
        this.sysId = sysId;
    }

    @JsonProperty("number")
    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    @JsonProperty("caller_id")
    public String getCallerId()
    {
        return callerId;
    }

    public void setCallerId(String callerId)
    {
        this.callerId = callerId;
    }

    @JsonProperty("close_code")
    public String getCloseCode()
    {
        return closeCode;
    }

    public void setCloseCode(String closeCode)
    {
        this.closeCode = closeCode;
    }

    @JsonProperty("close_notes")
    public String getCloseNotes()
    {
        return closeNotes;
    }

    public void setCloseNotes(String closeNotes)
    {
        this.closeNotes = closeNotes;
    }

    /**
     * Copies only correlation id, description, short description and state from the given
     * resource; sysId and number keep their current values, and closeCode and closeNotes are
     * stored as given, even when null.
     */
    public void setServiceNowIncidentRestResource(ServiceNowIncidentRestResource serviceNowIncidentRestResource, String caller, String closeCode, String closeNotes)
    {
        ValidationUtils.checkNull(serviceNowIncidentRestResource);
        ValidationUtils.checkEmptyString(caller);

        super.setCorrelationId(serviceNowIncidentRestResource.getCorrelationId());
        super.setDescription(serviceNowIncidentRestResource.getDescription());
        super.setShortDescription(serviceNowIncidentRestResource.getShortDescription());
        super.setState(serviceNowIncidentRestResource.getState());
        this.callerId = caller;
        this.closeCode = closeCode;
        this.closeNotes = closeNotes;
    }
}
