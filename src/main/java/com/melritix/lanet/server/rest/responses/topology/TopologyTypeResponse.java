package com.melritix.lanet.server.rest.responses.topology;

import java.util.Objects;

/**
 * A base topology type: its id and display name. Equal by both, as the types are collected in a
 * set.
 */
public class TopologyTypeResponse {

    private int id;
    private String name;

    public TopologyTypeResponse() {
    }

    public TopologyTypeResponse(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopologyTypeResponse that = (TopologyTypeResponse) o;
        return id == that.id && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
