/*
 * Holds the recipient address for a test email. The address is stored without any check, so it may
 * be null or empty.
 */
package com.melritix.lanet.server.rest.requests.emailer;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import net.jcip.annotations.Immutable;

@Immutable
public class TestEmailRequest {
    @ApiModelProperty(required = true)
    private final String address;

    public TestEmailRequest(@JsonProperty("address") String address) {
        this.address = address;
    }

    public String getAddress() {
        return this.address;
    }
}
