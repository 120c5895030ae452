/*
 * Immutable, serializable wrapper around a single device serial string, created by Jackson from
 * the serialString key.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class DeviceSerialRequest implements Serializable {

    private final String serialString;

    @JsonCreator
    public DeviceSerialRequest(@JsonProperty("serialString") String serialString) {
        // The emptiness check runs before the assignment, so the field is set only after the value
        // has passed it.
        ValidationUtils.checkEmptyString(serialString);
        this.serialString = serialString;
    }

    public String getSerialString() {
        return serialString;
    }

}
