/*
 * Holds the sender address for outgoing e-mail as an immutable value, built by Jackson through the
 * annotated constructor rather than through setters. The address is passed to
 * ValidationUtils.checkEmptyString before it is stored. The display name is not checked and may be
 * null.
 */
package com.melritix.lanet.server.rest.requests.emailer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import io.swagger.annotations.ApiModelProperty;

import net.jcip.annotations.Immutable;

/**
 * The address application e-mails are sent from, with an optional display name.
 */
@Immutable
public class SenderAddressRequest {

    /**
     * required = true only marks the field in the Swagger model; the check that runs on
     * construction is the one in the constructor.
     */
    @ApiModelProperty(required = true)
    private final String address;

    private final String name;

    @JsonCreator
    public SenderAddressRequest(@JsonProperty("address") String address, @JsonProperty("name") String name) {
        ValidationUtils.checkEmptyString(address);
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return this.address;
    }

    public String getName() {
        return this.name;
    }
}
