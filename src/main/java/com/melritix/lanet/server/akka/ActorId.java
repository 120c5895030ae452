package com.melritix.lanet.server.akka;

import java.io.Serializable;

/**
 * Identifies a service actor. The ActorServicesActor registers service actors under their ActorId
 * and looks them up by it, here and across nodes, so it is a serializable value compared by name.
 */
public final class ActorId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public ActorId(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.name = name;
    }

    /**
     * @return the name, also used as the name of the service actor
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ActorId && name.equals(((ActorId) o).name));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "ActorId[" + name + "]";
    }
}
