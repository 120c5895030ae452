/*
 * Holds the single immutable isOva flag that describes the server platform.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Represent a Server Platform
 */
public class ServerPlatformResponse implements Serializable {

    private final boolean isOva;

   @JsonCreator
    public ServerPlatformResponse(@JsonProperty("isOva") @JsonAlias("ova") boolean isOva) {
        this.isOva = isOva;
    }

    public boolean isOva() {
        return isOva;
    }
}
