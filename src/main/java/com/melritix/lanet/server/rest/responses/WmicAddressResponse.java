/*
 * JSON view of one IP address with a logon time and a logoff time. Jackson builds it through the
 * @JsonCreator constructor and reads it back through the getters.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

/**
 * WMI address response.
 */
public class WmicAddressResponse extends MetadataWrappedResponse {

    private final String ipAddress;
    private final long logonTime;
    private final long logoffTime;

    @JsonCreator
    public WmicAddressResponse(@JsonProperty(value = "ipAddress") String ipAddress,
            @JsonProperty(value = "logonTime") long logonTime,
            @JsonProperty(value = "logoffTime") long logoffTime) {
        // Only the address is validated. The two times are primitives, so under default settings
        // Jackson supplies 0 when either is absent. No order between the logon and logoff times is
        // checked.
        ValidationUtils.checkEmptyString(ipAddress);
        this.ipAddress = ipAddress;
        this.logonTime = logonTime;
        this.logoffTime = logoffTime;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public long getLogonTime() {
        return logonTime;
    }

    public long getLogoffTime() {
        return logoffTime;
    }
}
