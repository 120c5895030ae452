/*
 * Immutable pair that Jackson builds through the @JsonCreator constructor, matching the "id" and
 * "name" JSON keys. It is Serializable, and both of its fields are Strings.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Id (the node's UUID string) and display name of a node.
 */
public class NodeIdNameResponse implements Serializable {

    private final String id;
    private final String name;

    @JsonCreator
    public NodeIdNameResponse(@JsonProperty("id") String id, @JsonProperty("name") String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
