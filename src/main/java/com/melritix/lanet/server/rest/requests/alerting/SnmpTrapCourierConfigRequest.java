/*
 * Request body holding the list of SNMP trap recipients, each given as SNMP connection info.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.server.rest.requests.snmp.SnmpConnectionInfoRequest;

import java.util.List;

public class SnmpTrapCourierConfigRequest implements AlertCourierConfigRequest {
    /**
     * Bound straight onto the field, since the class offers no setter.
     */
    @JsonProperty("recipients")
    private List<SnmpConnectionInfoRequest> recipients;

    public SnmpTrapCourierConfigRequest() {
    }

    public List<SnmpConnectionInfoRequest> getRecipients() {
        return recipients;
    }
}
