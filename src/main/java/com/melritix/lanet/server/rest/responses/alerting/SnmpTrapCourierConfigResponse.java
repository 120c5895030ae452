/*
 * Exposes an SNMP trap courier's recipients as REST connection-info responses.
 */
package com.melritix.lanet.server.rest.responses.alerting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.couriers.trap.SnmpTrapCourierOptions;
import com.melritix.lanet.server.rest.responses.snmp.SnmpConnectionInfoResponse;

import java.util.List;
import java.util.stream.Collectors;

public class SnmpTrapCourierConfigResponse implements AlertCourierConfigResponse {

    @JsonProperty("recipients")
    private List<SnmpConnectionInfoResponse> recipients;

    public SnmpTrapCourierConfigResponse(SnmpTrapCourierOptions courierOptions) {
        ValidationUtils.checkNull(courierOptions);
        // Each recipient is converted, in list order, with the SnmpConnectionInfoResponse
        // constructor; the options must pass the null check first, since getRecipients is called
        // on them.
        recipients = courierOptions.getRecipients().stream().map(SnmpConnectionInfoResponse::new).collect(Collectors.toList());
    }

}
