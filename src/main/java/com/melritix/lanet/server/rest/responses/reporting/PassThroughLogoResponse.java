package com.melritix.lanet.server.rest.responses.reporting;

import java.util.Objects;

/**
 * The logo a report shows, referred to by the id of a stored logo.
 */
public class PassThroughLogoResponse {

    private String id;

    public PassThroughLogoResponse() {
    }

    public PassThroughLogoResponse(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((PassThroughLogoResponse) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
