/*
 * Wraps a definition's name so that it can serve as a serializable key that compares and hashes by
 * that name alone.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names an application definition inside a group, such as "DSCP" or "(NBAR) http".
 */
public final class ApplicationDefinitionIdentifier implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public ApplicationDefinitionIdentifier(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Null-safe: two identifiers with a null name are equal, and hashCode gives both of them
        // the same value.
        return this == o || (o instanceof ApplicationDefinitionIdentifier && Objects.equals(name, ((ApplicationDefinitionIdentifier) o).name));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        // Returns the bare name, which may be null.
        return name;
    }
}
