/*
 * Refers to a report logo by the id of a stored logo. With no Jackson annotations, binding relies
 * on the default constructor and the bean accessors. equals and hashCode depend only on the id,
 * and two null ids count as equal.
 */
package com.melritix.lanet.server.rest.requests.reporting;

import java.util.Objects;

/**
 * The logo a report shows, referred to by the id of a stored logo.
 */
public class PassThroughLogoRequest {

    private String id;

    public PassThroughLogoRequest() {
    }

    public PassThroughLogoRequest(String id) {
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
        return Objects.equals(id, ((PassThroughLogoRequest) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
